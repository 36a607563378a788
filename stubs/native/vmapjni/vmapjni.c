/*
 * Stand-in for the map renderer library (libvmapjni, jp.co.draralor.libs.vmap.VMapJNILib).
 * It draws nothing. It keeps the view state (screen, viewport, centre, zoom, angle, flags, pins,
 * path, position history, colours from the map config) and answers from it, and asks for the
 * tiles in view through the getMapTiles up-call of the VMapLib instance given to initLib.
 *
 * Projection: spherical Mercator over the app's latitude/longitude (ms of arc); at zoom z the
 * world is 256 * scale * 2^z pixels wide; the centre is at the middle of the screen; the angle
 * turns the map clockwise on screen. Tiles are z/x/y (x east, y south) at the whole zoom level.
 * Tile data, map definition and map config bytes are taken as they come (any bytes).
 * Map config text: lines "color <index> <r> <g> <b> [<a>]" fill the colour table
 * (separators: blanks, commas, '='; lines starting with ';' or '#' are comments).
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>

#define MS_PER_DEG 3600000.0
#define DEG2RAD (M_PI / 180.0)
#define COLORS 200
#define MAX_TILES 1024
#define MAX_VISIBLE 256
#define MAX_FLAGS 8

struct tile { int z, x, y, state; };     /* state 0 asked, 1 loading, 2 loaded, -1 retry, -2 gave up */
struct flag { jchar type; int id, lat, lon; };
struct pin { jchar type; int lat, lon, id, icon; };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject vmaplib;                   /* global ref to the VMapLib instance */
static jmethodID getMapTiles;

static struct {
    int w, h, dpi;
    int vl, vt, vr, vb;
    float scale;
    double cx, cy;                        /* centre, world units 0..1 */
    float zoom, angle, tilt, fontsize;
    float minzoom, maxzoom;
    unsigned int defhash;
    int defloaded;
    int colors[COLORS * 4];
} s = { 0, 0, 0, 0, 0, 0, 0, 1.0f, 0.5, 0.5, 16.0f, 0.0f, 0.0f, 1.0f, 0.0f, 22.0f, 0, 0, {0} };

static struct tile tiles[MAX_TILES];
static int ntiles;
static struct flag flags[MAX_FLAGS];
static int nflags;
static struct pin *pins;
static int npins, cappins;
static int *path, npath;                  /* lat/lon pairs */
static int *hist, nhist;
static int nhighlights;

#define LOCK() pthread_mutex_lock(&lock)
#define UNLOCK() pthread_mutex_unlock(&lock)

/* ---- projection ---- */

static double world_px(void) { return 256.0 * s.scale * pow(2.0, s.zoom); }
static double half_w(void) { return s.w > 0 ? s.w / 2.0 : 0.0; }
static double half_h(void) { return s.h > 0 ? s.h / 2.0 : 0.0; }

static void ll2world(int lat, int lon, double *wx, double *wy)
{
    double la = lat / MS_PER_DEG * DEG2RAD;
    if (la > 1.4844) la = 1.4844;         /* 85.05 degrees */
    if (la < -1.4844) la = -1.4844;
    *wx = lon / MS_PER_DEG / 360.0 + 0.5;
    *wy = 0.5 - log(tan(M_PI / 4 + la / 2)) / (2 * M_PI);
}

static void world2ll(double wx, double wy, int *lat, int *lon)
{
    *lon = (int)lround((wx - 0.5) * 360.0 * MS_PER_DEG);
    *lat = (int)lround(atan(sinh(M_PI * (1 - 2 * wy))) / DEG2RAD * MS_PER_DEG);
}

static void world2screen(double wx, double wy, double *sx, double *sy)
{
    double a = s.angle * DEG2RAD, dx = (wx - s.cx) * world_px(), dy = (wy - s.cy) * world_px();
    if (dx > world_px() / 2) dx -= world_px();    /* nearest copy across the date line */
    if (dx < -world_px() / 2) dx += world_px();
    *sx = half_w() + dx * cos(a) - dy * sin(a);
    *sy = half_h() + dx * sin(a) + dy * cos(a);
}

