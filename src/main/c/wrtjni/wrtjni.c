/*
 * libwrtjni: the native side of libs/wrt/WrtJNILib. getRouteInfo turns the walking-route server's
 * reply into the six UTF-8 blocks WrtRouteInfo reads: [0] header, [1] node, [2] link, [3] symbol,
 * [4] guide and [5] voice guide lines. The reply is text in sections, each opened by a marker
 * line: header:, node:, link:, symbol:, guide:, vguide:, info:, end: (a section ends at the next
 * marker; lines before the first marker and the info: section are not used). Lines inside
 * [lang:xx] blocks are read only for the first language the reply names. With guide_symbol "no"
 * the landmark parts ([LANDMARK_S]...) of the guide lines are left out.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define VERSION ((1 << 24) | (0 << 16) | 0)
#define STATUS_OK 0
#define STATUS_DATA_ERROR (-2)
#define STATUS_PARAM_ERROR (-4)
#define CMD_ROUTE_INFO 2

static const char *MARKERS[] = {"header:", "node:", "link:", "symbol:", "guide:", "vguide:", "info:", "end:"};
#define NMARKERS 8
#define NBLOCKS 6

/* fields each line needs: header, node, link, symbol (WrtRouteInfo, WrtNodeInfo, WrtLinkInfo, WrtSymbolInfo) */
static const int MIN_FIELDS[] = {14, 4, 15, 11};

static int guideSymbol = 1;

typedef struct { char *p; size_t n, cap; } Buf;

static void put(Buf *b, const char *s, size_t n)
{
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
    b->p[b->n] = 0;
}

/* the line'th line (0-based) of a block, its length in *len; NULL past the end */
static const char *line(const Buf *b, int no, size_t *len)
{
    const char *s = b->p, *e;
    for (; no > 0; no--) {
        if (!(s = strchr(s, '\n'))) return NULL;
        s++;
    }
    if (!*s) return NULL;
    e = strchr(s, '\n');
    *len = e ? (size_t)(e - s) : strlen(s);
    return s;
}

/* count lines with at least min fields; the header's count fields must be whole numbers */
static int checkLines(const Buf *b, int count, int min)
{
    for (int i = 0; i < count; i++) {
        size_t len;
        const char *s = line(b, i, &len);
        if (!s) return 0;
        int fields = 1;
        for (size_t k = 0; k < len; k++) fields += s[k] == ',';
        if (fields < min) return 0;
    }
    return 1;
}

static int headerField(const Buf *h, int no, int *value)
{
    const char *s = h->p;
    char *end;
    for (; no > 0; no--) s = strchr(s, ',') + 1;
    *value = (int)strtol(s, &end, 10);
    return end != s && (*end == ',' || *end == '\n');
}

/* guide lines without the ';'-separated parts that name a landmark */
static void dropLandmarks(Buf *g)
{
    Buf out = {0};
    put(&out, "", 0);
    for (char *s = g->p; *s; ) {
        char *eol = strchr(s, '\n');
        size_t len = eol ? (size_t)(eol - s) : strlen(s);
        int first = 1;
        for (char *p = s; p <= s + len; ) {
            char *sep = memchr(p, ';', s + len - p);
            size_t plen = sep ? (size_t)(sep - p) : (size_t)(s + len - p);
            char save = p[plen];
            p[plen] = 0;
            if (!strstr(p, "[LANDMARK_S]")) {
                if (!first) put(&out, ";", 1);
                put(&out, p, plen);
                first = 0;
            }
            p[plen] = save;
            p += plen + 1;
        }
        put(&out, "\n", 1);
        s += len + (eol ? 1 : 0);
    }
    free(g->p);
    *g = out;
}

