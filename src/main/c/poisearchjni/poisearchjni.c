/*
 * libpoisearchjni: the native side of libs/poisearch/PoiSearchJNILib. Station search by name and by
 * position, station exits and the prefecture table, over the files PoiDataUtils keeps in the data
 * directory: poifiles.def (definition), charfluc.txt (character variants) and data/station.dat,
 * data/exit.dat, data/pref.dat (tab-separated lines). Text is Shift_JIS throughout, positions are
 * milliseconds of arc (Tokyo datum). The data is written by mkdata.py in this folder.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define VERSION ((1 << 24) | (0 << 16) | 0)
#define DEF_HEAD 7        /* key (2), format (1), time (4) */
#define EXIT_RANGE 500    /* metres searched around a point for its exit */

typedef struct { int code, pref, city, lat, lon; char *name, *yomi, *cname; } Sta;
typedef struct { int sta, dir, lat, lon; char *name; } Exit;
typedef struct { int code, area; char *name; } Pref;
typedef struct { char *p; int n, cap; } Buf;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static char root[1024];
static jobject ctxRef;
static char *fileSta, *fileExit, *filePref;
static Sta *sta; static int nsta;
static Exit *exits; static int nexit;
static Pref *pref; static int npref;
static unsigned short fold[65536];
static char *defCur, *defNew; static int defCurLen, defNewLen;

static char *readFile(const char *name, int *len) {
    char path[1100];
    snprintf(path, sizeof path, "%s/%s", root, name);
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *p = malloc(n + 1);
    if (fread(p, 1, n, f) != (size_t)n) n = 0;
    fclose(f);
    p[n] = 0;
    if (len) *len = (int)n;
    return p;
}

/* Splits the next line of *s into at most max tab-separated fields; returns the field count. */
static int nextLine(char **s, char **f, int max) {
    char *p = *s;
    if (!*p) return -1;
    char *e = strchr(p, '\n');
    if (e) { *s = e + 1; } else *s = e = p + strlen(p);
    if (e > p && e[-1] == '\r') e--;
    *e = 0;
    int n = 0;
    while (n < max) {
        f[n++] = p;
        p = strchr(p, '\t');
        if (!p) break;
        *p++ = 0;
    }
    return n;
}

/* One Shift_JIS character code from s, advancing *i. */
static int sjisChar(const unsigned char *s, int *i, int len) {
    int b = s[(*i)++];
    if (((b >= 0x81 && b <= 0x9f) || (b >= 0xe0 && b <= 0xfc)) && *i < len) return (b << 8) | s[(*i)++];
    return b;
}

static int foldChar(int c) {
    for (int k = 0; k < 4 && fold[c] != c; k++) c = fold[c];
    return c;
}

static int foldStr(const char *s, int len, unsigned short *out, int max) {
    int n = 0, i = 0;
    while (i < len && n < max) out[n++] = (unsigned short)foldChar(sjisChar((const unsigned char *)s, &i, len));
    return n;
}

static void freeData(void) {
    free(fileSta); free(fileExit); free(filePref); free(sta); free(exits); free(pref);
    fileSta = fileExit = filePref = NULL; sta = NULL; exits = NULL; pref = NULL;
    nsta = nexit = npref = 0;
}

static int loadData(void) {
    char *f[8], *s;
    int len, c;
    freeData();
    for (c = 0; c < 65536; c++) fold[c] = (unsigned short)c;
    char *fl = readFile("charfluc.txt", &len);
    if (fl) {
        for (s = fl; nextLine(&s, f, 1) > 0; ) {
            int n = (int)strlen(f[0]), i = 0, c0 = sjisChar((unsigned char *)f[0], &i, n);
            while (i < n) fold[sjisChar((unsigned char *)f[0], &i, n)] = (unsigned short)c0;
        }
        free(fl);
    }
    fileSta = readFile("data/station.dat", NULL);
    fileExit = readFile("data/exit.dat", NULL);
    filePref = readFile("data/pref.dat", NULL);
    if (!fileSta || !fileExit || !filePref) return -1;
    for (s = fileSta; (c = nextLine(&s, f, 8)) >= 0; ) {
        if (c < 8) continue;
        sta = realloc(sta, (nsta + 1) * sizeof *sta);
        sta[nsta++] = (Sta){atoi(f[0]), atoi(f[3]), atoi(f[4]), atoi(f[6]), atoi(f[7]), f[1], f[2], f[5]};
    }
    for (s = fileExit; (c = nextLine(&s, f, 5)) >= 0; ) {
        if (c < 5) continue;
        exits = realloc(exits, (nexit + 1) * sizeof *exits);
        exits[nexit++] = (Exit){atoi(f[0]), atoi(f[2]), atoi(f[3]), atoi(f[4]), f[1]};
    }
    for (s = filePref; (c = nextLine(&s, f, 3)) >= 0; ) {
        if (c < 3) continue;
        pref = realloc(pref, (npref + 1) * sizeof *pref);
        pref[npref++] = (Pref){atoi(f[0]), atoi(f[2]), f[1]};
    }
    return nsta > 0 ? 0 : -1;
}

