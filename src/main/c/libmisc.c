/*
 * libmisc: the native half of com.briremex.libmisc, loaded by Libmisc
 * (System.loadLibrary("misc")).
 */
#include <jni.h>
#include <stdlib.h>

static const char HEX[] = "0123456789ABCDEF";

/*
 * StringUtils.qp_encode: the string's UTF-8 bytes as 7-bit quoted-printable
 * text. Printable ASCII other than '=' stays; every other byte becomes =XX.
 */
JNIEXPORT jstring JNICALL
Java_com_briremex_libmisc_StringUtils_qp_1encode(JNIEnv *env, jclass cls, jstring src)
{
    jclass string_class = (*env)->GetObjectClass(env, src);
    jmethodID get_bytes = (*env)->GetMethodID(env, string_class, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray utf8 = (jbyteArray) (*env)->CallObjectMethod(env, src, get_bytes, (*env)->NewStringUTF(env, "UTF-8"));
    if (utf8 == NULL) {
        return NULL; /* an exception is pending */
    }

    jsize len = (*env)->GetArrayLength(env, utf8);
    jbyte *bytes = (*env)->GetByteArrayElements(env, utf8, NULL);
    char *out = malloc((size_t) len * 3 + 1);
    if (out == NULL) {
        (*env)->ReleaseByteArrayElements(env, utf8, bytes, JNI_ABORT);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "qp_encode");
        return NULL;
    }

    char *p = out;
    for (jsize i = 0; i < len; i++) {
        unsigned char c = (unsigned char) bytes[i];
        if (c >= ' ' && c <= '~' && c != '=') {
            *p++ = (char) c;
        } else {
            *p++ = '=';
            *p++ = HEX[c >> 4];
            *p++ = HEX[c & 0xF];
        }
    }
    *p = '\0';
    (*env)->ReleaseByteArrayElements(env, utf8, bytes, JNI_ABORT);

    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}
