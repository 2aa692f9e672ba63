/*
 * Stand-in for the app's native core (libjellytau_lib, written in Rust, not in this repo).
 * It implements the callbacks that JellyTauPlayer declares and logs each call with its arguments
 * through android.util.Log under the tag "JellyTauCore", so that a run can read what the core
 * was told. It drives nothing back.
 */
#include <jni.h>
#include <stdio.h>

static void core_log(JNIEnv *env, const char *msg) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "JellyTauCore"),
                                (*env)->NewStringUTF(env, msg));
}

/* Copies a Java string for printing; null reads as "null". */
static const char *chars(JNIEnv *env, jstring s) {
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : "null";
}

static void release(JNIEnv *env, jstring s, const char *c) {
    if (s) (*env)->ReleaseStringUTFChars(env, s, c);
}

#define PLAYER(name) Java_com_velrilix_jellytau_player_JellyTauPlayer_##name

JNIEXPORT void JNICALL PLAYER(nativeOnPositionUpdate)(JNIEnv *env, jobject self, jdouble pos, jdouble dur) {
    char buf[128];
    snprintf(buf, sizeof buf, "onPositionUpdate position=%.3f duration=%.3f", pos, dur);
    core_log(env, buf);
}

JNIEXPORT void JNICALL PLAYER(nativeOnStateChanged)(JNIEnv *env, jobject self, jstring state, jstring mediaId) {
    const char *s = chars(env, state), *m = chars(env, mediaId);
    char buf[512];
    snprintf(buf, sizeof buf, "onStateChanged state=%s mediaId=%s", s, m);
    release(env, state, s);
    release(env, mediaId, m);
    core_log(env, buf);
}

JNIEXPORT void JNICALL PLAYER(nativeOnError)(JNIEnv *env, jobject self, jstring message, jboolean recoverable) {
    const char *m = chars(env, message);
    char buf[1024];
    snprintf(buf, sizeof buf, "onError recoverable=%s message=%s", recoverable ? "true" : "false", m);
    release(env, message, m);
    core_log(env, buf);
}

JNIEXPORT void JNICALL PLAYER(nativeOnMediaLoaded)(JNIEnv *env, jobject self, jdouble duration) {
    char buf[128];
    snprintf(buf, sizeof buf, "onMediaLoaded duration=%.3f", duration);
    core_log(env, buf);
}

JNIEXPORT void JNICALL PLAYER(nativeOnPlaybackEnded)(JNIEnv *env, jobject self) {
    core_log(env, "onPlaybackEnded");
}

JNIEXPORT void JNICALL PLAYER(nativeOnVolumeChanged)(JNIEnv *env, jobject self, jfloat volume, jboolean muted) {
    char buf[128];
    snprintf(buf, sizeof buf, "onVolumeChanged volume=%.2f muted=%s", volume, muted ? "true" : "false");
    core_log(env, buf);
}

JNIEXPORT void JNICALL PLAYER(nativeOnBuffering)(JNIEnv *env, jobject self, jint percent) {
    char buf[64];
    snprintf(buf, sizeof buf, "onBuffering percent=%d", percent);
    core_log(env, buf);
}

JNIEXPORT void JNICALL PLAYER(00024Companion_nativeOnCodecsDetected)(JNIEnv *env, jobject self, jstring video,
                                                                 jstring audio, jint maxAudioChannels) {
    const char *v = chars(env, video), *a = chars(env, audio);
    char buf[2048];
    snprintf(buf, sizeof buf, "onCodecsDetected video=[%s] audio=[%s] maxAudioChannels=%d", v, a, maxAudioChannels);
    release(env, video, v);
    release(env, audio, a);
    core_log(env, buf);
}
