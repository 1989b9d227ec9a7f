/*
 * Stand-in for the native CPI-C/compression layer: the CPI-C part behind the native methods of
 * com.sap.mw.rfc.driver.CpicDriver. Every CPI-C call becomes a frame on a TCP connection to the
 * gateway stand-in (backend.stubs.Gateway), which relays conversations between programs.
 *
 * Frame: 1 type byte, 4-byte big-endian payload length, payload.
 *   R tp\0sncname        register a program (reply O, or E with a message)
 *   A tp\0lu\0prot\0snc  allocate a conversation to tp (reply O, or E with a message)
 *   C snc                gateway to a registration: a conversation for you (partner's SNC name)
 *   D data               data, the sender keeps the turn
 *   T data               data, last of a turn: the receiver gets CM_SEND_RECEIVED
 *   X                    deallocate normally (a registered program also sends it to confirm one)
 *   K text               the partner's side broke off
 *   P                    gateway ping to an idle registration
 *   M group              message server: logon group (reply O host\0port\0snc, or E)
 * Gateway service: digits = that port, sapgwNN = 33NN, sapgwNNs = 48NN, else the services file.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/socket.h>

#define CM_OK 0
#define CM_ALLOCATE_FAILURE_NO_RETRY 1
#define CM_DEALLOCATED_ABEND 17
#define CM_DEALLOCATED_NORMAL 18
#define CM_PRODUCT_SPECIFIC_ERROR 20
#define CM_PROGRAM_PARAMETER_CHECK 24
#define CM_PROGRAM_STATE_CHECK 25
#define CM_RESOURCE_FAILURE_NO_RETRY 26
#define CM_SAP_TIMEOUT_RETRY 10001
#define CM_SAP_PING_RECEIVED 10003
#define CM_DONT_WAIT (-2)

#define MAXCONV 1024
#define MAXREG 256

typedef struct {
  int id, fd, reg, sending, ended, snc_mode;
  char tp[128], lu[256], prot[4], host[256], serv[64], snc_my[256], snc_partner[256];
  unsigned char *pend; int pend_len;            /* last CMSEND, held back to carry the turn */
  unsigned char *rbuf; int rlen, roff, rturn;   /* rest of a received frame */
} conv_t;

typedef struct {
  int used, fd, dead, pending, announced, ping, snc_on;
  char tp[128], partner[256];
  conv_t *conv;
  pthread_mutex_t lock;
} reg_t;

static conv_t *convs[MAXCONV];
static reg_t regs[MAXREG];
static int next_id = 1, next_hdl = 0;
static pthread_mutex_t glock = PTHREAD_MUTEX_INITIALIZER;
static __thread char err[512];
static int trc_level = 0;
static char trc_file[512];

static void trc(const char *fmt, ...) {
  va_list ap; FILE *f;
  if (trc_level <= 0) return;
  f = trc_file[0] ? fopen(trc_file, "a") : stderr;
  if (!f) return;
  fprintf(f, "[cpic %ld] ", (long)time(NULL));
  va_start(ap, fmt); vfprintf(f, fmt, ap); va_end(ap);
  fputc('\n', f);
  if (f != stderr) fclose(f);
}

static int fail(int rc, const char *fmt, ...) {
  va_list ap;
  va_start(ap, fmt); vsnprintf(err, sizeof err, fmt, ap); va_end(ap);
  trc("error %d: %s", rc, err);
  return rc;
}

static void jstr(JNIEnv *env, jstring s, char *out, int n) {
  const char *p;
  out[0] = 0;
  if (!s) return;
  p = (*env)->GetStringUTFChars(env, s, NULL);
  if (!p) return;
  snprintf(out, n, "%s", p);
  (*env)->ReleaseStringUTFChars(env, s, p);
}

/* ---- frames ---- */

static int send_frame(int fd, char type, const void *data, int len) {
  unsigned char *b = malloc(len + 5);
  int off = 0, n;
  if (!b) return -1;
  b[0] = type; b[1] = len >> 24; b[2] = len >> 16; b[3] = len >> 8; b[4] = len;
  if (len) memcpy(b + 5, data, len);
  while (off < len + 5) {
    n = send(fd, b + off, len + 5 - off, MSG_NOSIGNAL);
    if (n < 0 && errno == EINTR) continue;
    if (n <= 0) { free(b); return -1; }
    off += n;
  }
  free(b);
  return 0;
}

