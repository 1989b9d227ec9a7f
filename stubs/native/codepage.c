/*
 * Stand-in for the native CPI-C/compression layer: the codepage tables behind
 * nativeInitialize of com.sap.mw.jco.util.SAPNUCByteToCharConverter and
 * SAPCharToNUCByteConverter (single-byte codepages 1100 = ISO Latin-1 and 0100 = EBCDIC German,
 * IBM273; other codepages answer as unknown), and the DSR context of com.sap.mw.jco.util.Dsr.
 * Tables go to the converter through its set*Array(category, "1.0", array) methods.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

/* IBM273 byte -> char (0x15 is NEL, 0x25 is LF) */
static const unsigned short cp0100[256] = {
  0x00,0x01,0x02,0x03,0x9c,0x09,0x86,0x7f,0x97,0x8d,0x8e,0x0b,0x0c,0x0d,0x0e,0x0f,
  0x10,0x11,0x12,0x13,0x9d,0x85,0x08,0x87,0x18,0x19,0x92,0x8f,0x1c,0x1d,0x1e,0x1f,
  0x80,0x81,0x82,0x83,0x84,0x0a,0x17,0x1b,0x88,0x89,0x8a,0x8b,0x8c,0x05,0x06,0x07,
  0x90,0x91,0x16,0x93,0x94,0x95,0x96,0x04,0x98,0x99,0x9a,0x9b,0x14,0x15,0x9e,0x1a,
  0x20,0xa0,0xe2,0x7b,0xe0,0xe1,0xe3,0xe5,0xe7,0xf1,0xc4,0x2e,0x3c,0x28,0x2b,0x21,
  0x26,0xe9,0xea,0xeb,0xe8,0xed,0xee,0xef,0xec,0x7e,0xdc,0x24,0x2a,0x29,0x3b,0x5e,
  0x2d,0x2f,0xc2,0x5b,0xc0,0xc1,0xc3,0xc5,0xc7,0xd1,0xf6,0x2c,0x25,0x5f,0x3e,0x3f,
  0xf8,0xc9,0xca,0xcb,0xc8,0xcd,0xce,0xcf,0xcc,0x60,0x3a,0x23,0xa7,0x27,0x3d,0x22,
  0xd8,0x61,0x62,0x63,0x64,0x65,0x66,0x67,0x68,0x69,0xab,0xbb,0xf0,0xfd,0xfe,0xb1,
  0xb0,0x6a,0x6b,0x6c,0x6d,0x6e,0x6f,0x70,0x71,0x72,0xaa,0xba,0xe6,0xb8,0xc6,0xa4,
  0xb5,0xdf,0x73,0x74,0x75,0x76,0x77,0x78,0x79,0x7a,0xa1,0xbf,0xd0,0xdd,0xde,0xae,
  0xa2,0xa3,0xa5,0xb7,0xa9,0x40,0xb6,0xbc,0xbd,0xbe,0xac,0x7c,0xaf,0xa8,0xb4,0xd7,
  0xe4,0x41,0x42,0x43,0x44,0x45,0x46,0x47,0x48,0x49,0xad,0xf4,0xa6,0xf2,0xf3,0xf5,
  0xfc,0x4a,0x4b,0x4c,0x4d,0x4e,0x4f,0x50,0x51,0x52,0xb9,0xfb,0x7d,0xf9,0xfa,0xff,
  0xd6,0xf7,0x53,0x54,0x55,0x56,0x57,0x58,0x59,0x5a,0xb2,0xd4,0x5c,0xd2,0xd3,0xd5,
  0x30,0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38,0x39,0xb3,0xdb,0x5d,0xd9,0xda,0x9f
};

/* Fills map with the chars of the codepage's 256 bytes; returns the byte after the icon escape
 * ESC (0x1B), or -1 for an unknown codepage. */
static int single_byte(const char *cp, jchar *map) {
  int i;
  if (strcmp(cp, "1100") == 0) { for (i = 0; i < 256; i++) map[i] = i; return 0x2c; }
  if (strcmp(cp, "0100") == 0) { for (i = 0; i < 256; i++) map[i] = cp0100[i]; return 0x6b; }
  return -1;
}

static int put(JNIEnv *env, jobject conv, const char *setter, const char *sig, int category, jarray a) {
  jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, conv), setter, sig);
  if (!m || !a) return -1;
  (*env)->CallVoidMethod(env, conv, m, (jbyte)category, (*env)->NewStringUTF(env, "1.0"), a);
  return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static jarray chars(JNIEnv *env, const jchar *v, int n) {
  jcharArray a = (*env)->NewCharArray(env, n);
  if (a) (*env)->SetCharArrayRegion(env, a, 0, n, v);
  return a;
}

