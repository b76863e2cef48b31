/*
 * Plain stand-in for the engine library libmood-regulation.so, written for this app.
 * It implements the natives of mind.engine.Engine, mind.io.PsychologyDevice and
 * mind.engine.DeviceUtils. Everything it reports is derived from the bytes the sensor sends.
 *
 * SENSOR -> PHONE (TX notifications, handed in by PsychologyDevice.dataReceived(byte[])).
 * Every packet starts with a type byte; a notification holds one packet (20 bytes or more).
 *   0xA1 pulse:       [1] sequence number (+1 per packet, wraps after 255; a gap means lost
 *                     packets), [2..] pulse (PPG) samples, unsigned 16-bit big-endian, so a
 *                     20-byte packet carries 9 samples. Samples come at the sample rate of the
 *                     device-info block (100 Hz when not given). A beat is a maximum of the
 *                     curve (more blood = larger value); its swing should be at least 50 counts.
 *   0xB1 device info: [1] part number p, [2..] bytes of a 54-byte info block from offset p*18
 *                     (three 20-byte parts 0,1,2, or one longer packet). Block layout:
 *                       0..31  device id (32 bytes; [30] software version, [31] hardware version)
 *                      32..47  serial number, ASCII, NUL padded
 *                      48..51  firmware version a.b.c.d (getVersion returns a<<24|b<<16|c<<8|d)
 *                      52..53  sample rate in Hz, big-endian (0 = 100)
 *                     Send it before the first battery packet (the main screen binds the serial
 *                     number when the first battery level arrives).
 *   0xB2 battery:     [1] level 0..100, [2] (optional) ambient light 0..255.
 * PHONE -> SENSOR (RX writes through PsychologyDevice.write, one byte each):
 *   0xC1 on connect: send the device-info parts, then a battery packet.
 *   0xC2 when a session starts or the sensor reconnects during one: stream pulse packets.
 *   0xC3 when stop0 ends a session: stream no more. Pulse packets are accepted at any time.
 *   0xC5 firmware block (firmwareUpgrade): [1] block number, [2..] up to 18 bytes of the image.
 *
 * PROCESSING: baseline removal and smoothing, peaks above half the recent amplitude with a
 * refractory time, RR intervals 300..2000 ms kept when within 30% of the recent median. From the
 * last 64 beats: heart rate, SDNN, RMSSD, NN50/NN100, LF/HF power (RR resampled at 4 Hz).
 *   relax  = RMSSD on a log scale between rmssd_low and rmssd_high (0..100)
 *   active = SDNN on a log scale between sdnn_low and sdnn_high (autonomic activity)
 *   balance = LF/(LF+HF)*100; hr part = heart rate between 60 and 65% of (220 - age)
 *   PSI = 0.6 hr part + 0.4 (100 - active); MSI = 0.5 balance + 0.5 (100 - relax)
 *   stress = (PSI + MSI) / 2; resistance = 0.6 active + 0.4 relax
 *   validity = kept share of the last 20 intervals; stability = (100 - 2.5 * SD of the relax
 *   values of the last 30 s) * validity / 100; energy = stability * energy_scale / 100;
 *   psychology score = (relax + energy) * 100 / (100 + energy_scale)
 * getIndex(1 stable, 2 pressure, 3 relax, 4 heart rate) returns value*100.
 *
 * SENSOR FILE (loadSensorFile, path relative to the data path given to initMind): text lines
 * key=value, '#' comments. Keys: energy_scale (150), rmssd_low (12), rmssd_high (70), sdnn_low
 * (15), sdnn_high (100), min_amplitude (20). Missing keys keep these defaults.
 * SENSOR DATABASE (saveSensorDatabase, setMind 1000): <data path>/sensor.db, lines
 * "serial=<serial>" and "table<i>=<function>|r0,..,r3|t0,..,t15"; initMind reads the tables back.
 *
 * EVENTS (getNativeEvent returns the code and fills SensorEvent intParam0..2, strParam0):
 *   0 engine state (duration ms, elapsed ms, state: 2 playing, 3 paused, 4 stopped, 0 ended
 *     because the length set with setMind(2, ms) was reached), every second of session time
 *   1 psychology state (relax, energy, psychology score)       each second of pulse data
 *   2 error (-1002 waiting for a good signal, -1000 signal good, -1001 signal bad, -19 sensor lost)
 *   3 chart (beat time ms, beat heart rate bpm, 1 = HRV)        each kept beat
 *   5 ambient light (level)          6 HRV data (seconds), getHrvData fills, every 5 s
 *   7 heart rate (seconds, bpm*100)  8 stress (seconds, *100)  9 relax (seconds, *100)
 *  10 music switched (1, list 0 main / 1 environment, track name)
 * 11 training result (finish flag), getTrainingResult fills   12 battery (level)
 *  13 binaural wave (seconds), every 5 s of a music session    14 HRV validation (validity*100,
 *     abnormal 0/1, beats in the window)
 * Events 1, 3, 6..9, 14 are sent while a session plays; -1000/-1001 only on a change during one.
 * getNativeEvent blocks until an event or unlockNativeEventThread (then it returns -1). Events
 * come in order; when the queue (32768) is full the oldest event other than 2, 10, 11, 12 is dropped.
 *
 * SESSION CLOCK: session time is the sample clock, not the wall clock: while a session plays (not
 * paused or stopped) each pulse sample, lost ones included, advances it by 1/sample rate. It
 * drives events 0, 1, 6..9, 13, the set length, the result series and the music track timing;
 * without pulse data it stands still. Only the signal loss check (no data for 3 s) uses the wall clock.
 *
 * TRAINING RESULT (stop0 or the end of the set length): times in seconds (the end is the start plus
 * the session time), values *100. score is
 * the final score given to setTrainingScore, else the mean of the scores given during play *100,
 * else the mean psychology score *100. getTrainingResult returns false when fewer than 10 beats
 * were kept. sensorData has 9 texts of lines "<ms since start, hex>|<value>":
 *   0 heart rate bpm (5 s)  1 RR ms (each beat)  2 stress  3 relax (5 s)
 *   4 "<ms>|hr|sdnn|rmssd|nn50|lf|hf|tp" (30 s)  5 progress score 0..100 (5 s)
 *   6 validity *100 (5 s)  7 stability (5 s)  8 signal events "<ms>|<error code>"
 */
#include "engine.h"

#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>


pthread_mutex_t eng_mx = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t ev_cv = PTHREAD_COND_INITIALIZER;
static pthread_cond_t tick_cv = PTHREAD_COND_INITIALIZER;

/* ---------------------------------------------------------------- small helpers */

static double clampd(double v, double lo, double hi) { return v < lo ? lo : (v > hi ? hi : v); }

static double mono_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

typedef struct { char *p; size_t n, cap; } SB;

static void sb_printf(SB *b, const char *fmt, ...)
{
    va_list ap;
    int need;
    va_start(ap, fmt);
    need = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    if (need < 0) return;
    if (b->n + need + 1 > b->cap) {
        size_t cap = (b->cap ? b->cap * 2 : 256) + need;
        char *p = realloc(b->p, cap);
        if (!p) return;
        b->p = p;
        b->cap = cap;
    }
    va_start(ap, fmt);
    vsnprintf(b->p + b->n, b->cap - b->n, fmt, ap);
    va_end(ap);
    b->n += need;
}

static char *sb_take(SB *b) { return b->p ? b->p : strdup(""); }

static void json_str(SB *b, const char *s)
{
    sb_printf(b, "\"");
    for (; *s; s++) {
        if (*s == '"' || *s == '\\') sb_printf(b, "\\%c", *s);
        else if ((unsigned char)*s < 0x20) sb_printf(b, "\\u%04x", *s);
        else sb_printf(b, "%c", *s);
    }
    sb_printf(b, "\"");
}