static int read_full(int fd, unsigned char *b, int len) {
  int off = 0, n;
  while (off < len) {
    n = recv(fd, b + off, len - off, 0);
    if (n < 0 && errno == EINTR) continue;
    if (n <= 0) return -1;
    off += n;
  }
  return 0;
}

/* Reads one frame; *data is malloc'ed and NUL-terminated. Returns the type, or -1. */
static int recv_frame(int fd, unsigned char **data, int *len) {
  unsigned char h[5];
  *data = NULL;
  if (read_full(fd, h, 5) < 0) return -1;
  *len = (h[1] << 24) | (h[2] << 16) | (h[3] << 8) | h[4];
  if (*len < 0 || !(*data = malloc(*len + 1))) return -1;
  if (read_full(fd, *data, *len) < 0) { free(*data); *data = NULL; return -1; }
  (*data)[*len] = 0;
  return h[0];
}

static int readable(int fd, int ms) {
  struct pollfd p;
  p.fd = fd; p.events = POLLIN; p.revents = 0;
  return poll(&p, 1, ms) > 0;
}

static long now_ms(void) {
  struct timespec t;
  clock_gettime(CLOCK_MONOTONIC, &t);
  return t.tv_sec * 1000L + t.tv_nsec / 1000000;
}

/* Connects to host (the part after the last "/H/" of a router string) and service. */
static int connect_to(const char *host, const char *serv) {
  char h[256], p[64];
  const char *s = strstr(host, "/H/"), *q;
  struct addrinfo hints, *res, *a;
  int fd = -1, rc, one = 1, n = strlen(serv);
  while (s) { host = s + 3; s = strstr(host, "/H/"); }
  snprintf(h, sizeof h, "%s", host);
  if ((q = strchr(h, '/'))) h[q - h] = 0;
  if (n == 0) return fail(-1, "no gateway service given for host %s", h);
  if (strspn(serv, "0123456789") == (size_t)n) snprintf(p, sizeof p, "%s", serv);
  else if (strncmp(serv, "sapgw", 5) == 0 && strspn(serv + 5, "0123456789") == 2
           && (n == 7 || (n == 8 && serv[7] == 's')))
    snprintf(p, sizeof p, "%d", (n == 8 ? 4800 : 3300) + atoi(serv + 5));
  else snprintf(p, sizeof p, "%s", serv);
  memset(&hints, 0, sizeof hints);
  hints.ai_socktype = SOCK_STREAM;
  if ((rc = getaddrinfo(h[0] ? h : "localhost", p, &hints, &res)) != 0)
    return fail(-1, "cannot resolve %s/%s: %s", h, serv, gai_strerror(rc));
  for (a = res; a; a = a->ai_next) {
    fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
    if (fd < 0) continue;
    if (connect(fd, a->ai_addr, a->ai_addrlen) == 0) break;
    close(fd); fd = -1;
  }
  freeaddrinfo(res);
  if (fd < 0) return fail(-1, "connection to %s:%s failed (%s)", h, p, strerror(errno));
  setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
  return fd;
}

/* Sends a request frame and waits for O (returns 0, reply in *reply) or E (message in err). */
static int request(int fd, char type, const char *data, int len, unsigned char **reply) {
  int rlen, t;
  *reply = NULL;
  if (send_frame(fd, type, data, len) < 0 || (t = recv_frame(fd, reply, &rlen)) < 0)
    return fail(-1, "connection to gateway lost");
  if (t == 'O') return 0;
  fail(-1, "%s", *reply);
  free(*reply); *reply = NULL;
  return -1;
}

/* ---- conversations ---- */

/* Gives c an id and enters it in the table; 0 if the table is full. */
static int conv_add(conv_t *c) {
  int i;
  pthread_mutex_lock(&glock);
  for (i = 0; i < MAXCONV && convs[i]; i++) ;
  if (i < MAXCONV) { c->id = next_id++; convs[i] = c; }
  pthread_mutex_unlock(&glock);
  return i < MAXCONV;
}

