/*
 * Stand-in for the native library ndk_secret, which is not part of this project and can't be had.
 * It holds no secret and derives none: each of the three JNI methods that
 * com.jalrarex.chufaba.connection.HttpSecret declares returns an empty string and reads none of
 * the parts handed to it. The build compiles it into target/native/libndk_secret.so for the tests
 * and the start command; the server stand-in takes signed requests' tokens as they come.
 */
#include <jni.h>

static jstring empty(JNIEnv *env) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_com_jalrarex_chufaba_connection_HttpSecret_getSecret(JNIEnv *env, jobject self, jobject parts) {
    return empty(env);
}

JNIEXPORT jstring JNICALL
Java_com_jalrarex_chufaba_connection_HttpSecret_getSecret2(JNIEnv *env, jobject self, jobject parts) {
    return empty(env);
}

JNIEXPORT jstring JNICALL
Java_com_jalrarex_chufaba_connection_HttpSecret_getSecret3(JNIEnv *env, jobject self, jobject parts) {
    return empty(env);
}