void jstr(JNIEnv *env, jstring s, char *out, size_t n)
{
    const char *c;
    out[0] = 0;
    if (!s) return;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) return;
    snprintf(out, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* keeps 1..3 byte UTF-8 sequences (what NewStringUTF takes), anything else becomes '?' */
void utf8_clean(char *s)
{
    const unsigned char *p = (const unsigned char *)s;
    char *buf = s;
    size_t o = 0;
    while (*p) {
        int len = *p < 0x80 ? 1 : (*p >> 5) == 6 ? 2 : (*p >> 4) == 14 ? 3 : 0, k, ok = len > 0;
        for (k = 1; k < len && ok; k++)
            if ((p[k] & 0xC0) != 0x80) ok = 0;
        if (!ok) {
            buf[o++] = '?';
            p++;
            while ((*p & 0xC0) == 0x80) p++;
            continue;
        }
        memmove(buf + o, p, len);
        o += len;
        p += len;
    }
    buf[o] = 0;
}

jstring jnew_str(JNIEnv *env, const char *s)
{
    char *buf = strdup(s ? s : "");
    jstring r;
    if (!buf) return NULL;
    utf8_clean(buf);
    r = (*env)->NewStringUTF(env, buf);
    free(buf);
    return r;
}

static jfieldID fid(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    jclass c = (*env)->GetObjectClass(env, o);
    jfieldID f = (*env)->GetFieldID(env, c, name, sig);
    if (!f) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, c);
    return f;
}

void jset_int(JNIEnv *env, jobject o, const char *name, int v)
{
    jfieldID f = fid(env, o, name, "I");
    if (f) (*env)->SetIntField(env, o, f, v);
}

static void jset_long(JNIEnv *env, jobject o, const char *name, jlong v)
{
    jfieldID f = fid(env, o, name, "J");
    if (f) (*env)->SetLongField(env, o, f, v);
}

static void jset_float(JNIEnv *env, jobject o, const char *name, float v)
{
    jfieldID f = fid(env, o, name, "F");
    if (f) (*env)->SetFloatField(env, o, f, v);
}

void jset_str(JNIEnv *env, jobject o, const char *name, const char *v)
{
    jfieldID f = fid(env, o, name, "Ljava/lang/String;");
    jstring s;
    if (!f) return;
    s = jnew_str(env, v);
    (*env)->SetObjectField(env, o, f, s);
    (*env)->DeleteLocalRef(env, s);
}

static void jset_ints(JNIEnv *env, jobject o, const char *name, const int *v, int n)
{
    jfieldID f = fid(env, o, name, "[I");
    jintArray a;
    if (!f) return;
    a = (*env)->GetObjectField(env, o, f);
    if (!a || (*env)->GetArrayLength(env, a) < n) {
        if (a) (*env)->DeleteLocalRef(env, a);
        a = (*env)->NewIntArray(env, n);
        (*env)->SetObjectField(env, o, f, a);
    }
    (*env)->SetIntArrayRegion(env, a, 0, n, (const jint *)v);
    (*env)->DeleteLocalRef(env, a);
}

static int jget_ints(JNIEnv *env, jobject o, const char *name, int *v, int n)
{
    jfieldID f = fid(env, o, name, "[I");
    jintArray a;
    int len;
    if (!f || !(a = (*env)->GetObjectField(env, o, f))) return 0;
    len = (*env)->GetArrayLength(env, a);
    if (len > n) len = n;
    (*env)->GetIntArrayRegion(env, a, 0, len, (jint *)v);
    (*env)->DeleteLocalRef(env, a);
    return len;
}

/* ---------------------------------------------------------------- engine state */

typedef struct { int code, i0, i1, i2, has_s; char s[160]; } Event;
#define EVQ 32768
static Event evq[EVQ];
static int ev_head, ev_count, ev_unlocked;

typedef struct { double energy_scale, rmssd_low, rmssd_high, sdnn_low, sdnn_high, min_amp; } Cfg;
static const Cfg cfg_default = {150, 12, 70, 15, 100, 20};
static Cfg cfg;

static char sys_path[512], user_id[128], program[128], report_type[64], game_list[192];
static int user_age = 30, user_male, last_error;
static jlong handle_seq;
static int settings[1001];

/* sensor */
static int connected, battery = -1, light = -1;
static jobject dev_ref;
static unsigned char info[54];
static uint64_t info_mask;
static int info_ok, fs = 100, last_seq = -1;
static double last_data_mono;

/* detector */
typedef struct { double t; float rr; unsigned char contig; } Beat;
#define WIN 64
static double base, lp, env, p1, p2, last_pk = -1, last_acc = -1e9;
static long stream_n, warm;
static int sec_acc, prev_ok, rej_run;
static Beat win[WIN];
static int win_n, win_pos;
static unsigned char hist[20];
static int hist_n, hist_pos;
static double relax_hist[30];
static int rh_n, rh_pos;
static int sig = -1, bad_secs;

typedef struct {
    int n, nn50, nn100, hist[5], abnormal;
    double hr, mean_rr, sdnn, rmssd, rrmax, rrmin, rrsum;
    double tp, vlf, lf, hf, vhf, span_s;
    double relax, stress, psi, msi, balance, active, resistance;
} Metrics;
static Metrics cur;
static int cur_ready;
static double cur_hr, cur_valid, cur_stab, cur_energy, cur_psy;

/* session */
enum { S_IDLE, S_RUN, S_PAUSE, S_ENDED };
typedef struct { int t, hr, stress, relax, stab, valid, score, sdnn, rmssd, nn50, lf, hf, tp; } Sec;
static int sess = S_IDLE;
static double elapsed, next_bw;
static int ticked;
static time_t start_time;
static Beat *sbeats;
static int sb_n, sb_cap, s_acc, s_rej;
static Sec *ssec;
static int ss_n, ss_cap;
static int errs[256][2], err_n;
static int train_score = -1, final_score = -1;
static void sess_tick(void);

static struct {
    int ok, flag, score, stability, stress, relax, hr, resistance, psi, msi, balance, active, valid;
    long start, end;
    char *sensor[9], *report, program[128], report_type[64], user[128], serial[20];
} res;

static pthread_t ticker_th;
static int ticker_run;

void eng_error(int err) { last_error = err; }
int eng_setting(int type) { return type >= 0 && type <= 1000 ? settings[type] : 0; }
const char *eng_program(void) { return program; }

void eng_path(char *out, size_t n, const char *rel)
{
    size_t l = strlen(sys_path);
    if (rel[0] == '/' || !l) snprintf(out, n, "%s", rel);
    else snprintf(out, n, "%s%s%s", sys_path, sys_path[l - 1] == '/' ? "" : "/", rel);
}

void eng_post(int code, int i0, int i1, int i2, const char *s)
{
    Event *e;
    if (ev_count == EVQ) { /* drops the oldest routine event, shifting the older kept ones up */
        int k = 0, j, c;
        while (k < EVQ - 1 && ((c = evq[(ev_head + k) % EVQ].code) == 2 || (c >= 10 && c <= 12))) k++;
        for (j = k; j > 0; j--) evq[(ev_head + j) % EVQ] = evq[(ev_head + j - 1) % EVQ];
        ev_head = (ev_head + 1) % EVQ;
        ev_count--;
    }
    e = &evq[(ev_head + ev_count++) % EVQ];
    e->code = code; e->i0 = i0; e->i1 = i1; e->i2 = i2; e->has_s = s != NULL;
    snprintf(e->s, sizeof e->s, "%s", s ? s : "");
    pthread_cond_broadcast(&ev_cv);
}

static void post_signal(int code)
{
    eng_post(2, code, 0, 0, NULL);
    if (err_n < 256) { errs[err_n][0] = (int)elapsed; errs[err_n++][1] = code; }
}