static conv_t *conv_new(void) {
  conv_t *c = calloc(1, sizeof(conv_t));
  if (!c) return NULL;
  c->fd = -1; c->reg = -1;
  if (!conv_add(c)) { free(c); return NULL; }
  return c;
}

static conv_t *conv_get(JNIEnv *env, jbyteArray id) {
  char b[9];
  int i, n;
  conv_t *c = NULL;
  if (!id || (*env)->GetArrayLength(env, id) < 8) return NULL;
  (*env)->GetByteArrayRegion(env, id, 0, 8, (jbyte *)b);
  b[8] = 0;
  n = atoi(b);
  pthread_mutex_lock(&glock);
  for (i = 0; i < MAXCONV; i++) if (convs[i] && convs[i]->id == n) c = convs[i];
  pthread_mutex_unlock(&glock);
  if (!c) fail(0, "conversation %s unknown", b);
  return c;
}

static void conv_put_id(JNIEnv *env, jbyteArray id, conv_t *c) {
  char b[9];
  snprintf(b, sizeof b, "%08d", c->id);
  (*env)->SetByteArrayRegion(env, id, 0, 8, (jbyte *)b);
}

static void conv_free(conv_t *c) {
  int i;
  pthread_mutex_lock(&glock);
  for (i = 0; i < MAXCONV; i++) if (convs[i] == c) convs[i] = NULL;
  pthread_mutex_unlock(&glock);
  if (c->reg >= 0) {
    pthread_mutex_lock(&regs[c->reg].lock);
    if (regs[c->reg].conv == c) regs[c->reg].conv = NULL;
    pthread_mutex_unlock(&regs[c->reg].lock);
  } else if (c->fd >= 0) { shutdown(c->fd, SHUT_RDWR); close(c->fd); }
  free(c->pend); free(c->rbuf); free(c);
}

/* Sends the held-back data: with the turn (T) or without (D). */
static int flush_pend(conv_t *c, char type) {
  int rc = 0;
  if (c->sending) rc = send_frame(c->fd, type, c->pend, c->pend_len);
  free(c->pend); c->pend = NULL; c->pend_len = 0;
  if (type == 'T') c->sending = 0;
  return rc;
}

/* One receive: rc, and in out[0..2] data received, status received and length. */
static int receive(JNIEnv *env, conv_t *c, int wait, jbyteArray buf, int max, int *out) {
  unsigned char *d;
  int t, len, n;
  out[0] = out[1] = out[2] = 0;
  if (c->ended || c->fd < 0) return fail(CM_PROGRAM_STATE_CHECK, "conversation %08d already ended", c->id);
  if (c->sending && flush_pend(c, 'T') < 0)
    return fail(CM_RESOURCE_FAILURE_NO_RETRY, "connection to gateway lost");
  while (!c->rbuf) {
    if (wait == 1 && !readable(c->fd, 0)) return -1;
    t = recv_frame(c->fd, &d, &len);
    if (t == 'D' || t == 'T') {
      if (len == 0 && t == 'D') { free(d); continue; }
      c->rbuf = d; c->rlen = len; c->roff = 0; c->rturn = (t == 'T');
    } else if (t == 'P') {
      free(d);
      return CM_SAP_PING_RECEIVED;
    } else if (t == 'X' || t == 'K' || t < 0) {
      c->ended = 1;
      if (c->reg >= 0) {               /* confirm the end to the gateway; the registration is free */
        send_frame(c->fd, 'X', NULL, 0);
        pthread_mutex_lock(&regs[c->reg].lock);
        regs[c->reg].conv = NULL;
        if (t < 0) regs[c->reg].dead = 1;
        pthread_mutex_unlock(&regs[c->reg].lock);
      }
      if (t == 'X') { free(d); trc("conversation %08d deallocated by partner", c->id); return CM_DEALLOCATED_NORMAL; }
      n = fail(t < 0 ? CM_RESOURCE_FAILURE_NO_RETRY : CM_DEALLOCATED_ABEND, "%s",
               t < 0 ? "connection to gateway lost" : (char *)d);
      free(d);
      return n;
    } else free(d);                    /* C or stray frame: not for this conversation */
  }
  n = c->rlen - c->roff < max ? c->rlen - c->roff : max;
  (*env)->SetByteArrayRegion(env, buf, 0, n, (jbyte *)c->rbuf + c->roff);
  c->roff += n;
  out[0] = c->roff < c->rlen ? 3 : c->rlen ? 2 : 0;  /* incomplete / complete / no data received */
  out[2] = n;
  if (c->roff >= c->rlen) {
    out[1] = c->rturn;
    free(c->rbuf); c->rbuf = NULL;
  }
  return CM_OK;
}