/* splits the reply into the six blocks; STATUS_OK when every block is there and readable */
static int parse(const char *text, size_t n, Buf blocks[NBLOCKS])
{
    char ln[4096], lang[sizeof ln] = "";
    Buf cur = {0};
    int section = -1, langflg = 1, counts[3];
    const char *s = text, *end = text + n;

    while (s < end) {
        const char *eol = memchr(s, '\n', end - s);
        size_t len = 0;
        for (const char *p = s; p < (eol ? eol : end); p++) {
            if (*p != '\r' && len < sizeof ln - 1) ln[len++] = *p;
        }
        ln[len] = 0;
        s = eol ? eol + 1 : end;

        if (strncmp(ln, "[lang:", 6) == 0) {
            if (!lang[0]) strcpy(lang, ln);
            langflg = strcmp(ln, lang) == 0;
        } else if (langflg) {
            int m;
            for (m = 0; m < NMARKERS && strcmp(ln, MARKERS[m]) != 0; m++) ;
            if (m < NMARKERS) {
                /* a section is taken when the next marker comes */
                put(&cur, "", 0);
                if (section >= 0 && section < NBLOCKS) {
                    free(blocks[section].p);
                    blocks[section] = cur;
                } else {
                    free(cur.p);
                }
                memset(&cur, 0, sizeof cur);
                section = m;
            } else {
                put(&cur, ln, len);
                put(&cur, "\n", 1);
            }
        }
    }
    free(cur.p);

    for (int i = 0; i < NBLOCKS; i++) {
        if (!blocks[i].p) return STATUS_DATA_ERROR;
    }
    if (!checkLines(&blocks[0], 1, MIN_FIELDS[0])) return STATUS_DATA_ERROR;
    for (int i = 0; i < 12; i++) {
        int v;
        if (!headerField(&blocks[0], i, &v)) return STATUS_DATA_ERROR;
        if (i >= 9) counts[i - 9] = v;   /* link, node, symbol counts */
    }
    if (!checkLines(&blocks[1], counts[1], MIN_FIELDS[1])
        || !checkLines(&blocks[2], counts[0], MIN_FIELDS[2])
        || !checkLines(&blocks[3], counts[2], MIN_FIELDS[3])
        || !checkLines(&blocks[4], counts[0], 1)
        || !checkLines(&blocks[5], counts[0], 1)) return STATUS_DATA_ERROR;

    if (!guideSymbol) dropLandmarks(&blocks[4]);
    return STATUS_OK;
}

JNIEXPORT void JNICALL Java_jp_co_draralor_libs_wrt_WrtJNILib_initLib(JNIEnv *env, jclass cls, jobject context)
{
    guideSymbol = 1;
}

JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_wrt_WrtJNILib_setLibConfig(
    JNIEnv *env, jclass cls, jbyteArray key, jbyteArray value)
{
    char k[32] = "", v[8] = "";
    if (key == NULL || value == NULL) return STATUS_PARAM_ERROR;
    jsize kn = (*env)->GetArrayLength(env, key), vn = (*env)->GetArrayLength(env, value);
    if (kn >= (jsize)sizeof k || vn >= (jsize)sizeof v) return STATUS_PARAM_ERROR;
    (*env)->GetByteArrayRegion(env, key, 0, kn, (jbyte *)k);
    (*env)->GetByteArrayRegion(env, value, 0, vn, (jbyte *)v);
    if (strcmp(k, "guide_symbol") != 0) return STATUS_PARAM_ERROR;
    if (strcmp(v, "yes") == 0) guideSymbol = 1;
    else if (strcmp(v, "no") == 0) guideSymbol = 0;
    else return STATUS_PARAM_ERROR;
    return STATUS_OK;
}

JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_wrt_WrtJNILib_getRouteInfo(
    JNIEnv *env, jclass cls, jint command, jbyteArray inbuf, jobjectArray outbuf)
{
    Buf blocks[NBLOCKS];
    memset(blocks, 0, sizeof blocks);
    if (command != CMD_ROUTE_INFO || inbuf == NULL || outbuf == NULL
        || (*env)->GetArrayLength(env, outbuf) < NBLOCKS) return STATUS_PARAM_ERROR;

    jsize n = (*env)->GetArrayLength(env, inbuf);
    jbyte *text = (*env)->GetByteArrayElements(env, inbuf, NULL);
    int ret = parse((const char *)text, (size_t)n, blocks);
    (*env)->ReleaseByteArrayElements(env, inbuf, text, JNI_ABORT);

    for (int i = 0; i < NBLOCKS; i++) {
        if (ret == STATUS_OK) {
            jbyteArray b = (*env)->NewByteArray(env, (jsize)blocks[i].n);
            (*env)->SetByteArrayRegion(env, b, 0, (jsize)blocks[i].n, (const jbyte *)blocks[i].p);
            (*env)->SetObjectArrayElement(env, outbuf, i, b);
            (*env)->DeleteLocalRef(env, b);
        }
        free(blocks[i].p);
    }
    return ret;
}

JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_wrt_WrtJNILib_getVersion(JNIEnv *env, jclass cls)
{
    return VERSION;
}

JNIEXPORT jbyteArray JNICALL Java_jp_co_draralor_libs_wrt_WrtJNILib_getTestString(
    JNIEnv *env, jclass cls, jint isEnglish, jobjectArray command)
{
    static const char text[] = "wrtjni 1.0.0";
    jbyteArray b = (*env)->NewByteArray(env, sizeof text - 1);
    (*env)->SetByteArrayRegion(env, b, 0, sizeof text - 1, (const jbyte *)text);
    return b;
}
