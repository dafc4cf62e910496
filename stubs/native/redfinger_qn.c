/*
 * Stand-in for the cloud player's native library libredfinger_qn.so (the JNI side of
 * com.gc.brivitor.Player): there is no cloud device, so play() accepts at once (0x2000) and a
 * thread plays the device's part, reporting the screen size (0x5410), the H.264 stream (0x5411:
 * SPS, PPS, then header-only slices, a key frame every tenth), pings (0x4417) and silent
 * 44.1 kHz stereo PCM (0xB410) until stop(); a quality switch is confirmed with 0x5416. Every call that would reach the device is appended
 * as one line to <dataPath>/device.log (dataPath as given to onInit).
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *        -o libredfinger_qn.so stubs/native/redfinger_qn.c -lpthread
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define CLS(name) Java_com_gc_brivitor_Player_##name

static JavaVM *g_vm;
/* One device for the process: a copy of this library loaded again from another path (the JVM
 * may bind each native method to any loaded copy) finds the first copy's state by REDFINGER_QN_STATE. */
struct device_state {
    jobject player;
    volatile int playing;
    pthread_t thread;
    char log[1024];
    pthread_mutex_t lock;
};
static struct device_state *S;
static unsigned char g_pcm[4096];
/* Baseline SPS for 720x1280, its PPS, and slices without picture data (the device has no picture). */
static unsigned char g_sps[] = {0, 0, 0, 1, 0x67, 0x42, 0xc0, 0x1f, 0xda, 0x02, 0xd0, 0x28, 0x64};
static unsigned char g_pps[] = {0, 0, 0, 1, 0x68, 0xce, 0x3c, 0x80};
static unsigned char g_idr[] = {0, 0, 0, 1, 0x65, 0x88, 0x80};
static unsigned char g_slice[] = {0, 0, 0, 1, 0x41, 0x9a, 0x00};

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    const char *shared = getenv("REDFINGER_QN_STATE");
    if (shared) {
        sscanf(shared, "%p", (void **) &S);
    } else {
        char text[32];
        S = calloc(1, sizeof(*S));
        pthread_mutex_init(&S->lock, NULL);
        snprintf(text, sizeof(text), "%p", (void *) S);
        setenv("REDFINGER_QN_STATE", text, 1);
    }
    return JNI_VERSION_1_6;
}

static void device_log(const char *fmt, const char *s1, int a, int b, int c) {
    pthread_mutex_lock(&S->lock);
    if (S->log[0]) {
        FILE *f = fopen(S->log, "a");
        if (f) {
            fprintf(f, fmt, s1 ? s1 : "", a, b, c);
            fputc('\n', f);
            fclose(f);
        }
    }
    pthread_mutex_unlock(&S->lock);
}