static int dealloc(conv_t *c) {
  int rc = CM_OK;
  if (!c->ended && c->fd >= 0) {
    if (flush_pend(c, 'D') < 0 || send_frame(c->fd, 'X', NULL, 0) < 0)
      rc = fail(CM_RESOURCE_FAILURE_NO_RETRY, "connection to gateway lost");
  }
  trc("CMDEAL %08d rc %d", c->id, rc);
  conv_free(c);
  return rc;
}

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_nativeSAP_1CMINIT3(JNIEnv *env, jclass cls,
    jbyteArray id, jstring dest, jstring lu, jstring tp, jstring host, jstring serv, jstring prot,
    jint trace, jint snc_mode, jint qop, jstring myname, jstring partner, jstring lib, jint rc0) {
  conv_t *c = conv_new();
  if (!c) return fail(CM_PRODUCT_SPECIFIC_ERROR, "too many conversations");
  jstr(env, lu, c->lu, sizeof c->lu); jstr(env, tp, c->tp, sizeof c->tp);
  jstr(env, host, c->host, sizeof c->host); jstr(env, serv, c->serv, sizeof c->serv);
  jstr(env, prot, c->prot, sizeof c->prot); jstr(env, myname, c->snc_my, sizeof c->snc_my);
  jstr(env, partner, c->snc_partner, sizeof c->snc_partner);
  c->snc_mode = snc_mode;
  if (trace > trc_level) trc_level = trace;
  trc("SAP_CMINIT3 %08d tp %s gw %s/%s", c->id, c->tp, c->host, c->serv);
  if ((c->fd = connect_to(c->host, c->serv)) < 0) {
    conv_free(c);
    return CM_PRODUCT_SPECIFIC_ERROR;
  }
  conv_put_id(env, id, c);
  return CM_OK;
}

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_nativeCMSPLN(JNIEnv *env, jclass cls, jbyteArray id, jstring lu) {
  conv_t *c = conv_get(env, id);
  if (!c) return CM_PROGRAM_PARAMETER_CHECK;
  jstr(env, lu, c->lu, sizeof c->lu);
  return CM_OK;
}

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_nativeCMALLC(JNIEnv *env, jclass cls, jbyteArray id) {
  char b[1024];
  unsigned char *r;
  int n;
  conv_t *c = conv_get(env, id);
  if (!c) return CM_PROGRAM_PARAMETER_CHECK;
  n = snprintf(b, sizeof b, "%s%c%s%c%s%c%s", c->tp, 0, c->lu, 0, c->prot, 0, c->snc_mode ? c->snc_my : "");
  if (request(c->fd, 'A', b, n, &r) < 0) {
    trc("CMALLC %08d failed", c->id);
    conv_free(c);                      /* the caller never deallocates a failed open */
    return CM_ALLOCATE_FAILURE_NO_RETRY;
  }
  free(r);
  c->sending = 0;
  trc("CMALLC %08d to %s", c->id, c->tp);
  return CM_OK;
}

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_nativeCMSEND(JNIEnv *env, jclass cls, jbyteArray id, jbyteArray buf, jint len) {
  conv_t *c = conv_get(env, id);
  unsigned char *p;
  if (!c) return CM_PROGRAM_PARAMETER_CHECK;
  if (c->ended || c->fd < 0) return fail(CM_PROGRAM_STATE_CHECK, "conversation %08d already ended", c->id);
  if (len < 0 || len > (*env)->GetArrayLength(env, buf)) return fail(CM_PROGRAM_PARAMETER_CHECK, "bad send length %d", len);
  if (c->rbuf) { free(c->rbuf); c->rbuf = NULL; }   /* unread input is dropped when the turn is taken */
  if (c->sending && flush_pend(c, 'D') < 0) return fail(CM_RESOURCE_FAILURE_NO_RETRY, "connection to gateway lost");
  if (!(p = malloc(len + 1))) return fail(CM_PRODUCT_SPECIFIC_ERROR, "out of memory");
  (*env)->GetByteArrayRegion(env, buf, 0, len, (jbyte *)p);
  c->pend = p; c->pend_len = len; c->sending = 1;
  trc("CMSEND %08d %d bytes", c->id, len);
  return CM_OK;
}

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_nativeCpic_1coxread(JNIEnv *env, jclass cls, jbyteArray id, jint wait, jbyteArray buf, jintArray data) {
  int out[3], rc;
  conv_t *c = conv_get(env, id);
  if (!c) return CM_PROGRAM_PARAMETER_CHECK;
  rc = receive(env, c, wait, buf, (*env)->GetArrayLength(env, buf), out);
  if (rc != -1) (*env)->SetIntArrayRegion(env, data, 0, 3, out);
  if (rc != -1) trc("cpic_coxread %08d rc %d len %d status %d", c->id, rc, out[2], out[1]);
  if (c->ended) conv_free(c);
  return rc;
}

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_nativeRflushCMRCV(JNIEnv *env, jclass cls, jbyteArray id, jbyteArray buf, jint req, jintArray data) {
  int out[3], rc, max = (*env)->GetArrayLength(env, buf);
  conv_t *c = conv_get(env, id);
  if (!c) return CM_PROGRAM_PARAMETER_CHECK;
  rc = receive(env, c, 0, buf, req < max ? req : max, out);
  (*env)->SetIntArrayRegion(env, data, 0, 3, out);
  if (c->ended) conv_free(c);
  return rc;
}

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_nativeCMDEAL(JNIEnv *env, jclass cls, jbyteArray id) {
  conv_t *c = conv_get(env, id);
  return c ? dealloc(c) : CM_PROGRAM_PARAMETER_CHECK;
}