static void screen2world(double sx, double sy, double *wx, double *wy)
{
    double a = s.angle * DEG2RAD, dx = sx - half_w(), dy = sy - half_h();
    *wx = s.cx + (dx * cos(a) + dy * sin(a)) / world_px();
    *wy = s.cy + (-dx * sin(a) + dy * cos(a)) / world_px();
}

static void set_centre(double wx, double wy)
{
    s.cx = wx - floor(wx);
    s.cy = wy < 0 ? 0 : (wy > 1 ? 1 : wy);
}

/* the map content moves by (dx, dy) screen pixels */
static void move_by(double dx, double dy)
{
    double wx, wy;
    screen2world(half_w() - dx, half_h() - dy, &wx, &wy);
    set_centre(wx, wy);
}

static float clamp_zoom(float z)
{
    if (z < s.minzoom) z = s.minzoom;
    if (z > s.maxzoom) z = s.maxzoom;
    return z;
}

/* ---- tiles ---- */

static struct tile *find_tile(int z, int x, int y)
{
    int i;
    for (i = 0; i < ntiles; i++)
        if (tiles[i].z == z && tiles[i].x == x && tiles[i].y == y)
            return &tiles[i];
    return NULL;
}

static struct tile *add_tile(int z, int x, int y, int state)
{
    struct tile *t = find_tile(z, x, y);
    if (t == NULL) {
        if (ntiles == MAX_TILES)
            ntiles = 0;                   /* forget everything; tiles in view are asked again */
        t = &tiles[ntiles++];
        t->z = z; t->x = x; t->y = y;
    }
    t->state = state;
    return t;
}

/* fills req with z,x,y of the tiles in view still to be fetched; returns their count, or 0 when
 * nothing new is needed since the last request */
static int tiles_to_request(int *req)
{
    double x0 = 1e9, y0 = 1e9, x1 = -1e9, y1 = -1e9, wx, wy;
    double cs[4][2] = { {0, 0}, {s.w, 0}, {0, s.h}, {s.w, s.h} };
    int i, tx, ty, n, z, count = 0, fresh = 0, visible = 0;
    int vis[MAX_VISIBLE][2];
    if (s.w <= 0 || s.h <= 0)
        return 0;
    z = (int)floor(s.zoom);
    if (z < 0) z = 0;
    if (z > 30) z = 30;
    n = 1 << z;
    for (i = 0; i < 4; i++) {
        screen2world(cs[i][0], cs[i][1], &wx, &wy);
        if (wx < x0) x0 = wx;
        if (wx > x1) x1 = wx;
        if (wy < y0) y0 = wy;
        if (wy > y1) y1 = wy;
    }
    for (ty = (int)floor(y0 * n); ty <= (int)floor(y1 * n); ty++) {
        if (ty < 0 || ty >= n) continue;
        for (tx = (int)floor(x0 * n); tx <= (int)floor(x1 * n); tx++) {
            int x = ((tx % n) + n) % n;
            struct tile *t;
            if (visible == MAX_VISIBLE) break;
            vis[visible][0] = x; vis[visible][1] = ty; visible++;
            t = find_tile(z, x, ty);
            if (t == NULL || t->state == -1) {
                add_tile(z, x, ty, 0);
                fresh = 1;
            }
        }
    }
    if (!fresh)
        return 0;
    /* a new request replaces the queue, so tiles asked earlier but out of view are forgotten */
    for (i = 0; i < ntiles; i++) {
        int j, keep = 0;
        if (tiles[i].state != 0) continue;
        for (j = 0; j < visible; j++)
            if (tiles[i].z == z && tiles[i].x == vis[j][0] && tiles[i].y == vis[j][1]) keep = 1;
        if (!keep) tiles[i--] = tiles[--ntiles];
    }
    for (i = 0; i < visible; i++) {
        struct tile *t = find_tile(z, vis[i][0], vis[i][1]);
        if (t != NULL && t->state == 0) {
            req[count * 3] = z; req[count * 3 + 1] = vis[i][0]; req[count * 3 + 2] = vis[i][1];
            count++;
        }
    }
    return count;
}