/* ---------------------------------------------------------------- analysis */

static double map_log(double v, double lo, double hi)
{
    if (v <= 0 || lo <= 0 || hi <= lo) return 0;
    return clampd(100 * (log(v) - log(lo)) / (log(hi) - log(lo)), 0, 100);
}

static void spectrum(const Beat *b, int n, Metrics *m)
{
    int s = 0, N, k, j, i;
    double t0, *x, mean = 0;
    while (s < n - 1 && b[n - 1].t - b[s].t > 300000) s++;
    t0 = b[s].t;
    N = (int)((b[n - 1].t - t0) / 250.0);
    if (n - s < 16 || N < 32) return;
    if (N > 1200) N = 1200;
    if (!(x = malloc(N * sizeof *x))) return;
    for (k = 0, j = s; k < N; k++) {
        double t = t0 + 250.0 * k, f;
        while (j < n - 2 && b[j + 1].t < t) j++;
        f = b[j + 1].t > b[j].t ? (t - b[j].t) / (b[j + 1].t - b[j].t) : 0;
        x[k] = b[j].rr + clampd(f, 0, 1) * (b[j + 1].rr - b[j].rr);
        mean += x[k];
    }
    mean /= N;
    for (k = 0; k < N; k++) x[k] -= mean;
    for (k = 1; k < N / 2; k++) {
        double f = k * 4.0 / N, re = 0, im = 0, p;
        if (f > 1.0) break;
        for (i = 0; i < N; i++) {
            re += x[i] * cos(2 * M_PI * k * i / N);
            im -= x[i] * sin(2 * M_PI * k * i / N);
        }
        p = 2 * (re * re + im * im) / ((double)N * N);
        if (f < 0.04) m->vlf += p;
        else if (f < 0.15) m->lf += p;
        else if (f < 0.4) m->hf += p;
        else m->vhf += p;
    }
    m->tp = m->vlf + m->lf + m->hf;
    m->span_s = N / 4.0;
    free(x);
}

static void analyze(const Beat *b, int n, Metrics *m)
{
    int i, cnt = 0;
    double sq = 0, hr_high, hrpart;
    memset(m, 0, sizeof *m);
    m->n = n;
    if (n < 1) return;
    m->rrmin = 1e9;
    for (i = 0; i < n; i++) {
        double rr = b[i].rr;
        m->rrsum += rr;
        if (rr > m->rrmax) m->rrmax = rr;
        if (rr < m->rrmin) m->rrmin = rr;
        m->hist[rr < 600 ? 0 : rr < 750 ? 1 : rr < 900 ? 2 : rr < 1050 ? 3 : 4]++;
        if (i && b[i].contig) {
            double d = rr - b[i - 1].rr;
            sq += d * d;
            cnt++;
            if (fabs(d) > 50) m->nn50++;
            if (fabs(d) > 100) m->nn100++;
        }
    }
    m->mean_rr = m->rrsum / n;
    m->hr = 60000.0 / m->mean_rr;
    for (i = 0; i < n; i++) m->sdnn += (b[i].rr - m->mean_rr) * (b[i].rr - m->mean_rr);
    m->sdnn = sqrt(m->sdnn / n);
    m->rmssd = cnt ? sqrt(sq / cnt) : 0;
    spectrum(b, n, m);
    m->relax = map_log(m->rmssd, cfg.rmssd_low, cfg.rmssd_high);
    m->active = map_log(m->sdnn, cfg.sdnn_low, cfg.sdnn_high);
    m->balance = m->lf + m->hf > 0 ? 100 * m->lf / (m->lf + m->hf) : 50;
    hr_high = 0.65 * (220 - (user_age > 0 && user_age < 110 ? user_age : 30));
    hrpart = clampd(100 * (m->hr - 60) / (hr_high > 70 ? hr_high - 60 : 10), 0, 100);
    m->psi = clampd(0.6 * hrpart + 0.4 * (100 - m->active), 0, 100);
    m->msi = clampd(0.5 * m->balance + 0.5 * (100 - m->relax), 0, 100);
    m->stress = (m->psi + m->msi) / 2;
    m->resistance = clampd(0.6 * m->active + 0.4 * m->relax, 0, 100);
    m->abnormal = m->hr < 40 || m->hr > 150 || m->rmssd > 200;
}

static double sd_of(const double *v, int n)
{
    double mean = 0, s = 0;
    int i;
    if (n < 3) return 0;
    for (i = 0; i < n; i++) mean += v[i];
    mean /= n;
    for (i = 0; i < n; i++) s += (v[i] - mean) * (v[i] - mean);
    return sqrt(s / n);
}

static int window_beats(Beat *out)
{
    int i;
    for (i = 0; i < win_n; i++) out[i] = win[(win_pos - win_n + i + WIN) % WIN];
    return win_n;
}

static double window_median(int last)
{
    Beat b[WIN];
    float v[WIN], t;
    int n = window_beats(b), s = n > last ? n - last : 0, m = 0, i, j;
    for (i = s; i < n; i++) v[m++] = b[i].rr;
    for (i = 1; i < m; i++)
        for (j = i; j > 0 && v[j - 1] > v[j]; j--) { t = v[j]; v[j] = v[j - 1]; v[j - 1] = t; }
    return m ? v[m / 2] : 0;
}

/* ---------------------------------------------------------------- sensor data path */

static void detector_reset(void)
{
    warm = 0; env = 0; lp = p1 = p2 = 0; last_pk = -1; prev_ok = 0; rej_run = 0;
    win_n = 0; hist_n = 0; rh_n = 0; cur_ready = 0; sec_acc = 0; last_seq = -1;
}

static void push_session_beat(double t, float rr, int contig)
{
    if (sb_n == sb_cap) {
        Beat *p = realloc(sbeats, (sb_cap ? sb_cap * 2 : 1024) * sizeof *p);
        if (!p) return;
        sbeats = p;
        sb_cap = sb_cap ? sb_cap * 2 : 1024;
    }
    sbeats[sb_n].t = t; sbeats[sb_n].rr = rr; sbeats[sb_n++].contig = (unsigned char)contig;
}

static void on_peak(double t)
{
    double rr, med;
    int ok;
    if (last_pk < 0) return;
    rr = t - last_pk;
    med = window_median(8);
    ok = rr >= 300 && rr <= 2000 && !(win_n >= 4 && fabs(rr - med) > 0.3 * med);
    hist[hist_pos] = (unsigned char)ok;
    hist_pos = (hist_pos + 1) % 20;
    if (hist_n < 20) hist_n++;
    if (sess == S_RUN) { if (ok) s_acc++; else s_rej++; }
    if (!ok) {
        prev_ok = 0;
        if (++rej_run >= 5) { win_n = 0; rej_run = 0; }
        return;
    }
    rej_run = 0;
    win[win_pos].t = t; win[win_pos].rr = (float)rr; win[win_pos].contig = (unsigned char)prev_ok;
    win_pos = (win_pos + 1) % WIN;
    if (win_n < WIN) win_n++;
    if (sess == S_RUN) {
        push_session_beat(elapsed, (float)rr, prev_ok);
        eng_post(3, (int)elapsed, (int)(60000 / rr + 0.5), 1, NULL);
    }
    prev_ok = 1;
    last_acc = t;
}