static void callbackError(JNIEnv *env, int sig) {
    if (!ctxRef) return;
    jclass c = (*env)->GetObjectClass(env, ctxRef);
    jmethodID m = (*env)->GetMethodID(env, c, "callbackError", "(I)V");
    if (m) (*env)->CallVoidMethod(env, ctxRef, m, sig);
}

static const Pref *findPref(int code) {
    for (int i = 0; i < npref; i++) if (pref[i].code == code) return &pref[i];
    return NULL;
}

static double meters(int lat1, int lon1, int lat2, int lon2) {
    double k = 111320.0 / 3600000, dy = (lat1 - lat2) * k;
    double dx = (lon1 - lon2) * k * cos(lat1 / 3600000.0 * M_PI / 180);
    return sqrt(dx * dx + dy * dy);
}

static void put(Buf *b, const char *s, int sep) {
    int n = (int)strlen(s);
    if (b->n + n + 2 > b->cap) b->p = realloc(b->p, b->cap = (b->n + n + 2) * 2);
    if (sep && b->n) b->p[b->n++] = '\n';
    memcpy(b->p + b->n, s, n);
    b->n += n;
}

static void setBytes(JNIEnv *env, jobjectArray arr, int idx, const char *p, int n) {
    jbyteArray b = (*env)->NewByteArray(env, n);
    if (n > 0) (*env)->SetByteArrayRegion(env, b, 0, n, (const jbyte *)p);
    (*env)->SetObjectArrayElement(env, arr, idx, b);
    (*env)->DeleteLocalRef(env, b);
}

static void setInts(JNIEnv *env, jobjectArray arr, int idx, const int *v, int n) {
    jintArray a = (*env)->NewIntArray(env, n);
    if (n > 0) (*env)->SetIntArrayRegion(env, a, 0, n, (const jint *)v);
    (*env)->SetObjectArrayElement(env, arr, idx, a);
    (*env)->DeleteLocalRef(env, a);
}

/* Station results: names, readings, prefectures, cities, codes; city codes, lats, lons, codes. */
static int putStations(JNIEnv *env, const int *idx, int n, jobjectArray mcd, jobjectArray sts) {
    Buf b[5] = {{0}};
    int *iv = malloc(sizeof(int) * 4 * (n + 1));
    char num[16];
    for (int i = 0; i < n; i++) {
        const Sta *s = &sta[idx[i]];
        const Pref *p = findPref(s->pref);
        snprintf(num, sizeof num, "%d", s->code);
        put(&b[0], s->name, i); put(&b[1], s->yomi, i); put(&b[2], p ? p->name : "", i);
        put(&b[3], s->cname, i); put(&b[4], num, i);
        iv[i] = s->city; iv[n + i] = s->lat; iv[2 * n + i] = s->lon; iv[3 * n + i] = s->code;
    }
    for (int k = 0; k < 5; k++) { setBytes(env, mcd, k, b[k].p, b[k].n); free(b[k].p); }
    for (int k = 0; k < 4; k++) setInts(env, sts, k, iv + k * n, n);
    free(iv);
    return n;
}

static int putExits(JNIEnv *env, const int *idx, const int *dist, int n, jobjectArray mcd, jobjectArray sts) {
    Buf b = {0};
    int *iv = malloc(sizeof(int) * 4 * (n + 1));
    for (int i = 0; i < n; i++) {
        const Exit *e = &exits[idx[i]];
        put(&b, e->name, i);
        iv[i] = e->dir; iv[n + i] = dist[i]; iv[2 * n + i] = e->lat; iv[3 * n + i] = e->lon;
    }
    setBytes(env, mcd, 0, b.p, b.n);
    free(b.p);
    for (int k = 0; k < 4; k++) setInts(env, sts, k, iv + k * n, n);
    free(iv);
    return n;
}