static void log_str(JNIEnv *env, const char *fmt, jstring s, int a, int b, int c) {
    const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    device_log(fmt, chars, a, b, c);
    if (chars) (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* Video buffers carry their frame type in the last argument: 3 SPS, 2 PPS, 0 key frame, 1 other. */
static void send_video(JNIEnv *env, jmethodID onPI, unsigned char *nal, int len, int type) {
    jobject buffer = (*env)->NewDirectByteBuffer(env, nal, len);
    (*env)->CallVoidMethod(env, S->player, onPI, 0x5411, buffer, type);
    (*env)->DeleteLocalRef(env, buffer);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

static void *device_thread(void *arg) {
    JNIEnv *env;
    (*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL);
    jclass cls = (*env)->GetObjectClass(env, S->player);
    jmethodID onII = (*env)->GetMethodID(env, cls, "onEventII", "(III)V");
    jmethodID onPI = (*env)->GetMethodID(env, cls, "onEventPI", "(ILjava/nio/ByteBuffer;I)V");
    usleep(50 * 1000);
    if (S->playing) {
        (*env)->CallVoidMethod(env, S->player, onII, 0x5410, 720, 1280);
        send_video(env, onPI, g_sps, sizeof(g_sps), 3);
        send_video(env, onPI, g_pps, sizeof(g_pps), 2);
    }
    for (int tick = 0; S->playing; tick++) {
        if (tick % 10 == 0) (*env)->CallVoidMethod(env, S->player, onII, 0x4417, 30, 0);
        if (tick % 10 == 0) send_video(env, onPI, g_idr, sizeof(g_idr), 0);
        else send_video(env, onPI, g_slice, sizeof(g_slice), 1);
        jobject buffer = (*env)->NewDirectByteBuffer(env, g_pcm, sizeof(g_pcm));
        (*env)->CallVoidMethod(env, S->player, onPI, 0xB410, buffer, (jint) sizeof(g_pcm));
        (*env)->DeleteLocalRef(env, buffer);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        usleep(100 * 1000);
    }
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static void stop_device(JNIEnv *env) {
    if (S->playing) {
        S->playing = 0;
        pthread_join(S->thread, NULL);
    }
    if (S->player) {
        (*env)->DeleteGlobalRef(env, S->player);
        S->player = NULL;
    }
}

JNIEXPORT void JNICALL CLS(onInit)(JNIEnv *env, jclass c, jstring dataPath, jstring p2) {
    pthread_mutex_lock(&S->lock);
    S->log[0] = 0;
    if (dataPath) {
        const char *path = (*env)->GetStringUTFChars(env, dataPath, NULL);
        snprintf(S->log, sizeof(S->log), "%s/device.log", path);
        (*env)->ReleaseStringUTFChars(env, dataPath, path);
    }
    pthread_mutex_unlock(&S->lock);
    device_log("init%s", NULL, 0, 0, 0);
}

JNIEXPORT jint JNICALL CLS(play)(JNIEnv *env, jobject self, jstring pad, jstring addr, jint quality,
        jint autoChange, jint playType, jint audioCtl, jint codec, jint stream, jint resolution,
        jint priority, jint thread, jint one) {
    stop_device(env);
    log_str(env, "play %s quality=%d playType=%d resolution=%d", pad, quality, playType, resolution);
    S->player = (*env)->NewGlobalRef(env, self);
    S->playing = 1;
    pthread_create(&S->thread, NULL, device_thread, NULL);
    return 0x2000;
}

JNIEXPORT void JNICALL CLS(stop)(JNIEnv *env, jobject self, jstring pad) {
    log_str(env, "stop %s", pad, 0, 0, 0);
    stop_device(env);
}

/* The device confirms a quality switch with a quality-change event (0x5416). */
JNIEXPORT void JNICALL CLS(setupPlay)(JNIEnv *env, jobject self, jstring pad, jint quality, jint autoChange, jint mode) {
    log_str(env, "quality %s %d auto=%d mode=%d", pad, quality, autoChange, mode);
    jmethodID onII = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "onEventII", "(III)V");
    (*env)->CallVoidMethod(env, self, onII, 0x5416, quality, 0);
}

JNIEXPORT void JNICALL CLS(setPlayType)(JNIEnv *env, jobject self, jstring pad, jint type) {
    log_str(env, "playType %s %d", pad, type, 0, 0);
}

JNIEXPORT void JNICALL CLS(sendKeyEvent)(JNIEnv *env, jobject self, jstring pad, jint type, jint code) {
    log_str(env, "key %s %d %d", pad, type, code, 0);
}

JNIEXPORT void JNICALL CLS(sendCharEvent)(JNIEnv *env, jobject self, jstring pad, jint type, jstring text, jint n) {
    log_str(env, "char %s %d", pad, type, 0, 0);
}

JNIEXPORT void JNICALL CLS(sendPadTouchEvent)(JNIEnv *env, jobject self, jstring pad, jint action, jint count,
        jintArray xs, jintArray ys, jfloatArray force) {
    jint x = -1, y = -1;
    if (xs && (*env)->GetArrayLength(env, xs) > 0) (*env)->GetIntArrayRegion(env, xs, 0, 1, &x);
    if (ys && (*env)->GetArrayLength(env, ys) > 0) (*env)->GetIntArrayRegion(env, ys, 0, 1, &y);
    char fmt[64];
    snprintf(fmt, sizeof(fmt), "touch %%s %%d %%d %%d %d", (int) y);
    log_str(env, fmt, pad, action, count, x);
}

JNIEXPORT void JNICALL CLS(getIFrame)(JNIEnv *env, jobject self, jstring pad) {
    log_str(env, "iframe %s", pad, 0, 0, 0);
}

static void sensor(JNIEnv *env, const char *name, jstring pad, float x, float y, float z) {
    char fmt[96];
    snprintf(fmt, sizeof(fmt), "sensor %s %%s %.2f %.2f %.2f", name, x, y, z);
    log_str(env, fmt, pad, 0, 0, 0);
}

JNIEXPORT void JNICALL CLS(sendInputAccelerometer)(JNIEnv *env, jclass c, jstring pad, jfloat x, jfloat y, jfloat z) {
    sensor(env, "accelerometer", pad, x, y, z);
}

JNIEXPORT void JNICALL CLS(sendInputAltimeter)(JNIEnv *env, jclass c, jstring pad, jfloat x, jfloat y) {
    sensor(env, "altimeter", pad, x, y, 0);
}

JNIEXPORT void JNICALL CLS(sendInputGravity)(JNIEnv *env, jclass c, jstring pad, jfloat x, jfloat y, jfloat z) {
    sensor(env, "gravity", pad, x, y, z);
}

JNIEXPORT void JNICALL CLS(sendInputGyro)(JNIEnv *env, jclass c, jstring pad, jfloat x, jfloat y, jfloat z) {
    sensor(env, "gyro", pad, x, y, z);
}

JNIEXPORT void JNICALL CLS(sendInputMagnetometer)(JNIEnv *env, jclass c, jstring pad, jfloat x, jfloat y, jfloat z) {
    sensor(env, "magnetometer", pad, x, y, z);
}

JNIEXPORT void JNICALL CLS(sendInputLocation)(JNIEnv *env, jclass c, jstring pad, jfloat lon, jfloat lat, jfloat alt,
        jfloat bearing, jfloat accuracy, jfloat speed, jfloat h, jfloat v, jstring provider) {
    sensor(env, "location", pad, lon, lat, alt);
}

JNIEXPORT jint JNICALL CLS(sendAudio)(JNIEnv *env, jclass c, jstring pad, jint codec, jbyteArray data) {
    log_str(env, "audio %s %d", pad, data ? (*env)->GetArrayLength(env, data) : 0, 0, 0);
    return 0;
}

JNIEXPORT jint JNICALL CLS(sendVideo)(JNIEnv *env, jclass c, jstring pad, jint codec, jbyteArray data) {
    log_str(env, "video %s %d", pad, data ? (*env)->GetArrayLength(env, data) : 0, 0, 0);
    return 0;
}

JNIEXPORT void JNICALL CLS(sendTransparentMsg)(JNIEnv *env, jclass c, jstring pad, jint type, jstring data, jstring binder) {
    log_str(env, "transparent %s %d", binder, type, 0, 0);
}

JNIEXPORT void JNICALL CLS(RequestControlGrant)(JNIEnv *env, jclass c, jstring pad, jboolean on) {
    log_str(env, "grant %s %d", pad, on, 0, 0);
}

JNIEXPORT void JNICALL CLS(setBitrate)(JNIEnv *env, jclass c, jstring pad, jint v) {
    log_str(env, "bitrate %s %d", pad, v, 0, 0);
}

JNIEXPORT void JNICALL CLS(setEncodeType)(JNIEnv *env, jclass c, jstring pad, jint v) {
    log_str(env, "encode %s %d", pad, v, 0, 0);
}

JNIEXPORT void JNICALL CLS(setResolutionlevel)(JNIEnv *env, jclass c, jstring pad, jint v) {
    log_str(env, "resolution %s %d", pad, v, 0, 0);
}

JNIEXPORT void JNICALL CLS(showLog)(JNIEnv *env, jclass c, jstring s) {
    log_str(env, "log %s", s, 0, 0, 0);
}

JNIEXPORT void JNICALL CLS(updateLoginData)(JNIEnv *env, jclass c, jint user, jstring session, jstring pad,
        jstring operatorId, jint channel) {
    log_str(env, "login %s user=%d channel=%d", pad, user, channel, 0);
}

JNIEXPORT jint JNICALL CLS(updatePadList)(JNIEnv *env, jclass c, jstring list) {
    return 0;
}

/* No network probe to a device exists here: both report failure (-1). */
JNIEXPORT jint JNICALL CLS(connectControlTest)(JNIEnv *env, jclass c, jstring host, jint port) {
    return -1;
}

JNIEXPORT jint JNICALL CLS(telnet)(JNIEnv *env, jclass c, jstring host, jint port) {
    return -1;
}

JNIEXPORT jstring JNICALL CLS(getErrMsg)(JNIEnv *env, jclass c, jint code) {
    char text[64];
    snprintf(text, sizeof(text), "cloud device error 0x%x", (unsigned) code);
    return (*env)->NewStringUTF(env, text);
}
