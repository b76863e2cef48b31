/*
 * Plain stand-in for the engine library libmood-regulation.so, written for this app.
 * Music part: resource packs, the two music lists, and the natives of mind.music.MusicControl
 * and mind.engine.ResourceInputStream.
 *
 * RESOURCE PACK (*.pk, UTF-8 text): the track index of one pack. initMind loads
 * <data path>mind/mind.pk when it exists; reloadResource(path) loads or reloads any other pack
 * (MusicPlayActivity loads the program's packs from <data path>/mind/). Format:
 *   first non-comment line:  MOODPACK 1
 *   '#' lines and empty lines are skipped
 *   one track a line:        <type>|<sub-type>|<name>|<seconds>
 *     type 0 music, 1 background/environment sound, 2 opening (guide); the sub-type groups the
 *     tracks of a type (MusicPlayActivity plays the first music sub-type it gets, so a program's
 *     music pack should use one sub-type); seconds is the track length.
 *   example:  0|脑波放松音乐|晨曦|300
 *             1|环境音|雨声|600
 *   Music (type 0) belongs to the program set with setMindProgram when its sub-type begins with the
 *   program's name: getMusicOfType0(0) gives the program's music when the packs hold any, else all
 *   music (several programs may share one pack).
 * No audio is stored or decoded; playback is kept by session time (the sample clock of engine.c)
 * while a session plays.
 *
 * MUSIC LISTS: list 0 (main) plays the list given to setMusicList(0, names joined by "\n",
 * play mode) or the track chosen with setMusic(name, 0); list 1 (environment) loops the track
 * chosen with setMusic(name, 1). A name may also be a sub-type (its first track, or all its tracks
 * for setMusicList). Play modes: 0 in order, 1 shuffle, 2 repeat one (setMind(10, mode) too).
 * When the opening setting (setMind(0, 1)) is on, a session starts with the first opening track.
 * Every change of a list's track posts event 10 (1, list, track name); the track setMusicList(0, ...)
 * puts first is posted when a session starts playing it (after the opening, if one plays).
 * MusicFile objects are built with their no-arg constructor (or (String name, String type)) and
 * get their fields name and type (String) and duration (int ms) set when the class has them.
 */
#include "engine.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct { int type, pack, secs; char sub[64], name[128]; } Track;
#define MAXT 1024
static Track tracks[MAXT];
static int ntracks;
static char packs[32][600];
static int npacks;

typedef struct { int idx[256], n, pos, cur, mode, ms, opening; } List;
static List lists[2];
static int music_paused;
static unsigned int seed;

void music_reset(void)
{
    ntracks = npacks = 0;
    memset(lists, 0, sizeof lists);
    lists[0].cur = lists[1].cur = -1;
    lists[1].mode = 2;
    music_paused = 0;
    seed = (unsigned int)time(NULL);
}

static char *trim(char *s)
{
    char *e;
    while (*s == ' ' || *s == '\t') s++;
    e = s + strlen(s);
    while (e > s && (e[-1] == '\n' || e[-1] == '\r' || e[-1] == ' ' || e[-1] == '\t')) *--e = 0;
    return s;
}

/* returns the next content line of f, or NULL */
static char *next_line(FILE *f, char *buf, int n)
{
    while (fgets(buf, n, f)) {
        char *s = buf;
        if (!memcmp(s, "\xEF\xBB\xBF", 3)) s += 3;
        s = trim(s);
        if (*s && *s != '#') return s;
    }
    return NULL;
}