JNIEXPORT jstring JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_SAP_1CMPERR(JNIEnv *env, jclass cls) {
  return err[0] ? (*env)->NewStringUTF(env, err) : NULL;
}

/* ---- registered programs ---- */

static reg_t *reg_get(int h) {
  if (h < 1 || h > MAXREG || !regs[h - 1].used) { fail(0, "registration handle %d unknown", h); return NULL; }
  return &regs[h - 1];
}

/* Reads a frame that is waiting on an idle registration; the caller holds r->lock. */
static void reg_pump(reg_t *r) {
  unsigned char *d;
  int len, t;
  if (r->dead || r->pending || r->conv || !readable(r->fd, 0)) return;
  t = recv_frame(r->fd, &d, &len);
  if (t < 0) r->dead = 1;
  else if (t == 'C') { r->pending = 1; r->announced = 0; snprintf(r->partner, sizeof r->partner, "%s", d); }
  else if (t == 'P') r->ping = 1;
  free(d);
}

static jint do_register(JNIEnv *env, jstring tp, jstring host, jstring serv, jintArray hdl, jstring myname, jboolean snc) {
  char t[128], h[256], s[64], m[256], b[400];
  unsigned char *rep;
  int fd, i, n, h1;
  jstr(env, tp, t, sizeof t); jstr(env, host, h, sizeof h);
  jstr(env, serv, s, sizeof s); jstr(env, myname, m, sizeof m);
  trc("SAP_CMREGTP3 %s at %s/%s", t, h, s);
  if ((fd = connect_to(h, s)) < 0) return CM_PRODUCT_SPECIFIC_ERROR;
  n = snprintf(b, sizeof b, "%s%c%s", t, 0, snc ? m : "");
  if (request(fd, 'R', b, n, &rep) < 0) { close(fd); return CM_PRODUCT_SPECIFIC_ERROR; }
  free(rep);
  pthread_mutex_lock(&glock);
  for (i = 0; i < MAXREG && regs[(next_hdl + i) % MAXREG].used; i++) ;
  if (i == MAXREG) { pthread_mutex_unlock(&glock); close(fd); return fail(CM_PRODUCT_SPECIFIC_ERROR, "too many registrations"); }
  i = (next_hdl + i) % MAXREG;
  next_hdl = i + 1;
  pthread_mutex_init(&regs[i].lock, NULL);
  regs[i].fd = fd; regs[i].dead = regs[i].pending = regs[i].announced = regs[i].ping = 0;
  regs[i].conv = NULL; regs[i].snc_on = snc;
  snprintf(regs[i].tp, sizeof regs[i].tp, "%s", t);
  regs[i].used = 1;
  pthread_mutex_unlock(&glock);
  h1 = i + 1;
  (*env)->SetIntArrayRegion(env, hdl, 0, 1, &h1);
  return CM_OK;
}

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_nativeSAP_1CMREGTP3(JNIEnv *env, jclass cls, jstring tp, jstring host, jstring serv,
    jintArray hdl, jstring myname, jstring lib, jbyte qop, jboolean snc) {
  return do_register(env, tp, host, serv, hdl, myname, snc);
}

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_nativeSAP_1CMREGTP2(JNIEnv *env, jclass cls, jstring tp, jstring host, jstring serv,
    jintArray hdl, jstring myname, jstring lib, jbyte qop, jboolean snc) {
  return do_register(env, tp, host, serv, hdl, myname, snc);
}