static jarray bytes(JNIEnv *env, const jbyte *v, int n) {
  jbyteArray a = (*env)->NewByteArray(env, n);
  if (a) (*env)->SetByteArrayRegion(env, a, 0, n, v);
  return a;
}

static jarray ints(JNIEnv *env, int n) {
  return (*env)->NewIntArray(env, n);   /* all offsets 0 */
}

static int codepage(JNIEnv *env, jstring name, jchar *map) {
  char cp[32] = "";
  const char *p = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
  if (p) { snprintf(cp, sizeof cp, "%s", p); (*env)->ReleaseStringUTFChars(env, name, p); }
  return single_byte(cp, map);
}

#define CH "(BLjava/lang/String;[C)V"
#define BY "(BLjava/lang/String;[B)V"
#define IN "(BLjava/lang/String;[I)V"

/* Byte to char: every sequence is one byte long, except ESC + icon marker (4 bytes); the two- and
 * three-byte tables map everything to '#', so such a sequence falls back to single bytes. */
JNIEXPORT jint JNICALL Java_com_sap_mw_jco_util_SAPNUCByteToCharConverter_nativeInitialize(JNIEnv *env, jobject conv, jstring name) {
  jchar map[256], off[256], hash[512];
  jbyte len[512];
  int i, icon = codepage(env, name, map);
  if (icon < 0) return 1;
  memset(off, 0, sizeof off);
  off[0x1b] = 0x100;
  for (i = 0; i < 512; i++) { len[i] = 1; hash[i] = '#'; }
  len[0x100 | icon] = 4;
  if (put(env, conv, "setCharArray", CH, 1, chars(env, off, 256))
      || put(env, conv, "setByteArray", BY, 2, bytes(env, len, 512))
      || put(env, conv, "setCharArray", CH, 3, chars(env, map, 256))
      || (memset(off, 0, sizeof off), put(env, conv, "setCharArray", CH, 4, chars(env, off, 256)))
      || put(env, conv, "setCharArray", CH, 5, chars(env, hash, 512))
      || put(env, conv, "setCharArray", CH, 6, chars(env, off, 256))
      || put(env, conv, "setIntArray", IN, 7, ints(env, 256))
      || put(env, conv, "setCharArray", CH, 8, chars(env, hash, 512)))
    return 1;
  return 0;
}

/* Char to byte: chars 0x0000-0x00FF are block 1 (entries [1, byte, 0]); every other char and
 * every char pair is unmapped (length 0), which gives the codepage's replacement byte. */
JNIEXPORT jint JNICALL Java_com_sap_mw_jco_util_SAPCharToNUCByteConverter_nativeInitialize(JNIEnv *env, jobject conv, jstring name) {
  jchar map[256], off[256];
  jbyte tab[512 * 3];
  int i;
  if (codepage(env, name, map) < 0) return 1;
  memset(off, 0, sizeof off);
  memset(tab, 0, sizeof tab);
  off[0] = 0x100;
  for (i = 0; i < 256; i++) {
    tab[(0x100 | map[i]) * 3] = 1;
    tab[(0x100 | map[i]) * 3 + 1] = (jbyte)i;
  }
  if (put(env, conv, "setCharArray", CH, 1, chars(env, off, 256))
      || put(env, conv, "setByteArray", BY, 2, bytes(env, tab, 512 * 3))
      || (memset(off, 0, sizeof off), put(env, conv, "setCharArray", CH, 4, chars(env, off, 256)))
      || put(env, conv, "setIntArray", IN, 5, ints(env, 256))
      || put(env, conv, "setIntArray", IN, 6, ints(env, 256))
      || put(env, conv, "setByteArray", BY, 7, bytes(env, tab, 256 * 3)))
    return 1;
  return 0;
}

static char dsr_name[256];

/* The DSR context of the RFC layer is the component name its records are written under. */
JNIEXPORT void JNICALL Java_com_sap_mw_jco_util_Dsr_nativeInitRfcDsr(JNIEnv *env, jclass cls, jstring name) {
  const char *p = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
  if (!p) return;
  snprintf(dsr_name, sizeof dsr_name, "%s", p);
  (*env)->ReleaseStringUTFChars(env, name, p);
}