int music_load_pack(const char *path)
{
    char buf[512], *s;
    int pk, i, n = 0;
    FILE *f = fopen(path, "r");
    if (!f) { eng_error(ERR_NOT_FOUND); return ERR_NOT_FOUND; }
    if (!(s = next_line(f, buf, sizeof buf)) || strncmp(s, "MOODPACK", 8)) {
        fclose(f);
        eng_error(ERR_FORMAT);
        return ERR_FORMAT;
    }
    for (pk = 0; pk < npacks && strcmp(packs[pk], path); pk++)
        ;
    if (pk == npacks) {
        if (npacks == 32) { fclose(f); eng_error(ERR_ARGUMENT); return ERR_ARGUMENT; }
        snprintf(packs[npacks++], sizeof packs[0], "%s", path);
    }
    for (i = 0; i < ntracks; i++)
        if (tracks[i].pack == pk) tracks[i].type = -1; /* replaced by this load */
    while ((s = next_line(f, buf, sizeof buf)) && ntracks < MAXT) {
        char *fld[4];
        int k;
        Track *t = &tracks[ntracks];
        for (k = 0, fld[0] = s; k < 3 && (s = strchr(s, '|')); k++) { *s++ = 0; fld[k + 1] = s; }
        if (k < 3 || (fld[0][0] < '0' || fld[0][0] > '2')) continue;
        t->type = fld[0][0] - '0';
        t->pack = pk;
        t->secs = atoi(fld[3]);
        snprintf(t->sub, sizeof t->sub, "%s", trim(fld[1]));
        snprintf(t->name, sizeof t->name, "%s", trim(fld[2]));
        utf8_clean(t->sub);
        utf8_clean(t->name);
        if (!t->name[0]) continue;
        ntracks++;
        n++;
    }
    fclose(f);
    return n;
}

static int find_track(int type, const char *name, int by_sub)
{
    int i;
    for (i = 0; i < ntracks; i++)
        if (tracks[i].type == type && !strcmp(by_sub ? tracks[i].sub : tracks[i].name, name)) return i;
    return -1;
}

static int of_program(int i)
{
    const char *p = eng_program();
    return tracks[i].type == 0 && *p && !strncmp(tracks[i].sub, p, strlen(p));
}

static void select_track(int l, int idx)
{
    if (lists[l].cur == idx) return;
    lists[l].cur = idx;
    lists[l].ms = 0;
    eng_post(10, 1, l, 0, tracks[idx].name);
}

void music_session_start(int guide)
{
    int i;
    music_paused = 0;
    lists[0].ms = lists[1].ms = 0;
    if (lists[0].cur < 0) return;
    for (i = 0; guide && i < ntracks && tracks[i].type != 2; i++)
        ;
    if (guide && i < ntracks) {
        lists[0].opening = 1;
        select_track(0, i);
    } else {
        eng_post(10, 1, 0, 0, tracks[lists[0].cur].name);
    }
}

void music_tick(int ms)
{
    int l;
    if (music_paused) return;
    for (l = 0; l < 2; l++) {
        List *L = &lists[l];
        int len;
        if (L->cur < 0) continue;
        L->ms += ms;
        len = tracks[L->cur].secs * 1000;
        if (len <= 0 || L->ms < len) continue;
        L->ms -= len;
        if (l == 1 || L->n == 0) continue; /* environment sound and single tracks repeat */
        if (L->opening) L->opening = 0;
        else if (L->mode == 0) L->pos = (L->pos + 1) % L->n;
        else if (L->mode == 1 && L->n > 1) L->pos = (L->pos + 1 + rand_r(&seed) % (L->n - 1)) % L->n;
        select_track(0, L->idx[L->pos]);
        L->ms = 0;
    }
}

void music_set_mode(int l, int mode) { lists[l].mode = mode < 0 || mode > 2 ? 0 : mode; }
void music_pause(void) { music_paused = 1; }
void music_resume(void) { music_paused = 0; }
int music_active(void) { return lists[0].cur >= 0 || lists[1].cur >= 0; }

/* ---------------------------------------------------------------- MusicControl natives */

#define MUSIC(name) JNICALL Java_cn_talvizo_psychology_mind_music_MusicControl_##name