static void request_tiles(JNIEnv *env)
{
    int req[MAX_VISIBLE * 3], n;
    LOCK();
    n = vmaplib != NULL ? tiles_to_request(req) : 0;
    UNLOCK();
    if (n > 0) {
        jintArray arr = (*env)->NewIntArray(env, n * 3);
        if (arr == NULL) return;
        (*env)->SetIntArrayRegion(env, arr, 0, n * 3, req);
        (*env)->CallVoidMethod(env, vmaplib, getMapTiles, arr);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteLocalRef(env, arr);
    }
}

/* ---- library set-up ---- */

JNIEXPORT void JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_initLib(
    JNIEnv *env, jclass cls, jobject lib, jint w, jint h, jfloat scale)
{
    jclass c = (*env)->GetObjectClass(env, lib);
    jmethodID mid = (*env)->GetMethodID(env, c, "getMapTiles", "([I)V");
    if (mid == NULL) return;
    LOCK();
    if (vmaplib != NULL) (*env)->DeleteGlobalRef(env, vmaplib);
    vmaplib = (*env)->NewGlobalRef(env, lib);
    getMapTiles = mid;
    s.w = w; s.h = h;
    s.vl = 0; s.vt = 0; s.vr = w; s.vb = h;
    s.scale = scale > 0 ? scale : 1.0f;
    ntiles = 0;
    UNLOCK();
}

JNIEXPORT void JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_setScreen(
    JNIEnv *env, jclass cls, jint w, jint h, jint dpi)
{
    LOCK(); s.w = w; s.h = h; s.dpi = dpi; UNLOCK();
}

JNIEXPORT void JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_setViewport(
    JNIEnv *env, jclass cls, jint l, jint t, jint r, jint b)
{
    LOCK(); s.vl = l; s.vt = t; s.vr = r; s.vb = b; UNLOCK();
}

JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_getVersion(JNIEnv *env, jclass cls)
{
    return 1 << 24;
}

static int parse_config(const char *p, long len)
{
    long i = 0;
    int count = 0;
    while (i < len) {
        char line[256];
        int n = 0, k = 0;
        long v[6];
        char *tok, *save;
        while (i < len && p[i] != '\n') {
            if (n < (int)sizeof(line) - 1) line[n++] = p[i];
            i++;
        }
        i++;
        line[n] = 0;
        tok = strtok_r(line, " \t\r,=", &save);
        if (tok == NULL || tok[0] == ';' || tok[0] == '#' || strcasecmp(tok, "color") != 0)
            continue;
        while (k < 5 && (tok = strtok_r(NULL, " \t\r,=", &save)) != NULL)
            v[k++] = strtol(tok, NULL, 0);
        if (k < 4 || v[0] < 0 || v[0] >= COLORS)
            continue;
        s.colors[v[0] * 4] = (int)v[1];
        s.colors[v[0] * 4 + 1] = (int)v[2];
        s.colors[v[0] * 4 + 2] = (int)v[3];
        s.colors[v[0] * 4 + 3] = k == 5 ? (int)v[4] : 255;
        count++;
    }
    return count;
}

JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_loadMapConfig(
    JNIEnv *env, jclass cls, jobject buf, jint len)
{
    const char *p = buf != NULL ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    int i;
    if (p == NULL || len < 0) return -1;
    LOCK();
    for (i = 0; i < COLORS; i++) {        /* black, with white at 24 and clear at 31 (SubFunc) */
        int v = i == 24 ? 255 : 0;
        s.colors[i * 4] = s.colors[i * 4 + 1] = s.colors[i * 4 + 2] = v;
        s.colors[i * 4 + 3] = i == 31 ? 0 : 255;
    }
    parse_config(p, len);
    UNLOCK();
    return 0;
}

/* mode 0 from the cache, 1 downloaded; returns 1 when a downloaded definition differs from the
 * cached one, so the tile cache is cleared */
JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_loadMapDef(
    JNIEnv *env, jclass cls, jint mode, jobject buf, jint len)
{
    const unsigned char *p = buf != NULL ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    unsigned int h = 2166136261u;
    int i, ret = 0;
    if (p == NULL || len < 0) return -1;
    for (i = 0; i < len; i++)
        h = (h ^ p[i]) * 16777619u;
    LOCK();
    if (mode == 1 && s.defloaded && s.defhash != h)
        ret = 1;
    if (ret == 1) ntiles = 0;
    s.defhash = h;
    s.defloaded = 1;
    UNLOCK();
    return ret;
}