static void on_second(void)
{
    Beat b[WIN];
    int i, good, acc = 0, sec;
    for (i = 0; i < hist_n; i++) acc += hist[i];
    cur_valid = hist_n ? 100.0 * acc / hist_n : 0;
    cur_ready = win_n >= 3;
    if (cur_ready) {
        int n = window_beats(b);
        analyze(b, n, &cur);
        cur_hr = 0;
        for (i = n > 8 ? n - 8 : 0; i < n; i++) cur_hr += b[i].rr;
        cur_hr = 60000.0 * (n > 8 ? 8 : n) / cur_hr;
        relax_hist[rh_pos] = cur.relax;
        rh_pos = (rh_pos + 1) % 30;
        if (rh_n < 30) rh_n++;
        cur_stab = (100 - clampd(2.5 * sd_of(relax_hist, rh_n), 0, 100)) * cur_valid / 100;
        cur_energy = cur_stab * cfg.energy_scale / 100;
        cur_psy = clampd((cur.relax + cur_energy) * 100 / (100 + cfg.energy_scale), 0, 100);
    }
    good = cur_ready && stream_n * 1000.0 / fs - last_acc <= 3000 && cur_valid >= 50;
    bad_secs = good ? 0 : bad_secs + 1;
    if (good && sig != 1) {
        sig = 1;
        if (sess == S_RUN) post_signal(-1000);
    } else if (!good && (sig == 1 || (sig == -1 && bad_secs >= 10))) {
        sig = 0;
        if (sess == S_RUN) post_signal(-1001);
    }
    if (sess != S_RUN || !cur_ready) return;
    sec = (int)(elapsed / 1000);
    if (ss_n == ss_cap) {
        Sec *p = realloc(ssec, (ss_cap ? ss_cap * 2 : 256) * sizeof *p);
        if (!p) return;
        ssec = p;
        ss_cap = ss_cap ? ss_cap * 2 : 256;
    }
    {
        Sec *s = &ssec[ss_n++];
        s->t = (int)elapsed; s->hr = (int)(cur_hr + 0.5); s->stress = (int)(cur.stress + 0.5);
        s->relax = (int)(cur.relax + 0.5); s->stab = (int)(cur_stab + 0.5);
        s->valid = (int)(cur_valid * 100); s->score = train_score >= 0 ? train_score : (int)(cur_psy + 0.5);
        s->sdnn = (int)cur.sdnn; s->rmssd = (int)cur.rmssd; s->nn50 = cur.nn50;
        s->lf = (int)cur.lf; s->hf = (int)cur.hf; s->tp = (int)cur.tp;
    }
    eng_post(7, sec, (int)(cur_hr * 100), 0, NULL);
    eng_post(8, sec, (int)(cur.stress * 100), 0, NULL);
    eng_post(9, sec, (int)(cur.relax * 100), 0, NULL);
    eng_post(1, (int)(cur.relax + 0.5), (int)(cur_energy + 0.5), (int)(cur_psy + 0.5), NULL);
    eng_post(14, (int)(cur_valid * 100), cur.abnormal, cur.n, NULL);
    if (ss_n % 5 == 0) eng_post(6, sec, 0, 0, NULL);
}

static void process_sample(int x)
{
    double v = x;
    if (!warm++) base = v;
    base += (v - base) / (0.8 * fs);
    lp += (v - base - lp) * 0.35;
    env *= pow(0.5, 1.0 / (2.0 * fs));
    if (fabs(lp) > env) env = fabs(lp);
    stream_n++;
    if (sess == S_RUN) elapsed += 1000.0 / fs;
    if (warm > fs && p1 > p2 && p1 >= lp && p1 > 0.5 * env && env > cfg.min_amp) {
        double den = p2 - 2 * p1 + lp, off = den != 0 ? 0.5 * (p2 - lp) / den : 0;
        double t = ((stream_n - 2) + clampd(off, -1, 1)) * 1000.0 / fs, med = window_median(8);
        double refr = med > 0 && 0.5 * med > 250 ? 0.5 * med : 250;
        if (last_pk < 0 || t - last_pk >= refr) {
            on_peak(t);
            last_pk = t;
        }
    }
    p2 = p1;
    p1 = lp;
    if (++sec_acc >= fs) { sec_acc = 0; on_second(); }
    sess_tick();
}

static int parse_packet(const unsigned char *d, int n)
{
    int i;
    if (n < 2) { eng_error(ERR_FORMAT); return -1; }
    last_data_mono = mono_ms();
    switch (d[0]) {
    case 0xA1: {
        int cnt = (n - 2) / 2;
        if (last_seq >= 0) {
            int lost = (d[1] - last_seq - 1) & 0xFF;
            if (lost && lost < 64) {
                stream_n += (long)lost * cnt;
                if (sess == S_RUN) elapsed += lost * cnt * 1000.0 / fs;
                last_pk = -1;
                prev_ok = 0;
            }
        }
        last_seq = d[1];
        for (i = 0; i < cnt; i++) process_sample(d[2 + 2 * i] << 8 | d[3 + 2 * i]);
        return cnt;
    }
    case 0xB1: {
        int off = d[1] * 18;
        for (i = 2; i < n && off < 54; i++, off++) { info[off] = d[i]; info_mask |= 1ULL << off; }
        if (info_mask == (1ULL << 54) - 1 && !info_ok) {
            int rate = info[52] << 8 | info[53];
            info_ok = 1;
            rate = rate ? rate : 100;
            rate = rate < 25 ? 25 : rate > 1000 ? 1000 : rate;
            if (rate != fs) { fs = rate; detector_reset(); }
        }
        return 0;
    }
    case 0xB2:
        battery = d[1] > 100 ? 100 : d[1];
        eng_post(12, battery, 0, 0, NULL);
        if (n > 2) { light = d[2]; eng_post(5, light, 0, 0, NULL); }
        return 0;
    }
    eng_error(ERR_FORMAT);
    return -1;
}

static void send_bytes(JNIEnv *env, const unsigned char *b, int n)
{
    jobject dev;
    jclass c;
    jmethodID m;
    pthread_mutex_lock(&eng_mx);
    dev = dev_ref ? (*env)->NewLocalRef(env, dev_ref) : NULL;
    pthread_mutex_unlock(&eng_mx);
    if (!dev) return;
    c = (*env)->GetObjectClass(env, dev);
    m = (*env)->GetMethodID(env, c, "write", "([B)I");
    if (m) {
        jbyteArray a = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)b);
        (*env)->CallIntMethod(env, dev, m, a);
        (*env)->DeleteLocalRef(env, a);
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteLocalRef(env, dev);
}

static void send_cmd(JNIEnv *env, int cmd)
{
    unsigned char b = (unsigned char)cmd;
    send_bytes(env, &b, 1);
}

/* ---------------------------------------------------------------- session and result */

static void free_session(void)
{
    free(sbeats); sbeats = NULL; sb_n = sb_cap = 0;
    free(ssec); ssec = NULL; ss_n = ss_cap = 0;
    s_acc = s_rej = err_n = 0;
}

static const char *L4[] = {"", "低", "中", "高", "很高"};
static const char *LB[] = {"", "偏低", "适中", "偏高"};
static int lvl4(double v) { return v <= 35 ? 1 : v <= 50 ? 2 : v <= 75 ? 3 : 4; }
static int lvlb(double v) { return v <= 40 ? 1 : v <= 65 ? 2 : 3; }
static const char *hr_label(double hr) { return hr < 60 ? "偏低" : hr <= 100 ? "正常" : "偏高"; }

