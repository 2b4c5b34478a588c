/*
 * TiaCaptureLib: the native getters of HttpOperations. Each returns one of this build's settings,
 * which pom.xml passes as -D defines (tia.server.url, tia.server.auth, tia.signature.key).
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_britevan_tiacapture_utils_HttpOperations_getServerUrl(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, TIA_SERVER_URL);
}

JNIEXPORT jstring JNICALL
Java_com_britevan_tiacapture_utils_HttpOperations_getHeaderAuth(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, TIA_SERVER_AUTH);
}

JNIEXPORT jstring JNICALL
Java_com_britevan_tiacapture_utils_HttpOperations_getSignatureKey(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, TIA_SIGNATURE_KEY);
}