JNIEXPORT void JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_setTexture(
    JNIEnv *env, jclass cls, jint x, jint y, jint z, jint flag, jintArray a, jintArray b, jintArray c, jobject bmp)
{
}

JNIEXPORT jboolean JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_loadMapData(
    JNIEnv *env, jclass cls, jint z, jint x, jint y, jint state, jobject bmp, jobject buf, jint len)
{
    if (state == 2 && (buf == NULL || len <= 0 || (*env)->GetDirectBufferAddress(env, buf) == NULL))
        return JNI_FALSE;
    if (state != 1 && state != 2 && state != -1 && state != -2)
        return JNI_FALSE;
    LOCK();
    add_tile(z, x, y, state);
    UNLOCK();
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_getMapColorIndex(
    JNIEnv *env, jclass cls, jintArray out)
{
    jsize n;
    if (out == NULL) return;
    n = (*env)->GetArrayLength(env, out);
    LOCK();
    (*env)->SetIntArrayRegion(env, out, 0, n < COLORS * 4 ? n : COLORS * 4, s.colors);
    UNLOCK();
}

/* ---- drawing (nothing is drawn; rendering asks for the tiles in view) ---- */

JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_createMapImage(
    JNIEnv *env, jclass cls, jint w, jint h, jintArray buf)
{
    return -1;
}

JNIEXPORT void JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_renderMap(JNIEnv *env, jclass cls)
{
    request_tiles(env);
}

JNIEXPORT void JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_renderMapEx(
    JNIEnv *env, jclass cls, jint flags, jint negflags)
{
    request_tiles(env);
}

JNIEXPORT void JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_setMapFontSize(
    JNIEnv *env, jclass cls, jfloat size)
{
    LOCK(); s.fontsize = size; UNLOCK();
}

/* ---- moving ---- */

/* (px, py) to (x, y) is the drag, in screen pixels */
JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_moveMap(
    JNIEnv *env, jclass cls, jfloat px, jfloat py, jfloat x, jfloat y)
{
    LOCK(); move_by(x - px, y - py); UNLOCK();
    return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_moveMapByLL(
    JNIEnv *env, jclass cls, jint lat, jint lon, jfloat unused)
{
    double wx, wy;
    ll2world(lat, lon, &wx, &wy);
    LOCK(); set_centre(wx, wy); UNLOCK();
    return 0;
}

JNIEXPORT jfloat JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_getMapValue(JNIEnv *env, jclass cls, jint type)
{
    float v = 0;
    LOCK();
    if (type == 1) v = s.zoom;
    if (type == 2) v = s.angle;
    UNLOCK();
    return v;
}

/* 9002/9004 minimum zoom, 9003/9005 maximum zoom; value = whole + hundredths / 100 */
JNIEXPORT void JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_setLibConfig(
    JNIEnv *env, jclass cls, jint key, jint whole, jint hundredths)
{
    float v = whole + hundredths / 100.0f;
    LOCK();
    if (key == 9002) s.minzoom = v;
    if (key == 9003) s.maxzoom = v;
    s.zoom = clamp_zoom(s.zoom);
    UNLOCK();
}

/* type 0 sets the zoom level, type 1 multiplies the scale */
JNIEXPORT jfloat JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_setZoom(
    JNIEnv *env, jclass cls, jint type, jfloat z)
{
    float r;
    LOCK();
    if (type == 0) s.zoom = clamp_zoom(z);
    else if (type == 1 && z > 0) s.zoom = clamp_zoom(s.zoom + (float)log2(z));
    r = s.zoom;
    UNLOCK();
    return r;
}

JNIEXPORT jfloat JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_rotateMap(
    JNIEnv *env, jclass cls, jint type, jfloat angle)
{
    LOCK(); s.angle = angle; UNLOCK();
    return angle;
}

JNIEXPORT jfloat JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_rotateMapX(
    JNIEnv *env, jclass cls, jint type, jfloat angle)
{
    LOCK(); s.tilt = angle; UNLOCK();
    return angle;
}

JNIEXPORT void JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_getLLPosition(
    JNIEnv *env, jclass cls, jfloat x, jfloat y, jintArray out)
{
    double wx, wy;
    jint r[2];
    LOCK(); screen2world(x, y, &wx, &wy); UNLOCK();
    world2ll(wx - floor(wx), wy, &r[0], &r[1]);
    if (out != NULL && (*env)->GetArrayLength(env, out) >= 2)
        (*env)->SetIntArrayRegion(env, out, 0, 2, r);
}

JNIEXPORT void JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_getScreenPosition(
    JNIEnv *env, jclass cls, jint lat, jint lon, jfloatArray out)
{
    double wx, wy, sx, sy;
    jfloat r[2];
    ll2world(lat, lon, &wx, &wy);
    LOCK(); world2screen(wx, wy, &sx, &sy); UNLOCK();
    r[0] = (jfloat)sx; r[1] = (jfloat)sy;
    if (out != NULL && (*env)->GetArrayLength(env, out) >= 2)
        (*env)->SetFloatArrayRegion(env, out, 0, 2, r);
}

/* ---- things on the map ---- */

JNIEXPORT void JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_clearHighlightStrings(JNIEnv *env, jclass cls)
{
    LOCK(); nhighlights = 0; UNLOCK();
}

/* called with the label's lat, lon, text and sub text */
JNIEXPORT void JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_setHighlightString(
    JNIEnv *env, jclass cls, jint lat, jint lon, jbyteArray text, jbyteArray sub)
{
    LOCK(); nhighlights++; UNLOCK();
}

JNIEXPORT void JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_setFlag(
    JNIEnv *env, jclass cls, jchar type, jint id, jint lat, jint lon)
{
    int i;
    LOCK();
    for (i = 0; i < nflags && flags[i].type != type; i++)
        ;
    if (i < MAX_FLAGS) {
        flags[i].type = type; flags[i].id = id; flags[i].lat = lat; flags[i].lon = lon;
        if (i == nflags) nflags++;
    }
    UNLOCK();
}

JNIEXPORT void JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_clearFlag(JNIEnv *env, jclass cls, jchar type)
{
    int i;
    LOCK();
    for (i = 0; i < nflags; i++)
        if (flags[i].type == type) flags[i--] = flags[--nflags];
    UNLOCK();
}

JNIEXPORT void JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_setIcons(
    JNIEnv *env, jclass cls, jchar type, jint idx, jobject bmp)
{
}

/* called with type, lat, lon, pin id, icon number */
JNIEXPORT void JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_setPointPin(
    JNIEnv *env, jclass cls, jchar type, jint lat, jint lon, jint id, jint icon)
{
    LOCK();
    if (npins == cappins) {
        struct pin *p = realloc(pins, (cappins * 2 + 16) * sizeof *pins);
        if (p == NULL) { UNLOCK(); return; }
        pins = p;
        cappins = cappins * 2 + 16;
    }
    pins[npins].type = type; pins[npins].lat = lat; pins[npins].lon = lon;
    pins[npins].id = id; pins[npins].icon = icon;
    npins++;
    UNLOCK();
}

JNIEXPORT void JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_clearPointPins(JNIEnv *env, jclass cls, jchar type)
{
    int i, n = 0;
    LOCK();
    for (i = 0; i < npins; i++)
        if (pins[i].type != type) pins[n++] = pins[i];
    npins = n;
    UNLOCK();
}

static int hit(int lat, int lon, double x, double y, double half)
{
    double wx, wy, sx, sy;
    ll2world(lat, lon, &wx, &wy);
    world2screen(wx, wy, &sx, &sy);
    /* icons stand on their point: half wide either side, twice half high above it */
    return fabs(x - sx) <= half && y <= sy + half / 2 && y >= sy - 2 * half;
}

/* (type << 16) | id of the topmost pin or start/goal flag ('F', 0 start, 1 goal) under the
 * point; '-' << 16 when there is none */
JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_getIconId(
    JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat half)
{
    int i, r = '-' << 16;
    LOCK();
    for (i = npins - 1; i >= 0 && r == ('-' << 16); i--)
        if (hit(pins[i].lat, pins[i].lon, x, y, half))
            r = (pins[i].type << 16) | (pins[i].id & 0xffff);
    for (i = 0; i < nflags && r == ('-' << 16); i++)
        if ((flags[i].type == 'S' || flags[i].type == 'G') && hit(flags[i].lat, flags[i].lon, x, y, half))
            r = ('F' << 16) | (flags[i].type == 'S' ? 0 : 1);
    UNLOCK();
    return r;
}

JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_saveMapFile(JNIEnv *env, jclass cls, jstring name)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_getCharSet(JNIEnv *env, jclass cls)
{
    return 2;
}

static void copy_ints(JNIEnv *env, jintArray arr, int **dst, int *n)
{
    jsize len = arr != NULL ? (*env)->GetArrayLength(env, arr) : 0;
    int *p = len > 0 ? malloc(len * sizeof(int)) : NULL;
    if (p != NULL) (*env)->GetIntArrayRegion(env, arr, 0, len, p);
    LOCK();
    free(*dst);
    *dst = p;
    *n = p != NULL ? len / 2 : 0;
    UNLOCK();
}

JNIEXPORT void JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_setPosHistory(JNIEnv *env, jclass cls, jintArray pos)
{
    copy_ints(env, pos, &hist, &nhist);
}

JNIEXPORT void JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_clearPosHistory(JNIEnv *env, jclass cls)
{
    copy_ints(env, NULL, &hist, &nhist);
}

JNIEXPORT void JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_setPath(JNIEnv *env, jclass cls, jintArray p)
{
    copy_ints(env, p, &path, &npath);
}

JNIEXPORT void JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_setPathAttr(
    JNIEnv *env, jclass cls, jint seg, jint attr, jint width, jint color)
{
}

JNIEXPORT void JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_clearPath(JNIEnv *env, jclass cls)
{
    copy_ints(env, NULL, &path, &npath);
}

/*
 * Centres the path in the area (x, y, w, h) of the screen. With fit the zoom is the one at which
 * the path just fills the area; without, the zoom only goes down if the path does not fit.
 */
JNIEXPORT void JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_adjustMapToPath(
    JNIEnv *env, jclass cls, jint w, jint h, jint x, jint y, jboolean fit)
{
    double x0 = 1e9, y0 = 1e9, x1 = -1e9, y1 = -1e9, mx, my, ex = 0, ey = 0;
    double a, wx, wy;
    int i;
    LOCK();
    if (npath < 1 || w <= 0 || h <= 0) { UNLOCK(); return; }
    a = s.angle * DEG2RAD;
    for (i = 0; i < npath; i++) {
        ll2world(path[i * 2], path[i * 2 + 1], &wx, &wy);
        if (wx < x0) x0 = wx;
        if (wx > x1) x1 = wx;
        if (wy < y0) y0 = wy;
        if (wy > y1) y1 = wy;
    }
    mx = (x0 + x1) / 2;
    my = (y0 + y1) / 2;
    for (i = 0; i < npath; i++) {          /* extent on screen axes, world units */
        double dx, dy;
        ll2world(path[i * 2], path[i * 2 + 1], &wx, &wy);
        dx = fabs((wx - mx) * cos(a) - (wy - my) * sin(a));
        dy = fabs((wx - mx) * sin(a) + (wy - my) * cos(a));
        if (dx > ex) ex = dx;
        if (dy > ey) ey = dy;
    }
    if (ex > 0 || ey > 0) {
        double px = ex > 0 ? w * 0.45 / ex : 1e12, py = ey > 0 ? h * 0.45 / ey : 1e12;
        float zf = (float)log2((px < py ? px : py) / (256.0 * s.scale));
        if (fit || s.zoom > zf)
            s.zoom = clamp_zoom(zf);
    }
    set_centre(mx, my);
    move_by(x + w / 2.0 - half_w(), y + h / 2.0 - half_h());
    UNLOCK();
}

/* bearing from the first point to the second, degrees clockwise from north, 0 to 360 */
JNIEXPORT jfloat JNICALL Java_jp_co_draralor_libs_vmap_VMapJNILib_getAngleByLL(
    JNIEnv *env, jclass cls, jint lat1, jint lon1, jint lat2, jint lon2)
{
    double la = (lat1 + lat2) / 2.0 / MS_PER_DEG * DEG2RAD;
    double dx = (double)(lon2 - lon1) * cos(la), dy = (double)(lat2 - lat1);
    double deg = atan2(dx, dy) / DEG2RAD;
    return (jfloat)(deg < 0 ? deg + 360.0 : deg);
}
