/*
 * maputiljni: geometry on latitude/longitude for the map and the walking navigation
 * (jp.co.draralor.libs.maputil.MapUtilJNILib). Coordinates are ints in milliseconds of arc;
 * the app works in the Tokyo datum (Bessel 1841 ellipsoid).
 */
#include <jni.h>
#include <math.h>

#define MS_PER_DEG 3600000.0
#define DEG2RAD (M_PI / 180.0)
#define NO_PROJECTION (-11)

/* Bessel 1841 (Tokyo datum) and GRS80 (world datum) */
static const double BESSEL_A = 6377397.155, BESSEL_F = 1.0 / 299.152813;
static const double GRS80_A = 6378137.0, GRS80_F = 1.0 / 298.257222101;
/* Tokyo datum origin minus world datum origin, geocentric metres */
static const double TOKYO_DX = -146.414, TOKYO_DY = 507.337, TOKYO_DZ = 680.507;

static double ms2rad(int ms) { return ms / MS_PER_DEG * DEG2RAD; }
static int rad2ms(double rad) { return (int)lround(rad / DEG2RAD * MS_PER_DEG); }

/* meridian (m) and prime vertical (n) radii of curvature on the Bessel ellipsoid */
static void radii(double lat, double *m, double *n)
{
    double e2 = BESSEL_F * (2.0 - BESSEL_F);
    double s = sin(lat);
    double w = sqrt(1.0 - e2 * s * s);
    *m = BESSEL_A * (1.0 - e2) / (w * w * w);
    *n = BESSEL_A / w;
}

/* Hubeny's formula */
static double distance(int lat1, int lon1, int lat2, int lon2)
{
    double m, n;
    double dy = ms2rad(lat1) - ms2rad(lat2);
    double dx = ms2rad(lon1) - ms2rad(lon2);
    radii((ms2rad(lat1) + ms2rad(lat2)) / 2.0, &m, &n);
    dy *= m;
    dx *= n * cos((ms2rad(lat1) + ms2rad(lat2)) / 2.0);
    return sqrt(dx * dx + dy * dy);
}

/*
 * Puts the point and the segment on a local plane (metres, origin at the segment start) and
 * returns the parameter t of the foot of the perpendicular (0 at the start, 1 at the end).
 * fx/fy get the foot clamped to the segment, px/py the point.
 */
struct plane { double lat0, lon0, m, ncos; };

static void plane_init(struct plane *p, int lat, int lon)
{
    double n;
    p->lat0 = ms2rad(lat);
    p->lon0 = ms2rad(lon);
    radii(p->lat0, &p->m, &n);
    p->ncos = n * cos(p->lat0);
}

static double foot(int lat, int lon, int slat, int slon, int elat, int elon,
                   struct plane *pl, double *fx, double *fy, double *px, double *py)
{
    double ex, ey, len2, t;
    plane_init(pl, slat, slon);
    *px = (ms2rad(lon) - pl->lon0) * pl->ncos;
    *py = (ms2rad(lat) - pl->lat0) * pl->m;
    ex = (ms2rad(elon) - pl->lon0) * pl->ncos;
    ey = (ms2rad(elat) - pl->lat0) * pl->m;
    len2 = ex * ex + ey * ey;
    t = len2 > 0.0 ? (*px * ex + *py * ey) / len2 : 0.0;
    double c = t < 0.0 ? 0.0 : (t > 1.0 ? 1.0 : t);
    *fx = ex * c;
    *fy = ey * c;
    return t;
}

JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_maputil_MapUtilJNILib_getProjectionPoint(
    JNIEnv *env, jclass cls, jint lat, jint lon, jint slat, jint slon, jint elat, jint elon, jintArray out)
{
    struct plane pl;
    double fx, fy, px, py;
    double t = foot(lat, lon, slat, slon, elat, elon, &pl, &fx, &fy, &px, &py);
    /* out gets the foot; when the foot falls outside the segment it gets the nearer end */
    jint r[2];
    r[0] = rad2ms(pl.lat0 + fy / pl.m);
    r[1] = pl.ncos > 0.0 ? rad2ms(pl.lon0 + fx / pl.ncos) : slon;
    if (out != NULL && (*env)->GetArrayLength(env, out) >= 2)
        (*env)->SetIntArrayRegion(env, out, 0, 2, r);
    return (t < 0.0 || t > 1.0) ? NO_PROJECTION : 0;
}

JNIEXPORT jfloat JNICALL Java_jp_co_draralor_libs_maputil_MapUtilJNILib_getDistanceOfPtToSegline(
    JNIEnv *env, jclass cls, jint lat, jint lon, jint slat, jint slon, jint elat, jint elon)
{
    struct plane pl;
    double fx, fy, px, py;
    foot(lat, lon, slat, slon, elat, elon, &pl, &fx, &fy, &px, &py);
    return (jfloat)hypot(px - fx, py - fy);
}