/* Sorting keys for qsort, set under the lock before each sort. */
static int *sortKey, sortByYomi;
static int cmpIdx(const void *a, const void *b) {
    int x = *(const int *)a, y = *(const int *)b;
    if (sortKey[x] != sortKey[y]) return sortKey[x] < sortKey[y] ? -1 : 1;
    return sortByYomi ? strcmp(sta[x].yomi, sta[y].yomi) : x - y;
}

static int searchLL(JNIEnv *env, int kind, int lat, int lon, int range, int max, jobjectArray mcd, jobjectArray sts) {
    int *idx = malloc(sizeof(int) * (nsta + 1)), *key = malloc(sizeof(int) * (nsta + 1)), n = 0;
    for (int i = 0; kind == 1 && i < nsta; i++) {
        key[i] = (int)meters(lat, lon, sta[i].lat, sta[i].lon);
        if (key[i] <= range) idx[n++] = i;
    }
    sortKey = key; sortByYomi = 0;
    qsort(idx, n, sizeof(int), cmpIdx);
    n = putStations(env, idx, n < max ? n : max > 0 ? max : 0, mcd, sts);
    free(idx); free(key);
    return n;
}

JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_poisearch_PoiSearchJNILib_doError(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mu);
    callbackError(env, SIGSEGV);
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_poisearch_PoiSearchJNILib_getVersion(JNIEnv *env, jclass cls) {
    return VERSION;
}

JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_poisearch_PoiSearchJNILib_initLib(JNIEnv *env, jclass cls, jobject ctx, jbyteArray dir) {
    pthread_mutex_lock(&mu);
    if (ctxRef) (*env)->DeleteGlobalRef(env, ctxRef);
    ctxRef = ctx ? (*env)->NewGlobalRef(env, ctx) : NULL;
    int n = (*env)->GetArrayLength(env, dir);
    if (n >= (int)sizeof root) n = sizeof root - 1;
    (*env)->GetByteArrayRegion(env, dir, 0, n, (jbyte *)root);
    root[n] = 0;
    free(defCur);
    defCur = readFile("poifiles.def", &defCurLen);
    int err = loadData();
    if (err) callbackError(env, err);
    pthread_mutex_unlock(&mu);
    return err;
}

JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_poisearch_PoiSearchJNILib_releaseLib(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mu);
    freeData();
    if (ctxRef) (*env)->DeleteGlobalRef(env, ctxRef);
    ctxRef = NULL;
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_poisearch_PoiSearchJNILib_findStaExitByStaCode(JNIEnv *env, jclass cls,
        jint code, jint max, jobjectArray mcd, jobjectArray sts) {
    pthread_mutex_lock(&mu);
    int *idx = malloc(sizeof(int) * (nexit + 1)), *dist = malloc(sizeof(int) * (nexit + 1)), n = 0;
    const Sta *s = NULL;
    for (int i = 0; i < nsta; i++) if (sta[i].code == code) s = &sta[i];
    for (int i = 0; s && i < nexit && n < max; i++)
        if (exits[i].sta == code) {
            dist[n] = (int)meters(s->lat, s->lon, exits[i].lat, exits[i].lon);
            idx[n++] = i;
        }
    n = putExits(env, idx, dist, n, mcd, sts);
    free(idx); free(dist);
    pthread_mutex_unlock(&mu);
    return n;
}

JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_poisearch_PoiSearchJNILib_findStaExitByLL(JNIEnv *env, jclass cls,
        jint lat, jint lon, jint max, jobjectArray mcd, jobjectArray sts) {
    pthread_mutex_lock(&mu);
    int *idx = malloc(sizeof(int) * (nexit + 1)), *key = malloc(sizeof(int) * (nexit + 1)), *dist, n = 0;
    for (int i = 0; i < nexit; i++) {
        key[i] = (int)meters(lat, lon, exits[i].lat, exits[i].lon);
        if (key[i] <= EXIT_RANGE) idx[n++] = i;
    }
    sortKey = key; sortByYomi = 0;
    qsort(idx, n, sizeof(int), cmpIdx);
    if (n > max) n = max > 0 ? max : 0;
    dist = malloc(sizeof(int) * (n + 1));
    for (int i = 0; i < n; i++) dist[i] = key[idx[i]];
    n = putExits(env, idx, dist, n, mcd, sts);
    free(idx); free(key); free(dist);
    pthread_mutex_unlock(&mu);
    return n;
}