static jint do_accept(JNIEnv *env, jbyteArray id, jint h, jint wtime) {
  reg_t *r = reg_get(h);
  conv_t *c;
  long end = now_ms() + (wtime > 0 ? wtime * 1000L : 0);
  int left;
  if (!r) return CM_PROGRAM_PARAMETER_CHECK;
  for (;;) {
    pthread_mutex_lock(&r->lock);
    if (r->conv) { pthread_mutex_unlock(&r->lock); return fail(CM_PROGRAM_STATE_CHECK, "registration %d is in a conversation", h); }
    reg_pump(r);
    if (r->dead) {
      pthread_mutex_unlock(&r->lock);
      return fail(CM_PRODUCT_SPECIFIC_ERROR, "connection of program %s to gateway lost", r->tp);
    }
    if (wtime == CM_DONT_WAIT) { pthread_mutex_unlock(&r->lock); return CM_OK; }
    if (r->pending && (c = calloc(1, sizeof(conv_t)))) {
      c->fd = r->fd; c->reg = h - 1; c->snc_mode = r->snc_on;
      snprintf(c->tp, sizeof c->tp, "%s", r->tp);
      snprintf(c->snc_partner, sizeof c->snc_partner, "%s", r->partner);
      r->pending = r->announced = 0;
      r->conv = c;
      pthread_mutex_unlock(&r->lock);
      if (!conv_add(c)) {              /* the table lock is never taken under a registration lock */
        pthread_mutex_lock(&r->lock);
        r->conv = NULL; r->pending = 1;
        pthread_mutex_unlock(&r->lock);
        free(c);
        return fail(CM_PRODUCT_SPECIFIC_ERROR, "too many conversations");
      }
      conv_put_id(env, id, c);
      trc("SAP_CMACCPTP3 %d: conversation %08d", h, c->id);
      return CM_OK;
    }
    if (r->ping) { r->ping = 0; pthread_mutex_unlock(&r->lock); return CM_SAP_PING_RECEIVED; }
    pthread_mutex_unlock(&r->lock);
    left = (int)(end - now_ms());
    if (left <= 0) return fail(CM_SAP_TIMEOUT_RETRY, "no conversation for program %s within %d s", r->tp, wtime);
    readable(r->fd, left < 200 ? left : 200);
  }
}

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_nativeSAP_1CMACCPTP3(JNIEnv *env, jclass cls, jbyteArray id, jint h, jint wtime) {
  return do_accept(env, id, h, wtime);
}

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_nativeSAP_1CMACCPTP(JNIEnv *env, jclass cls, jbyteArray id, jint h, jint wtime) {
  return do_accept(env, id, h, wtime);
}

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_nativeSAP_1CMLISTEN3(JNIEnv *env, jclass cls, jbyteArray id) {
  conv_t *c = conv_get(env, id);
  if (!c) return CM_PROGRAM_PARAMETER_CHECK;
  if (c->ended) return fail(CM_PROGRAM_STATE_CHECK, "conversation %08d already ended", c->id);
  if (c->sending && flush_pend(c, 'T') < 0) return fail(CM_RESOURCE_FAILURE_NO_RETRY, "connection to gateway lost");
  return CM_OK;
}

