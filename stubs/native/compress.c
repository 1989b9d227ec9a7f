/*
 * Stand-in for the native CPI-C/compression layer: the table compression behind the native
 * methods of com.sap.mw.rfc.engine.Compress, done with zlib. What one side compresses the other
 * decompresses. The 8 bytes CsRInitCompress writes (and CsRInitDecompress reads) are the original
 * length (4 bytes, big-endian), 'Z', 'L', the level parameter and 0.
 * Status in res[2]/ret[2]: 0 needs input, 1 end of stream, 2 output full, <0 error.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <zlib.h>

#define MAXHDL 256

typedef struct {
  int used, mode;      /* mode 1 compress, 2 decompress */
  int idle;            /* calls in a row without input and without progress */
  long orglen, fed;    /* original length, bytes given to the compressor so far */
  z_stream z;
} cs_t;

static cs_t hdl[MAXHDL];
static pthread_mutex_t cslock = PTHREAD_MUTEX_INITIALIZER;

static cs_t *cs_get(int h) {
  return h >= 0 && h < MAXHDL && hdl[h].used ? &hdl[h] : NULL;
}

static void cs_end(cs_t *c) {
  if (c->mode == 1) deflateEnd(&c->z);
  if (c->mode == 2) inflateEnd(&c->z);
  c->mode = 0;
}

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_engine_Compress_CsRGetHandle(JNIEnv *env, jclass cls) {
  int i;
  pthread_mutex_lock(&cslock);
  for (i = 0; i < MAXHDL && hdl[i].used; i++) ;
  if (i < MAXHDL) { memset(&hdl[i], 0, sizeof(cs_t)); hdl[i].used = 1; }
  pthread_mutex_unlock(&cslock);
  return i < MAXHDL ? i : -1;
}

JNIEXPORT void JNICALL Java_com_sap_mw_rfc_engine_Compress_CsRCloseHandle(JNIEnv *env, jclass cls, jint h) {
  cs_t *c = cs_get(h);
  if (!c) return;
  cs_end(c);
  pthread_mutex_lock(&cslock);
  c->used = 0;
  pthread_mutex_unlock(&cslock);
}

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_engine_Compress_CsRInitCompress(JNIEnv *env, jclass cls, jint h, jbyteArray out,
    jint orglen, jint param) {
  cs_t *c = cs_get(h);
  jbyte b[8];
  if (!c || !out || (*env)->GetArrayLength(env, out) < 8 || orglen < 0) return -1;
  cs_end(c);
  if (deflateInit(&c->z, Z_DEFAULT_COMPRESSION) != Z_OK) return -1;
  c->mode = 1; c->orglen = orglen; c->fed = 0;
  b[0] = orglen >> 24; b[1] = orglen >> 16; b[2] = orglen >> 8; b[3] = orglen;
  b[4] = 'Z'; b[5] = 'L'; b[6] = param; b[7] = 0;
  (*env)->SetByteArrayRegion(env, out, 0, 8, b);
  return 0;
}

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_engine_Compress_CsRInitDecompress(JNIEnv *env, jclass cls, jint h, jbyteArray head) {
  cs_t *c = cs_get(h);
  unsigned char b[8];
  if (!c || !head || (*env)->GetArrayLength(env, head) < 8) return -1;
  (*env)->GetByteArrayRegion(env, head, 0, 8, (jbyte *)b);
  if (b[4] != 'Z' || b[5] != 'L') return -1;
  cs_end(c);
  if (inflateInit(&c->z) != Z_OK) return -1;
  c->mode = 2;
  c->orglen = ((long)b[0] << 24) | (b[1] << 16) | (b[2] << 8) | b[3];
  return 0;
}

/* One step of deflate or inflate over in[ioff..ioff+ilen) into out[ooff..ooff+olen). */
static jint step(JNIEnv *env, cs_t *c, int mode, jbyteArray in, jint ioff, jint ilen, jbyteArray out, jint ooff, jint olen, jintArray res) {
  jint r[3] = { 0, 0, -1 };
  unsigned char *ib, *ob;
  int zr;
  if (ilen < 0) ilen = 0;
  if (!c || c->mode != mode || !in || !out || !res || ioff < 0 || ooff < 0 || olen < 0
      || ioff + ilen > (*env)->GetArrayLength(env, in) || ooff + olen > (*env)->GetArrayLength(env, out)) {
    if (res) (*env)->SetIntArrayRegion(env, res, 0, 3, r);
    return r[2];
  }
  ib = (*env)->GetPrimitiveArrayCritical(env, in, NULL);
  ob = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
  c->z.next_in = ib + ioff; c->z.avail_in = ilen;
  c->z.next_out = ob + ooff; c->z.avail_out = olen;
  if (mode == 1) {
    /* the stream ends once the original length is fed, or when input stops coming */
    zr = deflate(&c->z, c->fed + ilen >= c->orglen || (ilen == 0 && c->idle) ? Z_FINISH : Z_NO_FLUSH);
  } else {
    zr = inflate(&c->z, Z_NO_FLUSH);
  }
  r[0] = ilen - c->z.avail_in;
  r[1] = olen - c->z.avail_out;
  (*env)->ReleasePrimitiveArrayCritical(env, out, ob, 0);
  (*env)->ReleasePrimitiveArrayCritical(env, in, ib, JNI_ABORT);
  c->fed += r[0];
  c->idle = ilen == 0 && r[1] == 0 ? c->idle + 1 : 0;
  if (zr == Z_STREAM_END) r[2] = 1;
  else if (zr != Z_OK && zr != Z_BUF_ERROR) r[2] = -3;
  else if (c->z.avail_out == 0) r[2] = 2;
  else if (mode == 2 && c->idle >= 2) r[2] = -5;         /* compressed data ended early */
  else r[2] = 0;
  if (r[2] == 1 && mode == 2 && (long)c->z.total_out != c->orglen) r[2] = -4;
  (*env)->SetIntArrayRegion(env, res, 0, 3, r);
  return r[2];
}

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_engine_Compress_CsRCompress(JNIEnv *env, jclass cls, jint h, jint orglen,
    jbyteArray in, jint ioff, jint ilen, jbyteArray out, jint ooff, jint olen, jint option, jintArray res) {
  return step(env, cs_get(h), 1, in, ioff, ilen, out, ooff, olen, res);
}

JNIEXPORT jint JNICALL Java_com_sap_mw_rfc_engine_Compress_CsRDecompress(JNIEnv *env, jclass cls, jint h, jbyteArray in,
    jint ioff, jint ilen, jbyteArray out, jint olen, jint option, jintArray ret) {
  return step(env, cs_get(h), 2, in, ioff, ilen, out, 0, olen, ret);
}