/* The definition's text after the header: first line the version, then "name\tstamp" lines. */
static const char *defStamp(const char *def, int len, const char *name, char *out, int size) {
    char *t = malloc(len + 1), *s, *f[2];
    int first = 1, c;
    const char *ret = NULL;
    if (len > DEF_HEAD) memcpy(t, def + DEF_HEAD, len - DEF_HEAD);
    t[len > DEF_HEAD ? len - DEF_HEAD : 0] = 0;
    for (s = t; !ret && (c = nextLine(&s, f, 2)) >= 0; ) {
        if (!f[0][0]) continue;
        if (first) { first = 0; if (!name) { snprintf(out, size, "%s", f[0]); ret = out; } continue; }
        if (name && c == 2 && !strcmp(f[0], name)) { snprintf(out, size, "%s", f[1]); ret = out; }
    }
    free(t);
    return ret;
}

/* The names of the files in defNew whose stamp differs from defCur's, into names (64 bytes each). */
static int updatedFiles(char names[][64], int max) {
    char *t = malloc(defNewLen + 1), *s, *f[2], cur[64];
    int n = 0, first = 1, c;
    if (defNewLen > DEF_HEAD) memcpy(t, defNew + DEF_HEAD, defNewLen - DEF_HEAD);
    t[defNewLen > DEF_HEAD ? defNewLen - DEF_HEAD : 0] = 0;
    for (s = t; n < max && (c = nextLine(&s, f, 2)) >= 0; ) {
        if (!f[0][0]) continue;
        if (first) { first = 0; continue; }
        if (c < 2) continue;
        if (!defCur || !defStamp(defCur, defCurLen, f[0], cur, sizeof cur) || strcmp(cur, f[1]))
            snprintf(names[n++], 64, "%s", f[0]);
    }
    free(t);
    return n;
}

JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_poisearch_PoiSearchJNILib_getUpdatedFileNames(JNIEnv *env, jclass cls,
        jbyteArray def, jint slot, jbyteArray out) {
    static char names[1024][64];
    char ver[64] = "";
    pthread_mutex_lock(&mu);
    free(defNew);
    defNewLen = (*env)->GetArrayLength(env, def);
    defNew = malloc(defNewLen + 1);
    (*env)->GetByteArrayRegion(env, def, 0, defNewLen, (jbyte *)defNew);
    int max = out && slot > 0 ? (*env)->GetArrayLength(env, out) / slot - 1 : 1024;
    int n = updatedFiles(names, max < 1024 ? max : 1024);
    if (out && slot > 0 && max >= 0) {
        defStamp(defNew, defNewLen, NULL, ver, sizeof ver);
        char *slots = calloc(n + 1, slot);
        snprintf(slots, slot, "%s", ver);
        for (int i = 0; i < n; i++) snprintf(slots + (i + 1) * slot, slot, "%s", names[i]);
        (*env)->SetByteArrayRegion(env, out, 0, (n + 1) * slot, (jbyte *)slots);
        free(slots);
    }
    pthread_mutex_unlock(&mu);
    return n;
}

JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_poisearch_PoiSearchJNILib_loadUpdatedFiles(JNIEnv *env, jclass cls) {
    static char names[1024][64];
    char from[1100], to[1100];
    pthread_mutex_lock(&mu);
    if (!defNew) { pthread_mutex_unlock(&mu); return -1; }
    int n = updatedFiles(names, 1024), ok = 1;
    for (int i = 0; i < n; i++) {
        snprintf(from, sizeof from, "%s/data/%.63s.new", root, names[i]);
        snprintf(to, sizeof to, "%s/data/%.63s", root, names[i]);
        if (rename(from, to)) ok = 0;
    }
    if (ok) {   /* the definition moves on only when every file it names has arrived */
        snprintf(to, sizeof to, "%s/poifiles.def", root);
        FILE *f = fopen(to, "wb");
        if (f) { fwrite(defNew, 1, defNewLen, f); fclose(f); }
        free(defCur);
        defCur = defNew; defCurLen = defNewLen;
    } else free(defNew);
    defNew = NULL;
    int err = loadData();
    if (err) callbackError(env, err);
    pthread_mutex_unlock(&mu);
    return ok && !err ? 0 : -1;
}