JNIEXPORT jobjectArray MUSIC(getMusicOfType0)(JNIEnv *env, jobject thiz, jint type)
{
    Track *copy;
    int n = 0, i, own;
    jclass c;
    jmethodID ctor, ctor2 = NULL;
    jobjectArray arr;
    (void)thiz;
    c = (*env)->FindClass(env, "cn/talvizo/psychology/mind/music/MusicFile");
    if (!c) return NULL;
    ctor = (*env)->GetMethodID(env, c, "<init>", "()V");
    if (!ctor) {
        (*env)->ExceptionClear(env);
        ctor2 = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V");
        if (!ctor2) { (*env)->ExceptionClear(env); return NULL; }
    }
    copy = malloc(sizeof tracks);
    if (!copy) return NULL;
    pthread_mutex_lock(&eng_mx);
    for (i = 0; i < ntracks && !(type == 0 && of_program(i)); i++)
        ;
    own = i < ntracks;
    for (i = 0; i < ntracks; i++)
        if (tracks[i].type == type && (!own || of_program(i))) copy[n++] = tracks[i];
    pthread_mutex_unlock(&eng_mx);
    arr = (*env)->NewObjectArray(env, n, c, NULL);
    for (i = 0; arr && i < n; i++) {
        jstring name = jnew_str(env, copy[i].name), sub = jnew_str(env, copy[i].sub);
        jobject m = ctor ? (*env)->NewObject(env, c, ctor) : (*env)->NewObject(env, c, ctor2, name, sub);
        if (m) {
            jfieldID f;
            jset_str(env, m, "name", copy[i].name);
            jset_str(env, m, "type", copy[i].sub);
            if ((f = (*env)->GetFieldID(env, c, "duration", "I")))
                (*env)->SetIntField(env, m, f, copy[i].secs * 1000);
            else
                (*env)->ExceptionClear(env);
            (*env)->SetObjectArrayElement(env, arr, i, m);
            (*env)->DeleteLocalRef(env, m);
        }
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, sub);
    }
    free(copy);
    return arr;
}

JNIEXPORT jstring MUSIC(getPlayList0)(JNIEnv *env, jobject thiz, jint type)
{
    char *buf = malloc(256 * 130 + 1);
    size_t o = 0;
    int i, l = type == 1 ? 1 : 0;
    jstring r;
    (void)thiz;
    if (!buf) return NULL;
    buf[0] = 0;
    pthread_mutex_lock(&eng_mx);
    if (lists[l].n)
        for (i = 0; i < lists[l].n; i++)
            o += sprintf(buf + o, "%s%s", i ? "\n" : "", tracks[lists[l].idx[i]].name);
    else if (lists[l].cur >= 0)
        sprintf(buf, "%s", tracks[lists[l].cur].name);
    pthread_mutex_unlock(&eng_mx);
    r = jnew_str(env, buf);
    free(buf);
    return r;
}

JNIEXPORT jint MUSIC(setMusic)(JNIEnv *env, jobject thiz, jstring jname, jint type)
{
    char name[128];
    int idx, l = type == 1 ? 1 : 0, i;
    (void)thiz;
    jstr(env, jname, name, sizeof name);
    pthread_mutex_lock(&eng_mx);
    idx = find_track(type, name, 0);
    if (idx < 0) idx = find_track(type, name, 1);
    if (idx < 0) {
        eng_error(ERR_NOT_FOUND);
        pthread_mutex_unlock(&eng_mx);
        return -1;
    }
    if (l == 0) {
        lists[0].opening = 0;
        for (i = 0; i < lists[0].n; i++)
            if (lists[0].idx[i] == idx) lists[0].pos = i;
    }
    select_track(l, idx);
    pthread_mutex_unlock(&eng_mx);
    return 0;
}

/* called as (list, names joined by "\n", play mode) */
JNIEXPORT jint MUSIC(setMusicList)(JNIEnv *env, jobject thiz, jint list, jstring jnames, jint mode)
{
    char *names, *s, *e;
    const char *c;
    int l = list == 1 ? 1 : 0, n = 0, i;
    (void)thiz;
    if (!jnames || !(c = (*env)->GetStringUTFChars(env, jnames, NULL))) { eng_error(ERR_ARGUMENT); return -1; }
    names = strdup(c);
    (*env)->ReleaseStringUTFChars(env, jnames, c);
    if (!names) return -1;
    pthread_mutex_lock(&eng_mx);
    for (s = names; s && *s && n < 256; s = e) {
        int idx;
        if ((e = strchr(s, '\n'))) *e++ = 0;
        s = trim(s);
        if ((idx = find_track(l, s, 0)) >= 0) lists[l].idx[n++] = idx;
        else
            for (i = 0; i < ntracks && n < 256; i++)
                if (tracks[i].type == l && !strcmp(tracks[i].sub, s)) lists[l].idx[n++] = i;
    }
    free(names);
    if (!n) {
        eng_error(ERR_NOT_FOUND);
        pthread_mutex_unlock(&eng_mx);
        return -1;
    }
    lists[l].n = n;
    lists[l].pos = 0;
    lists[l].opening = 0;
    music_set_mode(l, mode);
    if (l == 0) {
        lists[0].cur = lists[0].idx[0]; /* posted when a session starts playing it */
        lists[0].ms = 0;
    } else {
        select_track(l, lists[l].idx[0]);
    }
    pthread_mutex_unlock(&eng_mx);
    return 0;
}

