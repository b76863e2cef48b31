/*
 * Plain stand-in for the engine library libmood-regulation.so, written for this app.
 * Declarations shared by engine.c (sensor data, indexes, events, results), music.c (resource
 * packs, music lists, resource streams) and chess.c (gomoku AI). Formats are described at the
 * top of engine.c and music.c.
 */
#ifndef MOOD_ENGINE_H
#define MOOD_ENGINE_H

#include <jni.h>
#include <pthread.h>
#include <stddef.h>

/* one lock for all engine state; the event queue and the ticker wait on it */
extern pthread_mutex_t eng_mx;

/* error codes kept for getLastError */
#define ERR_NONE       0
#define ERR_ARGUMENT  -1
#define ERR_NOT_FOUND -2
#define ERR_FORMAT    -3
#define ERR_NO_SENSOR -4
#define ERR_STATE     -5

/* engine.c (callers hold eng_mx) */
void eng_post(int code, int i0, int i1, int i2, const char *s);
void eng_error(int err);
void eng_path(char *out, size_t n, const char *rel);
int eng_setting(int type);
const char *eng_program(void);

/* engine.c: JNI helpers (no lock needed) */
void jstr(JNIEnv *env, jstring s, char *out, size_t n);
void utf8_clean(char *s);
jstring jnew_str(JNIEnv *env, const char *s);
void jset_int(JNIEnv *env, jobject o, const char *name, int v);
void jset_str(JNIEnv *env, jobject o, const char *name, const char *v);

/* music.c (callers hold eng_mx) */
void music_reset(void);
int music_load_pack(const char *path);
void music_session_start(int guide);
void music_tick(int ms);
void music_set_mode(int list, int mode);
void music_pause(void);
void music_resume(void);
int music_active(void);

#endif