/* Called (kind, tp, area, lat, lon, range, max, ...) by PoiSearchLib; read in that order. */
JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_poisearch_PoiSearchJNILib_searchByLL(JNIEnv *env, jclass cls,
        jint kind, jint tp, jintArray area, jint lat, jint lon, jint range, jint max, jobjectArray mcd, jobjectArray sts) {
    pthread_mutex_lock(&mu);
    int n = searchLL(env, kind, lat, lon, range, max, mcd, sts);
    pthread_mutex_unlock(&mu);
    return n;
}

/* key is a name or reading (prefix, with variants folded) or "/@lat,lon,range"; areaCode puts that
   area's stations first after exact matches. */
JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_poisearch_PoiSearchJNILib_searchByName(JNIEnv *env, jclass cls,
        jint kind, jint tp, jintArray area, jint areaCode, jbyteArray key, jint max, jobjectArray mcd, jobjectArray sts) {
    unsigned short k[128], t[128];
    int len = (*env)->GetArrayLength(env, key), lat, lon, range, n = 0;
    char *s = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, key, 0, len, (jbyte *)s);
    s[len] = 0;
    pthread_mutex_lock(&mu);
    if (sscanf(s, "/@%d,%d,%d", &lat, &lon, &range) == 3) {
        n = searchLL(env, kind, lat, lon, range, max, mcd, sts);
    } else {
        int *idx = malloc(sizeof(int) * (nsta + 1)), *rank = malloc(sizeof(int) * (nsta + 1));
        int nk = foldStr(s, len, k, 128);
        for (int i = 0; kind == 1 && nk > 0 && i < nsta; i++) {
            const Pref *p = findPref(sta[i].pref);
            int exact = 0, hit = 0;
            for (int y = 0; y < 2; y++) {
                const char *v = y ? sta[i].yomi : sta[i].name;
                int nt = foldStr(v, (int)strlen(v), t, 128);
                if (nt >= nk && !memcmp(t, k, nk * sizeof *k)) { hit = 1; exact |= nt == nk; }
            }
            if (!hit) continue;
            rank[i] = (exact ? 0 : 2) + (areaCode && (!p || p->area != areaCode) ? 1 : 0);
            idx[n++] = i;
        }
        sortKey = rank; sortByYomi = 1;
        qsort(idx, n, sizeof(int), cmpIdx);
        n = putStations(env, idx, n < max ? n : max > 0 ? max : 0, mcd, sts);
        free(idx); free(rank);
    }
    pthread_mutex_unlock(&mu);
    free(s);
    return n;
}

JNIEXPORT jbyteArray JNICALL Java_jp_co_draralor_libs_poisearch_PoiSearchJNILib_prefCodeToName(JNIEnv *env, jclass cls, jint code) {
    jbyteArray b = NULL;
    pthread_mutex_lock(&mu);
    const Pref *p = findPref(code);
    if (p) {
        int n = (int)strlen(p->name);
        b = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, b, 0, n, (const jbyte *)p->name);
    }
    pthread_mutex_unlock(&mu);
    return b;
}

/* The full name, or the name without its 都/府/県 suffix (two bytes in Shift_JIS). */
JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_poisearch_PoiSearchJNILib_prefNameToCode(JNIEnv *env, jclass cls, jbyteArray nm) {
    int len = (*env)->GetArrayLength(env, nm), code = 0;
    char s[64];
    if (len >= (int)sizeof s) return 0;
    (*env)->GetByteArrayRegion(env, nm, 0, len, (jbyte *)s);
    pthread_mutex_lock(&mu);
    for (int i = 0; i < npref && !code; i++) {
        int n = (int)strlen(pref[i].name);
        if ((len == n || (len == n - 2 && pref[i].code != 1)) && len > 0 && !memcmp(s, pref[i].name, len)) code = pref[i].code;
    }
    pthread_mutex_unlock(&mu);
    return code;
}

JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_poisearch_PoiSearchJNILib_prefCodeToAreaCode(JNIEnv *env, jclass cls, jint code) {
    pthread_mutex_lock(&mu);
    const Pref *p = findPref(code);
    int area = p ? p->area : 0;
    pthread_mutex_unlock(&mu);
    return area;
}