/* A registration has something for its owner: a conversation, or a lost connection. */
static int reg_ready(reg_t *r) {
  return r->used && (r->pending || (r->dead && !r->conv)) && !r->announced;
}

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_nativeSAP_1CMLISTEN(JNIEnv *env, jclass cls, jint timeout) {
  long end = now_ms() + (timeout > 0 ? timeout * 1000L : 0);
  struct pollfd p[MAXREG];
  int i, n, left;
  for (;;) {
    n = 0;
    pthread_mutex_lock(&glock);
    for (i = 0; i < MAXREG; i++) {
      if (!regs[i].used) continue;
      pthread_mutex_lock(&regs[i].lock);
      if (reg_ready(&regs[i])) { pthread_mutex_unlock(&regs[i].lock); pthread_mutex_unlock(&glock); return CM_OK; }
      if (!regs[i].dead && !regs[i].pending && !regs[i].conv) { p[n].fd = regs[i].fd; p[n].events = POLLIN; p[n++].revents = 0; }
      pthread_mutex_unlock(&regs[i].lock);
    }
    pthread_mutex_unlock(&glock);
    left = (int)(end - now_ms());
    if (left <= 0) return CM_SAP_TIMEOUT_RETRY;
    if (poll(p, n, left < 200 ? left : 200) <= 0) continue;
    pthread_mutex_lock(&glock);
    for (i = 0; i < MAXREG; i++) {
      if (!regs[i].used) continue;
      pthread_mutex_lock(&regs[i].lock);
      reg_pump(&regs[i]);
      pthread_mutex_unlock(&regs[i].lock);
    }
    pthread_mutex_unlock(&glock);
  }
}

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_nativeSAP_1CMGETNEXTHDL(JNIEnv *env, jclass cls, jintArray hdl) {
  int i, h = -1;
  pthread_mutex_lock(&glock);
  for (i = 0; i < MAXREG && h < 0; i++) {
    if (!regs[i].used) continue;
    pthread_mutex_lock(&regs[i].lock);
    if (reg_ready(&regs[i])) { regs[i].announced = 1; h = i + 1; }
    pthread_mutex_unlock(&regs[i].lock);
  }
  pthread_mutex_unlock(&glock);
  (*env)->SetIntArrayRegion(env, hdl, 0, 1, &h);
  return CM_OK;
}

static jint unregister(int h) {
  reg_t *r = reg_get(h);
  if (!r) return CM_PROGRAM_PARAMETER_CHECK;
  trc("SAP_CMUNREGTP3 %d (%s)", h, r->tp);
  if (r->conv) conv_free(r->conv);
  pthread_mutex_lock(&glock);
  shutdown(r->fd, SHUT_RDWR);          /* wakes a thread still waiting on it */
  close(r->fd);
  r->used = 0;
  pthread_mutex_unlock(&glock);
  return CM_OK;
}

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_nativeSAP_1CMUNREGTP3(JNIEnv *env, jclass cls, jint h) {
  return unregister(h);
}

static void close_abort(JNIEnv *env, jbyteArray id, jint h, jboolean deallocated, jboolean registered) {
  conv_t *c;
  if (!deallocated && (c = conv_get(env, id))) dealloc(c);
  if (registered) unregister(h);
}

JNIEXPORT void JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_nativeCoxclose(JNIEnv *env, jclass cls, jbyteArray id, jint h, jboolean d, jboolean r) {
  close_abort(env, id, h, d, r);
}

