/* The native library that Consts loads: the x-api-key comes from the setting WORLDMESSAGE_API_KEY. */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jstring JNICALL
Java_com_talradex_worldmessage_general_Consts_apiKeyId(JNIEnv *env, jobject self) {
    const char *key = getenv("WORLDMESSAGE_API_KEY");
    return (*env)->NewStringUTF(env, key ? key : "");
}