JNIEXPORT jfloat JNICALL Java_jp_co_draralor_libs_maputil_MapUtilJNILib_getDistance(
    JNIEnv *env, jclass cls, jint lat1, jint lon1, jint lat2, jint lon2)
{
    return (jfloat)distance(lat1, lon1, lat2, lon2);
}

/* result[0] solar altitude, result[1] azimuth from north, clockwise; degrees */
JNIEXPORT void JNICALL Java_jp_co_draralor_libs_maputil_MapUtilJNILib_getSunPosition(
    JNIEnv *env, jclass cls, jint lat, jint lon, jlong time, jfloatArray result)
{
    double d = time / 86400000.0 - 10957.5;     /* days since J2000.0 */
    double g = (357.529 + 0.98560028 * d) * DEG2RAD;
    double q = 280.459 + 0.98564736 * d;
    double l = (q + 1.915 * sin(g) + 0.020 * sin(2 * g)) * DEG2RAD;
    double e = (23.439 - 0.00000036 * d) * DEG2RAD;
    double ra = atan2(cos(e) * sin(l), cos(l));
    double dec = asin(sin(e) * sin(l));
    double gmst = fmod(18.697374558 + 24.06570982441908 * d, 24.0) * 15.0 * DEG2RAD;
    double h = gmst + ms2rad(lon) - ra;
    double phi = ms2rad(lat);
    double alt = asin(sin(phi) * sin(dec) + cos(phi) * cos(dec) * cos(h));
    double az = atan2(-sin(h), tan(dec) * cos(phi) - sin(phi) * cos(h)) / DEG2RAD;
    jfloat r[2];
    r[0] = (jfloat)(alt / DEG2RAD);
    r[1] = (jfloat)(az < 0 ? az + 360.0 : az);
    if (result != NULL && (*env)->GetArrayLength(env, result) >= 2)
        (*env)->SetFloatArrayRegion(env, result, 0, 2, r);
}

/* geodetic <-> geocentric on an ellipsoid */
static void to_xyz(double a, double f, double lat, double lon, double h, double *x, double *y, double *z)
{
    double e2 = f * (2.0 - f);
    double n = a / sqrt(1.0 - e2 * sin(lat) * sin(lat));
    *x = (n + h) * cos(lat) * cos(lon);
    *y = (n + h) * cos(lat) * sin(lon);
    *z = (n * (1.0 - e2) + h) * sin(lat);
}

static void from_xyz(double a, double f, double x, double y, double z, double *lat, double *lon, double *h)
{
    double e2 = f * (2.0 - f);
    double p = hypot(x, y);
    double n = a;
    int i;
    *lon = atan2(y, x);
    *lat = atan2(z, p * (1.0 - e2));
    *h = 0.0;
    for (i = 0; i < 6; i++) {
        n = a / sqrt(1.0 - e2 * sin(*lat) * sin(*lat));
        *h = p / cos(*lat) - n;
        *lat = atan2(z, p * (1.0 - e2 * n / (n + *h)));
    }
}

/* 3-parameter datum shift through geocentric coordinates; sign +1 Tokyo to world, -1 back */
static jint convert(JNIEnv *env, jint lat, jint lon, jint height, jintArray out, int sign)
{
    double x, y, z, la, lo, h;
    if (sign > 0) {
        to_xyz(BESSEL_A, BESSEL_F, ms2rad(lat), ms2rad(lon), height, &x, &y, &z);
        from_xyz(GRS80_A, GRS80_F, x + TOKYO_DX, y + TOKYO_DY, z + TOKYO_DZ, &la, &lo, &h);
    } else {
        to_xyz(GRS80_A, GRS80_F, ms2rad(lat), ms2rad(lon), height, &x, &y, &z);
        from_xyz(BESSEL_A, BESSEL_F, x - TOKYO_DX, y - TOKYO_DY, z - TOKYO_DZ, &la, &lo, &h);
    }
    jint r[3];
    r[0] = rad2ms(la);
    r[1] = rad2ms(lo);
    r[2] = (jint)lround(h);
    if (out == NULL || (*env)->GetArrayLength(env, out) < 3)
        return -1;
    (*env)->SetIntArrayRegion(env, out, 0, 3, r);
    return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_maputil_MapUtilJNILib_tokyo2itrf(
    JNIEnv *env, jclass cls, jint lat, jint lon, jint height, jintArray out)
{
    return convert(env, lat, lon, height, out, 1);
}

JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_maputil_MapUtilJNILib_itrf2tokyo(
    JNIEnv *env, jclass cls, jint lat, jint lon, jint height, jintArray out)
{
    return convert(env, lat, lon, height, out, -1);
}

/* major << 24 | minor << 16 | patch */
JNIEXPORT jint JNICALL Java_jp_co_draralor_libs_maputil_MapUtilJNILib_getVersion(JNIEnv *env, jclass cls)
{
    return 1 << 24;
}