static void build_result(int flag)
{
    Metrics m;
    SB sb[9], rep = {0};
    double *rl = malloc((ss_n + 1) * sizeof *rl), valid, stab, score = 0;
    int i;
    analyze(sbeats, sb_n, &m);
    for (i = 0; i < ss_n; i++) { rl[i] = ssec[i].relax; score += ssec[i].score; }
    valid = s_acc + s_rej ? 100.0 * s_acc / (s_acc + s_rej) : 0;
    stab = (100 - clampd(2.5 * sd_of(rl, ss_n), 0, 100)) * valid / 100;
    free(rl);
    score = final_score >= 0 ? final_score : ss_n ? score * 100 / ss_n : 0;

    for (i = 0; i < 9; i++) free(res.sensor[i]);
    free(res.report);
    memset(sb, 0, sizeof sb);
    for (i = 0; i < ss_n; i++) {
        Sec *s = &ssec[i];
        if (i % 5 == 0) {
            sb_printf(&sb[0], "%x|%d\n", s->t, s->hr);
            sb_printf(&sb[2], "%x|%d\n", s->t, s->stress);
            sb_printf(&sb[3], "%x|%d\n", s->t, s->relax);
            sb_printf(&sb[5], "%x|%d\n", s->t, s->score);
            sb_printf(&sb[6], "%x|%d\n", s->t, s->valid);
            sb_printf(&sb[7], "%x|%d\n", s->t, s->stab);
        }
        if (i % 30 == 0)
            sb_printf(&sb[4], "%x|%d|%d|%d|%d|%d|%d|%d\n", s->t, s->hr, s->sdnn, s->rmssd, s->nn50,
                      s->lf, s->hf, s->tp);
    }
    for (i = 0; i < sb_n; i++) sb_printf(&sb[1], "%x|%d\n", (int)sbeats[i].t, (int)sbeats[i].rr);
    for (i = 0; i < err_n; i++) sb_printf(&sb[8], "%x|%d\n", errs[i][0], errs[i][1]);
    for (i = 0; i < 9; i++) res.sensor[i] = sb_take(&sb[i]);

    sb_printf(&rep, "{\"stress_index\":\"%.2f\",\"stress_result\":\"%s\",\"stress_index_level\":\"%d\",",
              m.stress, L4[lvl4(m.stress)], lvl4(m.stress));
    sb_printf(&rep, "\"relax_index\":\"%.2f\",\"relax_result\":\"%s\",\"relax_index_level\":\"%d\",",
              m.relax, L4[lvl4(m.relax)], lvl4(m.relax));
    sb_printf(&rep, "\"stab_index\":\"%.2f\",\"stab_result\":\"%s\",\"stab_index_level\":\"%d\",",
              stab, L4[lvl4(stab)], lvl4(stab));
    sb_printf(&rep, "\"resistance\":\"%.2f\",\"resistance_result\":\"%s\",\"resistance_level\":\"%d\",",
              m.resistance, L4[lvl4(m.resistance)], lvl4(m.resistance));
    sb_printf(&rep, "\"PSI\":\"%.2f\",\"PSI_result\":\"%s\",\"PSI_level\":\"%d\",",
              m.psi, L4[lvl4(m.psi)], lvl4(m.psi));
    sb_printf(&rep, "\"MSI\":\"%.2f\",\"MSI_result\":\"%s\",\"MSI_level\":\"%d\",",
              m.msi, L4[lvl4(m.msi)], lvl4(m.msi));
    sb_printf(&rep, "\"ANS_balance\":\"%.2f\",\"balance_result\":\"%s\",\"ANS_balance_level\":\"%d\",",
              m.balance, LB[lvlb(m.balance)], lvlb(m.balance));
    sb_printf(&rep, "\"ANS_active\":\"%.2f\",\"active_result\":\"%s\",\"ANS_active_level\":\"%d\",",
              m.active, L4[lvl4(m.active)], lvl4(m.active));
    sb_printf(&rep, "\"HR\":\"%.2f\",\"HR_result\":\"%s\",\"valid_hrv\":\"%.2f\",\"SDNN\":\"%.2f\","
              "\"RMSSD\":\"%.2f\",\"LF\":\"%.2f\",\"HF\":\"%.2f\",\"beats\":\"%d\",\"program\":",
              m.hr, hr_label(m.hr), valid, m.sdnn, m.rmssd, m.lf, m.hf, sb_n);
    json_str(&rep, program);
    sb_printf(&rep, ",\"game\":");
    json_str(&rep, game_list);
    sb_printf(&rep, "}");
    res.report = sb_take(&rep);

    res.ok = sb_n >= 10;
    res.flag = flag;
    res.start = (long)start_time;
    res.end = (long)start_time + (long)(elapsed / 1000);
    res.score = (int)(score + 0.5);
    res.stability = (int)(stab * 100);
    res.stress = (int)(m.stress * 100);
    res.relax = (int)(m.relax * 100);
    res.hr = (int)(m.hr * 100);
    res.resistance = (int)(m.resistance * 100);
    res.psi = (int)(m.psi * 100);
    res.msi = (int)(m.msi * 100);
    res.balance = (int)(m.balance * 100);
    res.active = (int)(m.active * 100);
    res.valid = (int)(valid * 100);
    snprintf(res.program, sizeof res.program, "%s", program);
    snprintf(res.report_type, sizeof res.report_type, "%s", report_type);
    snprintf(res.user, sizeof res.user, "%s", user_id);
    snprintf(res.serial, sizeof res.serial, "%.16s", info_ok ? (const char *)info + 32 : "");
}

static void finish_session(int flag, int state)
{
    build_result(flag);
    sess = S_ENDED;
    eng_post(0, settings[2], (int)elapsed, state, NULL);
    eng_post(11, flag, 0, 0, NULL);
}

/* after each sample: every second of session time, and at the set length */
static void sess_tick(void)
{
    int end = settings[2] > 0 && elapsed >= settings[2];
    if (sess != S_RUN || (!end && elapsed < ticked + 1000)) return;
    if (end) elapsed = settings[2];
    music_tick((int)elapsed - ticked);
    ticked = (int)elapsed;
    if (music_active() && elapsed >= next_bw) {
        next_bw += 5000;
        eng_post(13, (int)(elapsed / 1000), 0, 0, NULL);
    }
    if (end) finish_session(1, 0);
    else eng_post(0, settings[2], (int)elapsed, 2, NULL);
}

static void *ticker(void *arg)
{
    struct timespec ts;
    (void)arg;
    pthread_mutex_lock(&eng_mx);
    while (ticker_run) {
        clock_gettime(CLOCK_REALTIME, &ts);
        ts.tv_sec += 1;
        pthread_cond_timedwait(&tick_cv, &eng_mx, &ts);
        if (ticker_run && connected && sig == 1 && mono_ms() - last_data_mono > 3000) {
            sig = 0;
            if (sess == S_RUN) post_signal(-1001);
        }
    }
    pthread_mutex_unlock(&eng_mx);
    return NULL;
}

/* ---------------------------------------------------------------- sensor table and files */

typedef struct { int set, function, range[4], table[16]; } Table;
static Table tables[5];
static int tables_dirty;

static void load_tables(void)
{
    char path[600], line[512];
    FILE *f;
    eng_path(path, sizeof path, "sensor.db");
    memset(tables, 0, sizeof tables);
    if (!(f = fopen(path, "r"))) return;
    while (fgets(line, sizeof line, f)) {
        int i, k, fn;
        char *p;
        if (sscanf(line, "table%d=%d|", &i, &fn) != 2 || i < 0 || i > 4 || !(p = strchr(line, '|')))
            continue;
        tables[i].set = 1;
        tables[i].function = fn;
        for (k = 0, p++; k < 20 && *p; k++) {
            int v = (int)strtol(p, &p, 10);
            if (k < 4) tables[i].range[k] = v; else tables[i].table[k - 4] = v;
            if (*p == ',' || *p == '|') p++;
        }
    }
    fclose(f);
}

static int save_tables(int force)
{
    char path[600];
    FILE *f;
    int i, k;
    if (!force && !tables_dirty) return 0;
    eng_path(path, sizeof path, "sensor.db");
    if (!(f = fopen(path, "w"))) { eng_error(ERR_NOT_FOUND); return -1; }
    fprintf(f, "serial=%.16s\n", info_ok ? (const char *)info + 32 : "");
    for (i = 0; i < 5; i++) {
        if (!tables[i].set) continue;
        fprintf(f, "table%d=%d|", i, tables[i].function);
        for (k = 0; k < 4; k++) fprintf(f, "%d%c", tables[i].range[k], k < 3 ? ',' : '|');
        for (k = 0; k < 16; k++) fprintf(f, "%d%c", tables[i].table[k], k < 15 ? ',' : '\n');
    }
    fclose(f);
    tables_dirty = 0;
    return 0;
}