JNIEXPORT jint MUSIC(getMode)(JNIEnv *env, jobject thiz, jint type)
{
    int m;
    (void)env; (void)thiz;
    pthread_mutex_lock(&eng_mx);
    m = lists[type == 1 ? 1 : 0].mode;
    pthread_mutex_unlock(&eng_mx);
    return m;
}

JNIEXPORT jint MUSIC(pauseMusic)(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    pthread_mutex_lock(&eng_mx);
    music_pause();
    pthread_mutex_unlock(&eng_mx);
    return 0;
}

/* ---------------------------------------------------------------- ResourceInputStream natives */
/* plain files under the data path (or absolute); the handle is a slot number + 1 */

#define RIS(name) JNICALL Java_cn_talvizo_psychology_mind_engine_ResourceInputStream_##name
static FILE *rfiles[16];

static FILE *rfile(JNIEnv *env, jobject thiz, int *slot)
{
    jclass c = (*env)->GetObjectClass(env, thiz);
    jfieldID f = (*env)->GetFieldID(env, c, "fileDescriptor", "J");
    jlong h = 0;
    FILE *fp;
    (*env)->DeleteLocalRef(env, c);
    if (f) h = (*env)->GetLongField(env, thiz, f);
    else (*env)->ExceptionClear(env);
    pthread_mutex_lock(&eng_mx);
    fp = h >= 1 && h <= 16 ? rfiles[h - 1] : NULL;
    pthread_mutex_unlock(&eng_mx);
    if (slot) *slot = (int)h - 1;
    return fp;
}

JNIEXPORT jlong RIS(open)(JNIEnv *env, jobject thiz, jstring name)
{
    char rel[512], path[800];
    FILE *fp;
    int i;
    (void)thiz;
    jstr(env, name, rel, sizeof rel);
    pthread_mutex_lock(&eng_mx);
    eng_path(path, sizeof path, rel);
    for (i = 0; i < 16 && rfiles[i]; i++)
        ;
    fp = i < 16 ? fopen(path, "rb") : NULL;
    if (fp) rfiles[i] = fp;
    else eng_error(ERR_NOT_FOUND);
    pthread_mutex_unlock(&eng_mx);
    return fp ? i + 1 : 0;
}

JNIEXPORT void RIS(close0)(JNIEnv *env, jobject thiz)
{
    int slot;
    FILE *fp = rfile(env, thiz, &slot);
    if (!fp) return;
    pthread_mutex_lock(&eng_mx);
    rfiles[slot] = NULL;
    pthread_mutex_unlock(&eng_mx);
    fclose(fp);
}

JNIEXPORT jint RIS(getPosition)(JNIEnv *env, jobject thiz)
{
    FILE *fp = rfile(env, thiz, NULL);
    return fp ? (jint)ftell(fp) : -1;
}

JNIEXPORT jint RIS(read0)(JNIEnv *env, jobject thiz, jbyteArray buf, jint off, jint count)
{
    FILE *fp = rfile(env, thiz, NULL);
    jbyte *tmp;
    size_t n;
    if (!fp || !buf || off < 0 || count < 0 || off + count > (*env)->GetArrayLength(env, buf)) return -1;
    if (!count) return 0;
    if (!(tmp = malloc(count))) return -1;
    n = fread(tmp, 1, count, fp);
    if (n) (*env)->SetByteArrayRegion(env, buf, off, (jsize)n, tmp);
    free(tmp);
    return n ? (jint)n : -1;
}

/* whence as the Java class numbers it: 0 current, 1 start, 2 end */
JNIEXPORT jlong RIS(seek)(JNIEnv *env, jobject thiz, jlong offset, jint whence)
{
    FILE *fp = rfile(env, thiz, NULL);
    int w = whence == 0 ? SEEK_CUR : whence == 1 ? SEEK_SET : SEEK_END;
    if (!fp || fseek(fp, (long)offset, w)) return -1;
    return ftell(fp);
}