JNIEXPORT void JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_nativeCoxabort(JNIEnv *env, jclass cls, jbyteArray id, jint h, jboolean d, jboolean r) {
  close_abort(env, id, h, d, r);
}

/* ---- message server ---- */

static jint get_ms(JNIEnv *env, jstring group, jstring mshost, jstring msserv, jbyteArray snc_app, jbyteArray ipadr, jintArray port) {
  char g[128], h[256], s[64];
  unsigned char *rep;
  const char *host, *p, *snc;
  int fd, rc, n;
  jstr(env, group, g, sizeof g); jstr(env, mshost, h, sizeof h); jstr(env, msserv, s, sizeof s);
  if ((fd = connect_to(h, s)) < 0) return 1;
  rc = request(fd, 'M', g, strlen(g), &rep);
  close(fd);
  if (rc < 0) return 1;
  host = (char *)rep; p = host + strlen(host) + 1; snc = p + strlen(p) + 1;
  n = atoi(p);
  trc("get_MS group %s: %s port %d", g, host, n);
  (*env)->SetByteArrayRegion(env, ipadr, 0, strlen(host) + 1 < (size_t)(*env)->GetArrayLength(env, ipadr) ? (int)strlen(host) + 1 : 0, (jbyte *)host);
  if (snc_app && strlen(snc) < (size_t)(*env)->GetArrayLength(env, snc_app))
    (*env)->SetByteArrayRegion(env, snc_app, 0, strlen(snc) + 1, (jbyte *)snc);
  (*env)->SetIntArrayRegion(env, port, 0, 1, &n);
  free(rep);
  return 0;
}

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_nativeGet_1MS(JNIEnv *env, jclass cls, jstring group, jstring mshost, jstring msserv,
    jbyteArray ipadr, jintArray port) {
  return get_ms(env, group, mshost, msserv, NULL, ipadr, port);
}

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_nativeGet_1MS_1SNC(JNIEnv *env, jclass cls, jstring group, jstring mshost, jstring msserv,
    jstring snc_msg, jbyteArray snc_app, jbyteArray ipadr, jintArray port) {
  return get_ms(env, group, mshost, msserv, snc_app, ipadr, port);
}

/* ---- trace, version, SNC (names only, no protection) ---- */

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_nativeSetCpicTrace(JNIEnv *env, jclass cls, jint level, jstring file) {
  trc_level = level;
  jstr(env, file, trc_file, sizeof trc_file);
  return CM_OK;
}

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_nativeGetCpicTrace(JNIEnv *env, jclass cls) {
  return trc_level;
}

JNIEXPORT jstring JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_getTraceFileName(JNIEnv *env, jclass cls) {
  return trc_file[0] ? (*env)->NewStringUTF(env, trc_file) : NULL;
}

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_INIT(JNIEnv *env, jclass cls) {
  return CM_OK;
}

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_nativeCpicGetVersion(JNIEnv *env, jclass cls, jintArray parts) {
  jint v[2] = { 1, 0 };
  (*env)->SetIntArrayRegion(env, parts, 0, 2, v);
  return CM_OK;
}

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_nativeSncMode(JNIEnv *env, jclass cls, jbyteArray id) {
  conv_t *c = conv_get(env, id);
  return c ? c->snc_mode : 0;
}

JNIEXPORT jstring JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_nativeSncPartnerName(JNIEnv *env, jclass cls, jbyteArray id) {
  conv_t *c = conv_get(env, id);
  return c && c->snc_partner[0] ? (*env)->NewStringUTF(env, c->snc_partner) : NULL;
}

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_driver_CpicDriver_nativeSncPartnerAclKey(JNIEnv *env, jclass cls, jbyteArray id, jbyteArray key) {
  conv_t *c = conv_get(env, id);
  int n = c ? strlen(c->snc_partner) : 0;
  if (n > (*env)->GetArrayLength(env, key)) n = (*env)->GetArrayLength(env, key);
  if (n > 0) (*env)->SetByteArrayRegion(env, key, 0, n, (jbyte *)c->snc_partner);
  return n;
}
