/*
 * Stand-in for the native library libVirtualSky.so that VideoPlayer and WebController load: the
 * game's renderer. It hands out fresh texture and FBO ids and copies nothing; each copy is
 * printed on one stdout line, so a run can see that frames reached the texture.
 */
#include <jni.h>
#include <stdio.h>

static jint nextId = 1;

static jint newId(void) {
    return nextId++;
}

#define RENDERER(cls) \
    JNIEXPORT void JNICALL Java_com_airpush_android_cardboard_##cls##_initNDK(JNIEnv *env, jobject obj) {} \
    JNIEXPORT void JNICALL Java_com_airpush_android_cardboard_##cls##_bindMediaTexture(JNIEnv *env, jobject obj, jint id) {} \
    JNIEXPORT jint JNICALL Java_com_airpush_android_cardboard_##cls##_initMediaTexture(JNIEnv *env, jobject obj) { \
        return newId(); \
    } \
    JNIEXPORT jint JNICALL Java_com_airpush_android_cardboard_##cls##_initFBO(JNIEnv *env, jobject obj, \
            jint textureId, jint width, jint height) { \
        return newId(); \
    } \
    JNIEXPORT void JNICALL Java_com_airpush_android_cardboard_##cls##_copyTexture(JNIEnv *env, jobject obj, \
            jint src, jint dst, jint fbo, jfloatArray mtx, jint width, jint height) { \
        printf("renderer: copyTexture %d -> %d (%dx%d)\n", src, dst, width, height); \
        fflush(stdout); \
    }

RENDERER(VideoPlayer)
RENDERER(WebController)