/* ---------------------------------------------------------------- Engine natives */

#define ENGINE(name) JNICALL Java_cn_talvizo_psychology_mind_engine_Engine_##name

JNIEXPORT jlong ENGINE(initMind)(JNIEnv *env, jobject thiz, jint module, jstring sys, jstring uid,
                                 jint age, jboolean male)
{
    char path[600];
    jlong h;
    (void)thiz; (void)module;
    pthread_mutex_lock(&eng_mx);
    jstr(env, sys, sys_path, sizeof sys_path);
    jstr(env, uid, user_id, sizeof user_id);
    user_age = age;
    user_male = male;
    ev_head = ev_count = ev_unlocked = 0;
    sess = S_IDLE;
    free_session();
    res.ok = 0;
    memset(settings, 0, sizeof settings);
    cfg = cfg_default;
    program[0] = report_type[0] = game_list[0] = 0;
    train_score = final_score = -1;
    last_error = ERR_NONE;
    load_tables();
    music_reset();
    eng_path(path, sizeof path, "mind/mind.pk");
    music_load_pack(path);
    last_error = ERR_NONE;
    if (!ticker_run) {
        ticker_run = 1;
        if (pthread_create(&ticker_th, NULL, ticker, NULL)) ticker_run = 0;
    }
    h = ++handle_seq;
    pthread_mutex_unlock(&eng_mx);
    return h;
}

JNIEXPORT void ENGINE(close0)(JNIEnv *env, jobject thiz)
{
    int join;
    (void)thiz;
    pthread_mutex_lock(&eng_mx);
    sess = S_IDLE;
    join = ticker_run;
    ticker_run = 0;
    pthread_cond_broadcast(&tick_cv);
    pthread_mutex_unlock(&eng_mx);
    if (join) pthread_join(ticker_th, NULL);
    pthread_mutex_lock(&eng_mx);
    free_session();
    music_reset();
    if (dev_ref) { (*env)->DeleteGlobalRef(env, dev_ref); dev_ref = NULL; }
    pthread_mutex_unlock(&eng_mx);
}

JNIEXPORT jint ENGINE(getNativeEvent)(JNIEnv *env, jobject thiz, jobject event)
{
    Event e;
    (void)thiz;
    pthread_mutex_lock(&eng_mx);
    while (!ev_count && !ev_unlocked) pthread_cond_wait(&ev_cv, &eng_mx);
    if (ev_unlocked) { pthread_mutex_unlock(&eng_mx); return -1; }
    e = evq[ev_head];
    ev_head = (ev_head + 1) % EVQ;
    ev_count--;
    pthread_mutex_unlock(&eng_mx);
    if (event) {
        jset_int(env, event, "intParam0", e.i0);
        jset_int(env, event, "intParam1", e.i1);
        jset_int(env, event, "intParam2", e.i2);
        if (e.has_s) jset_str(env, event, "strParam0", e.s);
    }
    return e.code;
}

JNIEXPORT void ENGINE(unlockNativeEventThread)(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    pthread_mutex_lock(&eng_mx);
    ev_unlocked = 1;
    pthread_cond_broadcast(&ev_cv);
    pthread_mutex_unlock(&eng_mx);
}

JNIEXPORT void ENGINE(start0)(JNIEnv *env, jobject thiz)
{
    int conn;
    (void)thiz;
    pthread_mutex_lock(&eng_mx);
    if (sess == S_RUN) { pthread_mutex_unlock(&eng_mx); return; }
    free_session();
    /* a new session measures its own pulse, as after a connection, not the intervals of the one before */
    detector_reset();
    sig = -1;
    bad_secs = 0;
    sess = S_RUN;
    start_time = time(NULL);
    /* the session clock follows the samples: a session starts no earlier than the last one ended */
    if (start_time < res.end) start_time = res.end;
    elapsed = ticked = 0;
    next_bw = 5000;
    train_score = final_score = -1;
    res.ok = 0;
    music_session_start(settings[0]);
    eng_post(0, settings[2], 0, 2, NULL);
    post_signal(-1002);
    conn = connected;
    pthread_mutex_unlock(&eng_mx);
    if (conn) send_cmd(env, 0xC2);
}

JNIEXPORT void ENGINE(pause0)(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    pthread_mutex_lock(&eng_mx);
    if (sess == S_RUN) {
        sess = S_PAUSE;
        eng_post(0, settings[2], (int)elapsed, 3, NULL);
    } else {
        eng_error(ERR_STATE);
    }
    pthread_mutex_unlock(&eng_mx);
}

JNIEXPORT void ENGINE(resume0)(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    pthread_mutex_lock(&eng_mx);
    if (sess == S_PAUSE) {
        sess = S_RUN;
        music_resume();
        eng_post(0, settings[2], (int)elapsed, 2, NULL);
        post_signal(sig == 1 ? -1000 : -1002);
    } else {
        eng_error(ERR_STATE);
    }
    pthread_mutex_unlock(&eng_mx);
}

JNIEXPORT void ENGINE(stop0)(JNIEnv *env, jobject thiz, jint flag)
{
    int stopped = 0;
    (void)thiz;
    pthread_mutex_lock(&eng_mx);
    if (sess == S_RUN || sess == S_PAUSE) {
        finish_session(flag, 4);
        stopped = connected;
    } else {
        eng_error(ERR_STATE);
    }
    pthread_mutex_unlock(&eng_mx);
    if (stopped) send_cmd(env, 0xC3);
}

