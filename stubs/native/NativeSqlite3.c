/*
 * Stand-in for libNativeSqlite3 (the native library that holds the product's keys, not rebuilt).
 * The real keys are hidden strings of the product and are not reproduced: every index gives an
 * empty key, so the databases and stored passwords here are not keyed.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_milerel_kclientlibv40_NativeSqlite3_sqlite3MyField1(JNIEnv *env, jclass cls, jint index)
{
    (void) cls;
    (void) index;
    return (*env)->NewStringUTF(env, "");
}
