/*
 * Stand-in for the native Steam -> OBB converter (libs1repack.so), which can't be had here: the
 * real work, converting the engine's data, is not rebuilt. It packs with libzip what
 * Schedule1UnityActivity extracts from the Steam folder (GameAssembly.dll beside its _Data
 * folder) into <workDir>/main.obb, reports five phases through the ProgressCallback (scan,
 * assembly, metadata, StreamingAssets file by file, write) and returns the OBB's path, or null
 * when the assembly or the metadata is missing.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <zip.h>

typedef struct {
    JNIEnv *env;
    jobject callback;
    jmethodID on_progress;
    zip_t *zip;
    int count;
    int total;
} convert;

static void report(convert *c, int phase, int current, int total, const char *detail) {
    if (c->callback == NULL) return;
    (*c->env)->CallVoidMethod(c->env, c->callback, c->on_progress, phase, current, total,
                              (*c->env)->NewStringUTF(c->env, detail));
}

static int is_dir(const char *path) {
    struct stat st;
    return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

static int is_nonempty_file(const char *path) {
    struct stat st;
    return stat(path, &st) == 0 && S_ISREG(st.st_mode) && st.st_size > 0;
}

/* Puts the path of the first "*_Data" folder in steam into out; 0 when there is none. */
static int find_data_folder(const char *steam, char *out, size_t size) {
    DIR *dir = opendir(steam);
    if (dir == NULL) return 0;
    struct dirent *e;
    int found = 0;
    while (!found && (e = readdir(dir)) != NULL) {
        size_t n = strlen(e->d_name);
        if (n <= 5 || strcmp(e->d_name + n - 5, "_Data") != 0) continue;
        snprintf(out, size, "%s/%s", steam, e->d_name);
        found = is_dir(out);
    }
    closedir(dir);
    return found;
}

static void add(convert *c, const char *path, const char *name) {
    zip_source_t *src = zip_source_file(c->zip, path, 0, -1);
    if (src != NULL && zip_file_add(c->zip, name, src, ZIP_FL_OVERWRITE | ZIP_FL_ENC_UTF_8) < 0)
        zip_source_free(src);
}

/* Calls fn for each regular file below dir, with its path relative to the walk's start. */
static void walk(convert *c, const char *dir, const char *rel,
                 void (*fn)(convert *, const char *, const char *)) {
    DIR *d = opendir(dir);
    if (d == NULL) return;
    struct dirent *e;
    while ((e = readdir(d)) != NULL) {
        if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0) continue;
        char path[4096], sub[4096];
        snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
        snprintf(sub, sizeof sub, "%s%s%s", rel, rel[0] ? "/" : "", e->d_name);
        struct stat st;
        if (stat(path, &st) != 0) continue;
        if (S_ISDIR(st.st_mode)) walk(c, path, sub, fn);
        else if (S_ISREG(st.st_mode)) fn(c, path, sub);
    }
    closedir(d);
}

static void count_file(convert *c, const char *path, const char *rel) {
    c->total++;
}

static void add_streaming_asset(convert *c, const char *path, const char *rel) {
    char name[4200];
    snprintf(name, sizeof name, "assets/bin/Data/StreamingAssets/%s", rel);
    add(c, path, name);
    report(c, 4, ++c->count, c->total, rel);
}

JNIEXPORT jstring JNICALL Java_com_mivilin_recomp_Schedule1Repacker_nativeConvertSteamDir(
        JNIEnv *env, jclass cls, jstring steam_dir, jstring bundle_dir, jstring work_dir,
        jobject progress) {
    convert c = {env, progress, NULL, NULL, 0, 0};
    if (progress != NULL) {
        c.on_progress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, progress),
                                            "onProgress", "(IIILjava/lang/String;)V");
    }
    const char *steam = (*env)->GetStringUTFChars(env, steam_dir, NULL);
    const char *work = (*env)->GetStringUTFChars(env, work_dir, NULL);
    char data[4096], dll[4096], meta[4200], assets[4200], obb[4096];
    jstring result = NULL;

    report(&c, 1, 0, 1, steam);
    snprintf(dll, sizeof dll, "%s/GameAssembly.dll", steam);
    int found = find_data_folder(steam, data, sizeof data);
    snprintf(meta, sizeof meta, "%s/il2cpp_data/Metadata/global-metadata.dat", found ? data : steam);
    report(&c, 1, 1, 1, found ? data : "no _Data folder");
    if (!found || !is_nonempty_file(dll) || !is_nonempty_file(meta)) goto done;

    snprintf(obb, sizeof obb, "%s/main.obb", work);
    c.zip = zip_open(obb, ZIP_CREATE | ZIP_TRUNCATE, NULL);
    if (c.zip == NULL) goto done;
    report(&c, 2, 1, 1, "GameAssembly.dll");
    add(&c, dll, "schedule1_recomp/GameAssembly.dll");
    report(&c, 3, 1, 1, "global-metadata.dat");
    add(&c, meta, "assets/bin/Data/Managed/Metadata/global-metadata.dat");
    snprintf(assets, sizeof assets, "%s/StreamingAssets", data);
    walk(&c, assets, "", count_file);
    walk(&c, assets, "", add_streaming_asset);
    report(&c, 5, 0, 1, obb);
    if (zip_close(c.zip) == 0) {
        report(&c, 5, 1, 1, obb);
        result = (*env)->NewStringUTF(env, obb);
    } else {
        zip_discard(c.zip);
    }

done:
    (*env)->ReleaseStringUTFChars(env, steam_dir, steam);
    (*env)->ReleaseStringUTFChars(env, work_dir, work);
    return result;
}