JNIEXPORT jboolean ENGINE(getTrainingResult)(JNIEnv *env, jobject thiz, jobject r)
{
    jclass sc;
    jobjectArray arr;
    jfieldID f;
    int i;
    (void)thiz;
    if (!r || !(sc = (*env)->FindClass(env, "java/lang/String"))) return JNI_FALSE;
    pthread_mutex_lock(&eng_mx);
    if (!res.ok) { pthread_mutex_unlock(&eng_mx); return JNI_FALSE; }
    jset_str(env, r, "userId", res.user);
    jset_long(env, r, "startTime", res.start);
    jset_long(env, r, "endTime", res.end);
    jset_long(env, r, "duration", res.end - res.start);
    jset_int(env, r, "score", res.score);
    jset_int(env, r, "stability", res.stability);
    jset_int(env, r, "stress", res.stress);
    jset_int(env, r, "relax", res.relax);
    jset_int(env, r, "heartRate", res.hr);
    jset_int(env, r, "resistance", res.resistance);
    jset_int(env, r, "physicalStressIndex", res.psi);
    jset_int(env, r, "mentalStressIndex", res.msi);
    jset_int(env, r, "autonomicNervesBalance", res.balance);
    jset_int(env, r, "autonomicNervesActive", res.active);
    jset_int(env, r, "hrvValid", res.valid);
    jset_int(env, r, "finishFlag", res.flag);
    jset_float(env, r, "totalScore", res.score / 100.0f);
    jset_str(env, r, "stressResult", L4[lvl4(res.stress / 100.0)]);
    jset_str(env, r, "stressLevel", L4[lvl4(res.stress / 100.0)]);
    jset_str(env, r, "relaxResult", L4[lvl4(res.relax / 100.0)]);
    jset_str(env, r, "hrResult", hr_label(res.hr / 100.0));
    jset_str(env, r, "resistanceResult", L4[lvl4(res.resistance / 100.0)]);
    jset_str(env, r, "stabilityResult", L4[lvl4(res.stability / 100.0)]);
    jset_str(env, r, "scoreResult", L4[lvl4(res.score / 100.0)]);
    jset_str(env, r, "result", L4[lvl4(res.score / 100.0)]);
    jset_str(env, r, "programName", res.program);
    jset_str(env, r, "programType", res.program);
    jset_str(env, r, "reportType", res.report_type);
    jset_str(env, r, "programReport", res.report);
    jset_str(env, r, "deviceId", res.serial);
    arr = (*env)->NewObjectArray(env, 9, sc, NULL);
    for (i = 0; i < 9; i++) {
        jstring s = jnew_str(env, res.sensor[i]);
        (*env)->SetObjectArrayElement(env, arr, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    pthread_mutex_unlock(&eng_mx);
    if ((f = fid(env, r, "sensorData", "[Ljava/lang/String;"))) (*env)->SetObjectField(env, r, f, arr);
    (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteLocalRef(env, sc);
    return JNI_TRUE;
}

JNIEXPORT jboolean ENGINE(getHrvData)(JNIEnv *env, jobject thiz, jobject v, jobject p)
{
    Metrics m;
    int ready;
    double hr;
    (void)thiz;
    pthread_mutex_lock(&eng_mx);
    m = cur;
    ready = cur_ready;
    hr = cur_hr;
    pthread_mutex_unlock(&eng_mx);
    if (v) {
        jset_int(env, v, "heartRate", (int)(hr + 0.5));
        jset_int(env, v, "nn50", m.nn50);
        jset_int(env, v, "nn100", m.nn100);
        jset_int(env, v, "sdnn", (int)(m.sdnn + 0.5));
        jset_int(env, v, "rmssd", (int)(m.rmssd + 0.5));
        jset_int(env, v, "rrMax", (int)m.rrmax);
        jset_int(env, v, "rrMin", m.n ? (int)m.rrmin : 0);
        jset_int(env, v, "rrRange", m.n ? (int)(m.rrmax - m.rrmin) : 0);
        jset_int(env, v, "rrSum", (int)m.rrsum);
        jset_ints(env, v, "iarsData", m.hist, 5);
    }
    if (p) {
        jset_int(env, p, "tp", (int)m.tp);
        jset_int(env, p, "vlf", (int)m.vlf);
        jset_int(env, p, "lf", (int)m.lf);
        jset_int(env, p, "hf", (int)m.hf);
        jset_int(env, p, "vhf", (int)m.vhf);
        jset_int(env, p, "time", (int)m.span_s);
    }
    return ready ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean ENGINE(getBinaWave)(JNIEnv *env, jobject thiz, jobject w)
{
    int on, t, beat, strength, relax;
    (void)thiz;
    pthread_mutex_lock(&eng_mx);
    on = (sess == S_RUN || sess == S_PAUSE) && music_active();
    t = (int)(elapsed / 1000);
    relax = cur_ready ? (int)(cur.relax + 0.5) : 0;
    /* the beat moves from 10 Hz (alpha) toward 4 Hz (theta) as the relax index rises */
    beat = 1000 - 6 * relax;
    strength = settings[3] > 0 ? settings[3] : 100;
    pthread_mutex_unlock(&eng_mx);
    if (!on || !w) return JNI_FALSE;
    jset_int(env, w, "time", t);
    jset_int(env, w, "beatFrequency", beat);
    jset_int(env, w, "strength", strength);
    jset_int(env, w, "relax", relax);
    return JNI_TRUE;
}

JNIEXPORT jint ENGINE(getIndex)(JNIEnv *env, jobject thiz, jint type)
{
    double v;
    (void)env; (void)thiz;
    pthread_mutex_lock(&eng_mx);
    switch (type) {
    case 1: v = cur_stab; break;
    case 2: v = cur.stress; break;
    case 3: v = cur.relax; break;
    case 4: v = cur_hr; break;
    default: eng_error(ERR_ARGUMENT); v = -0.01;
    }
    pthread_mutex_unlock(&eng_mx);
    return (jint)(v * 100);
}

JNIEXPORT jlong ENGINE(readMind)(JNIEnv *env, jobject thiz, jint type)
{
    jlong v;
    (void)env; (void)thiz;
    pthread_mutex_lock(&eng_mx);
    if (type == 400) v = connected;
    else if (type >= 0 && type <= 1000) v = settings[type];
    else { eng_error(ERR_ARGUMENT); v = -1; }
    pthread_mutex_unlock(&eng_mx);
    return v;
}

JNIEXPORT jint ENGINE(setMind)(JNIEnv *env, jobject thiz, jint type, jint param)
{
    int r = 0;
    (void)env; (void)thiz;
    pthread_mutex_lock(&eng_mx);
    if (type < 0 || type > 1000) { eng_error(ERR_ARGUMENT); r = -1; }
    else {
        settings[type] = param;
        if (type == 10) music_set_mode(0, param);
        if (type == 1000) r = save_tables(1);
    }
    pthread_mutex_unlock(&eng_mx);
    return r;
}

JNIEXPORT jint ENGINE(setMindProgram)(JNIEnv *env, jobject thiz, jstring name)
{
    (void)thiz;
    pthread_mutex_lock(&eng_mx);
    jstr(env, name, program, sizeof program);
    pthread_mutex_unlock(&eng_mx);
    return 0;
}

JNIEXPORT jint ENGINE(setReportType)(JNIEnv *env, jobject thiz, jstring type)
{
    (void)thiz;
    pthread_mutex_lock(&eng_mx);
    jstr(env, type, report_type, sizeof report_type);
    pthread_mutex_unlock(&eng_mx);
    return 0;
}

JNIEXPORT jint ENGINE(setGameList)(JNIEnv *env, jobject thiz, jstring list, jstring arg)
{
    char a[96], b[96];
    (void)thiz;
    jstr(env, list, a, sizeof a);
    jstr(env, arg, b, sizeof b);
    pthread_mutex_lock(&eng_mx);
    snprintf(game_list, sizeof game_list, "%s:%s", a, b);
    pthread_mutex_unlock(&eng_mx);
    return 0;
}

JNIEXPORT jint ENGINE(setTrainingScore)(JNIEnv *env, jobject thiz, jint score, jint final)
{
    (void)env; (void)thiz;
    pthread_mutex_lock(&eng_mx);
    train_score = score < 0 ? 0 : score > 100 ? 100 : score;
    if (final >= 0) final_score = final;
    pthread_mutex_unlock(&eng_mx);
    return 0;
}

JNIEXPORT void ENGINE(setUser)(JNIEnv *env, jobject thiz, jstring uid, jint age, jboolean male)
{
    (void)thiz;
    pthread_mutex_lock(&eng_mx);
    jstr(env, uid, user_id, sizeof user_id);
    user_age = age;
    user_male = male;
    pthread_mutex_unlock(&eng_mx);
}

JNIEXPORT jint ENGINE(getLastError)(JNIEnv *env, jobject thiz)
{
    int e;
    (void)env; (void)thiz;
    pthread_mutex_lock(&eng_mx);
    e = last_error;
    pthread_mutex_unlock(&eng_mx);
    return e;
}

JNIEXPORT jint ENGINE(loadSensorFile)(JNIEnv *env, jobject thiz, jstring name)
{
    char rel[256], path[800], line[256], key[64];
    double v;
    int n = 0;
    FILE *f;
    (void)thiz;
    jstr(env, name, rel, sizeof rel);
    pthread_mutex_lock(&eng_mx);
    cfg = cfg_default;
    eng_path(path, sizeof path, rel);
    if (!(f = fopen(path, "r"))) {
        eng_error(ERR_NOT_FOUND);
        pthread_mutex_unlock(&eng_mx);
        return ERR_NOT_FOUND;
    }
    while (fgets(line, sizeof line, f)) {
        if (line[0] == '#' || sscanf(line, " %63[^= ] = %lf", key, &v) != 2) continue;
        if (!strcmp(key, "energy_scale")) cfg.energy_scale = v;
        else if (!strcmp(key, "rmssd_low")) cfg.rmssd_low = v;
        else if (!strcmp(key, "rmssd_high")) cfg.rmssd_high = v;
        else if (!strcmp(key, "sdnn_low")) cfg.sdnn_low = v;
        else if (!strcmp(key, "sdnn_high")) cfg.sdnn_high = v;
        else if (!strcmp(key, "min_amplitude")) cfg.min_amp = v;
        else continue;
        n++;
    }
    fclose(f);
    pthread_mutex_unlock(&eng_mx);
    return n;
}

JNIEXPORT jint ENGINE(saveSensorDatabase)(JNIEnv *env, jobject thiz, jboolean force)
{
    int r;
    (void)env; (void)thiz;
    pthread_mutex_lock(&eng_mx);
    r = save_tables(force);
    pthread_mutex_unlock(&eng_mx);
    return r;
}

JNIEXPORT jint ENGINE(setSensorTable)(JNIEnv *env, jobject thiz, jint idx, jobject t)
{
    Table tb;
    jfieldID f;
    (void)thiz;
    if (idx < 0 || idx > 4 || !t) { eng_error(ERR_ARGUMENT); return ERR_ARGUMENT; }
    memset(&tb, 0, sizeof tb);
    tb.set = 1;
    jget_ints(env, t, "sensorRange", tb.range, 4);
    jget_ints(env, t, "sensorTable", tb.table, 16);
    if ((f = fid(env, t, "function", "I"))) tb.function = (*env)->GetIntField(env, t, f);
    pthread_mutex_lock(&eng_mx);
    tables[idx] = tb;
    tables_dirty = 1;
    pthread_mutex_unlock(&eng_mx);
    return 0;
}

JNIEXPORT jint ENGINE(getSensorTable)(JNIEnv *env, jobject thiz, jint idx, jobject t)
{
    Table tb;
    (void)thiz;
    if (idx < 0 || idx > 4 || !t) { eng_error(ERR_ARGUMENT); return ERR_ARGUMENT; }
    pthread_mutex_lock(&eng_mx);
    tb = tables[idx];
    pthread_mutex_unlock(&eng_mx);
    if (!tb.set) { eng_error(ERR_NOT_FOUND); return ERR_NOT_FOUND; }
    jset_ints(env, t, "sensorRange", tb.range, 4);
    jset_ints(env, t, "sensorTable", tb.table, 16);
    jset_int(env, t, "function", tb.function);
    return 0;
}

JNIEXPORT jint ENGINE(reloadResource)(JNIEnv *env, jobject thiz, jstring path, jint which)
{
    char p[600];
    int r;
    (void)thiz; (void)which;
    jstr(env, path, p, sizeof p);
    pthread_mutex_lock(&eng_mx);
    r = music_load_pack(p);
    pthread_mutex_unlock(&eng_mx);
    return r;
}

JNIEXPORT jint ENGINE(pauseMusic)(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    pthread_mutex_lock(&eng_mx);
    music_pause();
    pthread_mutex_unlock(&eng_mx);
    return 0;
}

/* sends <data path>/firmware.bin to the sensor in 0xC5 blocks; returns the bytes sent */
JNIEXPORT jint ENGINE(firmwareUpgrade)(JNIEnv *env, jobject thiz)
{
    char path[600];
    unsigned char b[20];
    int conn, n, sent = 0, block = 0;
    FILE *f;
    (void)thiz;
    pthread_mutex_lock(&eng_mx);
    eng_path(path, sizeof path, "firmware.bin");
    conn = connected && dev_ref;
    f = conn ? fopen(path, "rb") : NULL;
    if (!f) eng_error(conn ? ERR_NOT_FOUND : ERR_NO_SENSOR);
    pthread_mutex_unlock(&eng_mx);
    if (!f) return conn ? ERR_NOT_FOUND : ERR_NO_SENSOR;
    while ((n = (int)fread(b + 2, 1, 18, f)) > 0) {
        b[0] = 0xC5;
        b[1] = (unsigned char)block++;
        send_bytes(env, b, n + 2);
        sent += n;
    }
    fclose(f);
    return sent;
}

/* ---------------------------------------------------------------- PsychologyDevice natives */

JNIEXPORT jint JNICALL Java_cn_talvizo_psychology_mind_io_PsychologyDevice_connectionStateChange(
    JNIEnv *env, jobject thiz, jboolean conn, jint state)
{
    int running;
    pthread_mutex_lock(&eng_mx);
    if (dev_ref) { (*env)->DeleteGlobalRef(env, dev_ref); dev_ref = NULL; }
    if (conn) {
        dev_ref = (*env)->NewGlobalRef(env, thiz);
        connected = 1;
        detector_reset();
        last_data_mono = mono_ms();
        if (sess == S_RUN) post_signal(-1002);
        sig = -1;
        bad_secs = 0;
    } else {
        if (connected && sess != S_IDLE && sess != S_ENDED) post_signal(-19);
        else if (connected) eng_post(2, -19, 0, 0, NULL);
        connected = 0;
        detector_reset();
        sig = -1;
    }
    running = sess == S_RUN;
    pthread_mutex_unlock(&eng_mx);
    if (conn) {
        send_cmd(env, 0xC1);
        if (running) send_cmd(env, 0xC2);
    }
    return state;
}

JNIEXPORT jint JNICALL Java_cn_talvizo_psychology_mind_io_PsychologyDevice_dataReceived(
    JNIEnv *env, jobject thiz, jbyteArray data)
{
    unsigned char buf[1024];
    jsize n;
    int r;
    (void)thiz;
    if (!data) return -1;
    n = (*env)->GetArrayLength(env, data);
    if (n > (jsize)sizeof buf) n = sizeof buf;
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)buf);
    pthread_mutex_lock(&eng_mx);
    r = parse_packet(buf, n);
    pthread_mutex_unlock(&eng_mx);
    return r;
}

/* ---------------------------------------------------------------- DeviceUtils natives */

JNIEXPORT jint JNICALL Java_cn_talvizo_psychology_mind_engine_DeviceUtils_getVersion(JNIEnv *env, jclass cls)
{
    jint v;
    (void)env; (void)cls;
    pthread_mutex_lock(&eng_mx);
    v = info_ok ? (jint)((uint32_t)info[48] << 24 | info[49] << 16 | info[50] << 8 | info[51]) : 0;
    pthread_mutex_unlock(&eng_mx);
    return v;
}

JNIEXPORT jstring JNICALL Java_cn_talvizo_psychology_mind_engine_DeviceUtils_getSerialNumber(JNIEnv *env, jobject thiz)
{
    char s[17];
    int i, k = 0;
    (void)thiz;
    pthread_mutex_lock(&eng_mx);
    for (i = 0; info_ok && i < 16 && info[32 + i]; i++)
        if (info[32 + i] > 0x20 && info[32 + i] < 0x7F) s[k++] = (char)info[32 + i];
    s[k] = 0;
    pthread_mutex_unlock(&eng_mx);
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jbyteArray JNICALL Java_cn_talvizo_psychology_mind_engine_DeviceUtils_getDeviceId(JNIEnv *env, jobject thiz)
{
    unsigned char id[32];
    int ok;
    jbyteArray a;
    (void)thiz;
    pthread_mutex_lock(&eng_mx);
    ok = info_ok;
    memcpy(id, info, 32);
    pthread_mutex_unlock(&eng_mx);
    if (!ok) return NULL;
    a = (*env)->NewByteArray(env, 32);
    (*env)->SetByteArrayRegion(env, a, 0, 32, (const jbyte *)id);
    return a;
}
