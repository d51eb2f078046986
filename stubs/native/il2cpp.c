/*
 * Stand-in for the native runtime (libil2cpp.so), which can't be had here: no game code runs.
 * It holds every native method of com.mivilin.recomp.Schedule1Bridge, keeps what it is given,
 * logs each call with its arguments through android.util.Log (tag "il2cpp") and answers from
 * what it was given.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

#define FN(name) JNICALL Java_com_mivilin_recomp_Schedule1Bridge_##name

static char vk_mode[64], vk_dir[1024], vk_lib[256], vk_name[256], vk_tmp[1024];
static char dll_path[1024], data_path[1024];
static char mp_name[256], mp_master[256], mp_direct[256];
static int mp_mode, mp_master_port, mp_direct_port, mp_running;
static long long mp_lobby;

static void log_i(JNIEnv *env, const char *fmt, ...) {
    char msg[4096];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) return;
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "il2cpp"),
                                (*env)->NewStringUTF(env, msg));
}

static void keep(JNIEnv *env, jstring s, char *dst, size_t size) {
    dst[0] = '\0';
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(dst, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static const char *mode_name(int mode) {
    return mode == 0 ? "offline" : mode == 1 ? "lan" : mode == 2 ? "relay" : "unknown";
}

/* Appends path to missing when it is not a non-empty file. */
static void need_file(const char *path, char *missing, size_t size) {
    struct stat st;
    if (stat(path, &st) == 0 && S_ISREG(st.st_mode) && st.st_size > 0) return;
    size_t len = strlen(missing);
    snprintf(missing + len, size - len, "%s%s", len ? ", " : "", path);
}

JNIEXPORT void FN(nativeConfigure)(JNIEnv *env, jclass cls, jstring dll, jstring data) {
    keep(env, dll, dll_path, sizeof dll_path);
    keep(env, data, data_path, sizeof data_path);
    log_i(env, "nativeConfigure dll=%s data=%s", dll_path, data_path);
}

JNIEXPORT void FN(nativeConfigureVulkanDriver)(JNIEnv *env, jclass cls, jstring mode, jstring dir,
                                               jstring lib, jstring name, jstring tmp) {
    keep(env, mode, vk_mode, sizeof vk_mode);
    keep(env, dir, vk_dir, sizeof vk_dir);
    keep(env, lib, vk_lib, sizeof vk_lib);
    keep(env, name, vk_name, sizeof vk_name);
    keep(env, tmp, vk_tmp, sizeof vk_tmp);
    log_i(env, "nativeConfigureVulkanDriver mode=%s dir=%s lib=%s name=%s tmp=%s",
          vk_mode, vk_dir, vk_lib, vk_name, vk_tmp);
}

JNIEXPORT jstring FN(nativeGetVulkanDriverSummary)(JNIEnv *env, jclass cls) {
    char s[2048];
    if (vk_lib[0])
        snprintf(s, sizeof s, "Vulkan driver: %s, file %s/%s (%s)", vk_mode, vk_dir, vk_lib, vk_name);
    else
        snprintf(s, sizeof s, "Vulkan driver: %s, no driver file", vk_mode);
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jboolean FN(nativeIsLazyJit)(JNIEnv *env, jclass cls) {
    log_i(env, "nativeIsLazyJit");
    return JNI_FALSE;
}

JNIEXPORT jstring FN(nativeGetBuildInfo)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "Native runtime stand-in (libil2cpp): no game code built in");
}

JNIEXPORT jstring FN(nativeRunBootSelfTest)(JNIEnv *env, jclass cls, jstring data, jstring dll) {
    char data_s[1024], dll_s[1024], meta[1200], missing[4096] = "", out[4200];
    keep(env, data, data_s, sizeof data_s);
    keep(env, dll, dll_s, sizeof dll_s);
    log_i(env, "nativeRunBootSelfTest data=%s dll=%s", data_s, dll_s);
    snprintf(meta, sizeof meta, "%s/il2cpp_data/Metadata/global-metadata.dat", data_s);
    need_file(dll_s, missing, sizeof missing);
    need_file(meta, missing, sizeof missing);
    if (missing[0])
        snprintf(out, sizeof out, "Boot self-test failed: missing %s", missing);
    else
        snprintf(out, sizeof out, "Boot self-test passed: assembly and metadata present");
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT void FN(nativeFlushJitCache)(JNIEnv *env, jclass cls) {
    log_i(env, "nativeFlushJitCache");
}

JNIEXPORT void FN(nativeConfigureMultiplayer)(JNIEnv *env, jclass cls, jint mode, jstring name,
                                              jstring master, jint master_port, jstring direct,
                                              jint direct_port, jlong lobby) {
    mp_mode = mode;
    keep(env, name, mp_name, sizeof mp_name);
    keep(env, master, mp_master, sizeof mp_master);
    keep(env, direct, mp_direct, sizeof mp_direct);
    mp_master_port = master_port;
    mp_direct_port = direct_port;
    mp_lobby = lobby;
    mp_running = 1;
    log_i(env, "nativeConfigureMultiplayer mode=%d name=%s relay=%s:%d join=%s:%d lobby=%lld",
          mode, mp_name, mp_master, master_port, mp_direct, direct_port, mp_lobby);
}

JNIEXPORT jstring FN(nativeGetMultiplayerStatus)(JNIEnv *env, jclass cls) {
    char s[1024];
    const char *host = mp_direct[0] ? mp_direct : mp_master;
    int port = mp_direct[0] ? mp_direct_port : mp_master_port;
    snprintf(s, sizeof s, "Multiplayer %s: mode %s, player %s, host %s:%d",
             mp_running ? "running" : "stopped", mode_name(mp_mode), mp_name,
             host[0] ? host : "none", port);
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT void FN(nativeShutdownMultiplayer)(JNIEnv *env, jclass cls) {
    mp_running = 0;
    log_i(env, "nativeShutdownMultiplayer");
}

JNIEXPORT jstring FN(nativeGetGpuSummary)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "no GPU (native runtime stand-in)");
}

JNIEXPORT void FN(nativeUpdateGamepad)(JNIEnv *env, jclass cls, jint buttons, jint lt, jint rt,
                                       jint lx, jint ly, jint rx, jint ry) {
    log_i(env, "nativeUpdateGamepad buttons=0x%x lt=%d rt=%d lx=%d ly=%d rx=%d ry=%d",
          buttons, lt, rt, lx, ly, rx, ry);
}
