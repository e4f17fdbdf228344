/*
 * glbuffer.c - stand-in for the missing native map renderer / map engine "glbuffer".
 *
 * Used by com.priravio.views.GLMapView (System.loadLibrary("glbuffer")), whose static natives
 * are called by GLMapView.GLRenderer, Navigation_Route, Navigation_UI, BillingImpl,
 * InAppManager and Core_DB. It draws nothing and has no map data: it keeps what it is told and
 * answers from that.
 *
 * Conventions (taken from the Java callers):
 *  - Setters take (x, y) = (lon, lat) in degrees (native_set_position_only(lon, lat));
 *    native_start takes (lat, lon). Getters answer lat first: native_get_position() is
 *    [lat, lon, bearing, speed, accuracy] (Navigation_Route reads [0] = lat, [1] = lon);
 *    native_get_center() and native_getlatlon() are [lat, lon].
 *  - Plain (x, y) queries (native_get_objects, native_getlatlon, native_over_position,
 *    native_getUserPOI, native_get_NFZ_point, native_get_hiddenPOIs) are screen pixels, origin
 *    top left; the *_lonlat query and the add_* calls are lon/lat; radii of the lon/lat query are
 *    degrees (the road locking in Navigation_Route passes 0.00039).
 *  - Zoom grows outwards (road locking is skipped when native_get_zoom() > 5):
 *    metres per pixel = 0.5 * 2^zoom, zoom clamped to [0, 20]. The map is turned by the roll
 *    (heading up), the view angle (tilt) is kept but not used for projection. The centre offset
 *    is in half-view units: (-0.5, 0) puts the centre at a quarter of the width (Navigation_UI).
 *  - Object topology comes from the last route (native_add_route) and the maneuver pairs
 *    (native_add_route_maneuvers): route way k runs from junction k+1 to junction k+2, so
 *    consecutive ways share one junction; a maneuver pair (a, b) not already adjacent on the
 *    route shares junction MAN_BASE + pair index; any other object id x >= 0 has a junction of
 *    its own, -2 - x. native_get_object_junctions never returns an empty array
 *    (Navigation_Route indexes [0] of it); native_getRouteLevel / native_getMaxSpeed derive from
 *    the route's average speed (tr_length m / tr_time s). There is no type, one-way, forbidden,
 *    legal-speed or elevation data, so those answers are false / 0.
 * One mutex guards all state; every returned array is non-null.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_priravio_views_GLMapView_##name
#define ARGS JNIEnv *env __attribute__((unused)), jclass cls __attribute__((unused))
#define LOCK pthread_mutex_lock(&mu)
#define UNLOCK pthread_mutex_unlock(&mu)
#define MAXN 256                 /* POIs, NFZ points, routing lines, features, tracks */
#define MAXJ 64                  /* junctions per object / objects per answer */
#define ROUTE_MAX (1 << 22)
#define MAN_BASE (1 << 23)
#define M_PER_DEG 111320.0
#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

/* view and position */
static int w, h, started, data_ready, dirty = 1, follow = 1, has_pos;
static float zoom = 2, bearing, roll, view_angle, speed, accuracy, text_scale = 1, icon_scale = 1;
static float pos_lat, pos_lon, c_lat, c_lon, off_x, off_y;
/* other settings that are only kept */
static int map_detail, moving_method, hour, sunrise, sunset, day = 1, terrain, elev_mode, feat_moved;
static int lowmem_count, cache_clears;
static char lang[64], key[256], style[1024], path[1024], addon_path[1024], user_path[1024];
static char dbs[32][1024];
static int ndb;
/* route, maneuvers */
static jint *route, *man;
static unsigned char *man_joined;
static int nroute, nman;
static float route_len, route_time;
/* user POIs, NFZ points, routing lines, features, tracks */
static struct { int type; float x, y; } poi[MAXN];
static struct { int id; float x, y; } nfz[MAXN];
static struct { int id; float x0, y0, x1, y1; } rline[MAXN];
static struct { int n, length, time; } track[MAXN];
static int npoi, nnfz, nrline, features[MAXN], nfeat, ntrack;

/* ---- helpers ---- */
static jintArray ints(JNIEnv *env, const jint *v, int n)
{
    jintArray a = (*env)->NewIntArray(env, n);
    if (a && n > 0) (*env)->SetIntArrayRegion(env, a, 0, n, v);
    return a;
}
static jfloatArray floats(JNIEnv *env, const jfloat *v, int n)
{
    jfloatArray a = (*env)->NewFloatArray(env, n);
    if (a && n > 0) (*env)->SetFloatArrayRegion(env, a, 0, n, v);
    return a;
}
static jint *copy_ints(JNIEnv *env, jintArray a, int *n)   /* malloc'd copy, NULL if empty */
{
    jint *v;
    *n = a ? (int)(*env)->GetArrayLength(env, a) : 0;
    if (*n > ROUTE_MAX) *n = ROUTE_MAX;
    if (*n <= 0 || !(v = malloc(sizeof(jint) * (size_t)*n))) { *n = 0; return NULL; }
    (*env)->GetIntArrayRegion(env, a, 0, *n, v);
    return v;
}
static void copy_str(JNIEnv *env, jstring s, char *dst, size_t cap)
{
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    dst[0] = 0;
    if (!c) return;
    strncpy(dst, c, cap - 1);
    dst[cap - 1] = 0;
    (*env)->ReleaseStringUTFChars(env, s, c);
}
static int add_unique(jint *v, int n, jint x)
{
    int i;
    for (i = 0; i < n; i++) if (v[i] == x) return n;
    if (n < MAXJ) v[n++] = x;
    return n;
}
static float norm360(float a) { a = fmodf(a, 360.0f); return a < 0 ? a + 360.0f : a; }
static double mpp(void) { return 0.5 * pow(2.0, zoom); }
static double view_w(void) { return w > 0 ? w : 256; }
static double view_h(void) { return h > 0 ? h : 256; }
static double coslat(double lat) { double c = cos(lat * M_PI / 180.0); return c < 0.01 ? 0.01 : c; }

static void screen_to_geo(double sx, double sy, double *lat, double *lon)
{
    double r = roll * M_PI / 180.0, m = mpp();
    double dx = sx - view_w() / 2 * (1 + off_x), up = -(sy - view_h() / 2 * (1 + off_y));
    double e = (dx * cos(r) + up * sin(r)) * m, n = (-dx * sin(r) + up * cos(r)) * m;
    *lat = c_lat + n / M_PER_DEG;
    *lon = c_lon + e / (M_PER_DEG * coslat(c_lat));
}
static void geo_to_screen(double lat, double lon, double *sx, double *sy)
{
    double r = roll * M_PI / 180.0, m = mpp();
    double e = (lon - c_lon) * M_PER_DEG * coslat(c_lat) / m, n = (lat - c_lat) * M_PER_DEG / m;
    *sx = view_w() / 2 * (1 + off_x) + e * cos(r) - n * sin(r);
    *sy = view_h() / 2 * (1 + off_y) - (e * sin(r) + n * cos(r));
}
/* distance in metres from (lon, lat) to the segment (x0,y0)-(x1,y1), all in degrees */
static double seg_dist(double lon, double lat, double x0, double y0, double x1, double y1)
{
    double k = coslat(lat) * M_PER_DEG;
    double ax = (x0 - lon) * k, ay = (y0 - lat) * M_PER_DEG, bx = (x1 - lon) * k, by = (y1 - lat) * M_PER_DEG;
    double dx = bx - ax, dy = by - ay, l2 = dx * dx + dy * dy, t = 0;
    if (l2 > 0) t = -(ax * dx + ay * dy) / l2;
    if (t < 0) t = 0;
    if (t > 1) t = 1;
    return hypot(ax + t * dx, ay + t * dy);
}
static double tolerance_m(void) { return 24.0 * (icon_scale > 0 ? icon_scale : 1) * mpp(); }

static int on_route(jint id)
{
    int i;
    for (i = 0; i < nroute; i++) if (route[i] == id) return 1;
    return 0;
}
static double route_kmh(void) { return route_time > 0 && route_len > 0 ? route_len / route_time * 3.6 : 0; }
static unsigned long long pair_key(jint a, jint b)
{
    if (a > b) { jint t = a; a = b; b = t; }
    return ((unsigned long long)(unsigned int)a << 32) | (unsigned int)b;
}
static int cmp_key(const void *x, const void *y)
{
    unsigned long long a = *(const unsigned long long *)x, b = *(const unsigned long long *)y;
    return a < b ? -1 : a > b;
}
/* marks the maneuver pairs whose ways are already adjacent on the route (sorted route pairs) */
static void recompute_joined(void)
{
    unsigned long long *keys = nroute > 1 ? malloc(sizeof *keys * (size_t)(nroute - 1)) : NULL;
    int m, k;
    for (k = 0; keys && k + 1 < nroute; k++) keys[k] = pair_key(route[k], route[k + 1]);
    if (keys) qsort(keys, (size_t)(nroute - 1), sizeof *keys, cmp_key);
    for (m = 0; m < nman; m++) {
        unsigned long long key = pair_key(man[2 * m], man[2 * m + 1]);
        man_joined[m] = man[2 * m] == man[2 * m + 1] ||
            (keys && bsearch(&key, keys, (size_t)(nroute - 1), sizeof *keys, cmp_key) != NULL);
    }
    free(keys);
}
static int find_rline(int id)
{
    int i;
    for (i = 0; i < nrline; i++) if (rline[i].id == id) return i;
    return -1;
}
/* objects (routing lines) within r metres of (lon, lat) */
static int objects_near(double lon, double lat, double r, jint *out)
{
    int i, n = 0;
    for (i = 0; i < nrline && n < MAXJ; i++)
        if (seg_dist(lon, lat, rline[i].x0, rline[i].y0, rline[i].x1, rline[i].y1) <= r) n = add_unique(out, n, rline[i].id);
    return n;
}
/* index of the user POI nearest to screen point (x, y) within the tap tolerance, or -1 */
static int poi_at(double x, double y, jint *all, int *nall)
{
    double lat, lon, best = tolerance_m();
    int i, found = -1;
    screen_to_geo(x, y, &lat, &lon);
    if (nall) *nall = 0;
    for (i = 0; i < npoi; i++) {
        double d = seg_dist(lon, lat, poi[i].x, poi[i].y, poi[i].x, poi[i].y);
        if (d <= tolerance_m() && all && *nall < MAXJ) all[(*nall)++] = i;
        if (d <= best) { best = d; found = i; }
    }
    return found;
}
/* [centre lat, centre lon, zoom, min lat, min lon, max lat, max lon] of a view showing the box */
static jfloatArray fit(JNIEnv *env, double la0, double lo0, double la1, double lo1)
{
    double wm = (lo1 - lo0) * M_PER_DEG * coslat((la0 + la1) / 2), hm = (la1 - la0) * M_PER_DEG;
    double need = fmax(wm / (view_w() * 0.9), hm / (view_h() * 0.9)), z = need > 0 ? log2(need / 0.5) : zoom;
    jfloat v[7];
    v[0] = (jfloat)((la0 + la1) / 2); v[1] = (jfloat)((lo0 + lo1) / 2);
    v[2] = (jfloat)(z < 0 ? 0 : z > 20 ? 20 : z);
    v[3] = (jfloat)la0; v[4] = (jfloat)lo0; v[5] = (jfloat)la1; v[6] = (jfloat)lo1;
    return floats(env, v, 7);
}
static void box_add(double lat, double lon, double *b)
{
    if (lat < b[0]) b[0] = lat;
    if (lon < b[1]) b[1] = lon;
    if (lat > b[2]) b[2] = lat;
    if (lon > b[3]) b[3] = lon;
}
static void set_pos(float x, float y)
{
    if (!isfinite(x) || !isfinite(y)) return;
    pos_lon = x; pos_lat = y; has_pos = 1;
    if (follow) { c_lon = x; c_lat = y; }
    dirty = 1;
}

/* ---- rendering / lifecycle ---- */
FN(void, native_1gl_1resize)(ARGS, jint ww, jint hh) { LOCK; w = ww > 0 ? ww : 0; h = hh > 0 ? hh : 0; dirty = 1; UNLOCK; }
FN(void, native_1start)(ARGS, jdouble lat, jdouble lon)
{
    LOCK; started = 1; follow = 1; set_pos((float)lon, (float)lat); UNLOCK;
}
FN(void, native_1initData)(ARGS) { LOCK; data_ready = 1; dirty = 1; UNLOCK; }
FN(void, native_1gl_1render)(ARGS) { LOCK; dirty = 0; UNLOCK; }
FN(jboolean, native_1gl_1changed)(ARGS) { int d; LOCK; d = dirty; UNLOCK; return d ? JNI_TRUE : JNI_FALSE; }
/* ready = started and not released: onSurfaceCreated releases, its wait loop ends at once,
 * then initData + start make it ready again. */
FN(jboolean, native_1isGLReady)(ARGS) { int r; LOCK; r = started; UNLOCK; return r ? JNI_TRUE : JNI_FALSE; }
FN(void, native_1release)(ARGS) { LOCK; started = 0; data_ready = 0; UNLOCK; }
FN(void, native_1clear_1cache)(ARGS) { LOCK; cache_clears++; dirty = 1; UNLOCK; }
FN(void, native_1force_1update)(ARGS) { LOCK; dirty = 1; UNLOCK; }
FN(void, native_1lowmem_1condition)(ARGS) { LOCK; lowmem_count++; cache_clears++; dirty = 1; UNLOCK; }

/* ---- simple settings ---- */
#define SET_BOOL(name, var) FN(void, name)(ARGS, jboolean b) { LOCK; var = b ? 1 : 0; dirty = 1; UNLOCK; }
#define SET_INT(name, var) FN(void, name)(ARGS, jint v) { LOCK; var = v; dirty = 1; UNLOCK; }
#define SET_FLOAT(name, var, expr) FN(void, name)(ARGS, jfloat v) { LOCK; if (isfinite(v)) { var = (expr); dirty = 1; } UNLOCK; }
#define SET_STR(name, var) FN(void, name)(ARGS, jstring s) { char t[sizeof var]; copy_str(env, s, t, sizeof t); LOCK; memcpy(var, t, sizeof t); dirty = 1; UNLOCK; }
SET_BOOL(native_1setfeaturesmoved, feat_moved)
SET_BOOL(native_1show_1terrain, terrain)
SET_BOOL(native_1set_1elevation_1mode, elev_mode)
SET_BOOL(native_1set_1day_1color, day)
SET_INT(native_1set_1map_1detail, map_detail)
SET_INT(native_1set_1moving_1method, moving_method)
SET_FLOAT(native_1set_1text_1scale, text_scale, v > 0 ? v : text_scale)
SET_FLOAT(native_1set_1icon_1scale, icon_scale, v > 0 ? v : icon_scale)
SET_FLOAT(native_1set_1accuracy, accuracy, v)
SET_FLOAT(native_1set_1bearing, bearing, norm360(v))
SET_FLOAT(native_1gl_1set_1roll, roll, norm360(v))
SET_FLOAT(native_1set_1view_1angle, view_angle, v < 0 ? 0 : v > 89 ? 89 : v)
SET_STR(native_1setlang, lang)
SET_STR(native_1setkey, key)
SET_STR(native_1setstylefile, style)
SET_STR(native_1setpath, path)
SET_STR(native_1setaddonpath, addon_path)
SET_STR(native_1set_1user_1data_1path, user_path)
FN(void, native_1set_1time_1date)(ARGS, jint hr, jint sr, jint ss)
{
    LOCK; hour = hr; sunrise = sr; sunset = ss;
    if (sr < ss) day = hr >= sr && hr < ss;   /* day colours between sunrise and sunset */
    dirty = 1; UNLOCK;
}
FN(jboolean, native_1addDB)(ARGS, jstring name)
{
    char t[1024];
    int i, ok = 0;
    copy_str(env, name, t, sizeof t);
    if (!t[0]) return JNI_FALSE;
    LOCK;
    for (i = 0; i < ndb && !ok; i++) ok = strcmp(dbs[i], t) == 0;
    if (!ok && ndb < 32) { memcpy(dbs[ndb++], t, sizeof t); ok = 1; dirty = 1; }
    UNLOCK;
    return ok ? JNI_TRUE : JNI_FALSE;
}
FN(void, native_1addFeature)(ARGS, jint id)
{
    int i, have = 0;
    LOCK;
    for (i = 0; i < nfeat; i++) have |= features[i] == id;
    if (!have && nfeat < MAXN) features[nfeat++] = id;
    dirty = 1; UNLOCK;
}
FN(void, native_1removeFeature)(ARGS, jint id)
{
    int i;
    LOCK;
    for (i = nfeat - 1; i >= 0; i--) if (features[i] == id) features[i] = features[--nfeat];
    dirty = 1; UNLOCK;
}

/* ---- position and view ---- */
FN(void, native_1set_1position)(ARGS, jfloat x, jfloat y, jfloat orient, jfloat spd)
{
    LOCK; set_pos(x, y);
    if (isfinite(orient)) bearing = norm360(orient);
    if (isfinite(spd)) speed = spd;
    UNLOCK;
}
FN(void, native_1set_1position_1only)(ARGS, jfloat x, jfloat y) { LOCK; set_pos(x, y); UNLOCK; }
FN(jfloatArray, native_1get_1position)(ARGS)
{
    jfloat v[5];
    LOCK; v[0] = pos_lat; v[1] = pos_lon; v[2] = bearing; v[3] = speed; v[4] = accuracy; UNLOCK;
    return floats(env, v, 5);
}
FN(jfloat, native_1get_1bearing)(ARGS) { float b; LOCK; b = bearing; UNLOCK; return b; }
FN(jfloat, native_1gl_1get_1roll)(ARGS) { float r; LOCK; r = roll; UNLOCK; return r; }
FN(jfloat, native_1gl_1get_1view_1angle)(ARGS) { float a; LOCK; a = view_angle; UNLOCK; return a; }
FN(jfloat, native_1set_1zoom)(ARGS, jfloat z)
{
    float r;
    LOCK;
    if (isfinite(z)) { zoom = z < 0 ? 0 : z > 20 ? 20 : z; dirty = 1; }
    r = zoom; UNLOCK;
    return r;
}
FN(jint, native_1get_1zoom)(ARGS) { int z; LOCK; z = (int)floorf(zoom + 0.5f); UNLOCK; return z; }
FN(jfloat, native_1get_1scale)(ARGS) { double m; LOCK; m = mpp(); UNLOCK; return (jfloat)m; }  /* metres per pixel */
FN(void, native_1set_1center)(ARGS, jfloat x, jfloat y)
{
    LOCK; if (isfinite(x) && isfinite(y)) { c_lon = x; c_lat = y; follow = 0; dirty = 1; } UNLOCK;
}
/* centre on (x, y) and follow the position again */
FN(void, native_1set_1center_1zero)(ARGS, jfloat x, jfloat y)
{
    LOCK; if (isfinite(x) && isfinite(y)) { c_lon = x; c_lat = y; follow = 1; dirty = 1; } UNLOCK;
}
FN(void, native_1set_1center_1offset)(ARGS, jfloat x, jfloat y)
{
    LOCK; if (isfinite(x) && isfinite(y)) { off_x = x; off_y = y; dirty = 1; } UNLOCK;
}
FN(jfloatArray, native_1get_1center)(ARGS) { jfloat v[2]; LOCK; v[0] = c_lat; v[1] = c_lon; UNLOCK; return floats(env, v, 2); }
FN(jfloatArray, native_1getlatlon)(ARGS, jfloat x, jfloat y)
{
    double lat = 0, lon = 0;
    jfloat v[2];
    LOCK; if (isfinite(x) && isfinite(y)) screen_to_geo(x, y, &lat, &lon); else { lat = c_lat; lon = c_lon; } UNLOCK;
    v[0] = (jfloat)lat; v[1] = (jfloat)lon;
    return floats(env, v, 2);
}
FN(jboolean, native_1over_1position)(ARGS, jfloat x, jfloat y)
{
    double sx, sy;
    int r;
    LOCK; geo_to_screen(pos_lat, pos_lon, &sx, &sy);
    r = hypot(sx - x, sy - y) <= 24.0 * icon_scale; UNLOCK;
    return r ? JNI_TRUE : JNI_FALSE;
}
FN(jint, native_1get_1elevation)(ARGS, jfloat x, jfloat y) { (void)x; (void)y; return 0; }  /* no terrain data */

/* ---- route and topology ---- */
FN(void, native_1add_1route)(ARGS, jintArray ids, jfloat len, jfloat time)
{
    int n;
    jint *v = copy_ints(env, ids, &n);
    LOCK;
    free(route); route = v; nroute = n;
    route_len = isfinite(len) ? len : 0; route_time = isfinite(time) ? time : 0;
    recompute_joined(); dirty = 1; UNLOCK;
}
FN(void, native_1add_1route_1maneuvers)(ARGS, jintArray m)
{
    int n;
    jint *v = copy_ints(env, m, &n);
    unsigned char *j = n >= 2 ? calloc((size_t)n / 2, 1) : NULL;
    if (!j) { free(v); v = NULL; n = 0; }
    LOCK;
    free(man); free(man_joined); man = v; man_joined = j; nman = n / 2;
    recompute_joined(); dirty = 1; UNLOCK;
}
FN(void, native_1clear_1routes)(ARGS)
{
    LOCK; free(route); free(man); free(man_joined); route = man = NULL; man_joined = NULL;
    nroute = nman = 0; route_len = route_time = 0; dirty = 1; UNLOCK;
}
FN(jintArray, native_1get_1object_1junctions)(ARGS, jint id)
{
    jint v[MAXJ];
    int k, n = 0;
    LOCK;
    for (k = 0; k < nroute; k++)
        if (route[k] == id) { n = add_unique(v, n, k + 1); n = add_unique(v, n, k + 2); }
    for (k = 0; k < nman; k++)
        if (!man_joined[k] && (man[2 * k] == id || man[2 * k + 1] == id)) n = add_unique(v, n, MAN_BASE + k);
    UNLOCK;
    if (n == 0) v[n++] = id >= 0 && id < 0x7fffffff ? -2 - id : 0;   /* its own junction (0: none) */
    return ints(env, v, n);
}
FN(jintArray, native_1get_1junction_1objects)(ARGS, jint j)
{
    jint v[MAXJ];
    int n = 0;
    LOCK;
    if (j >= 1 && j <= nroute + 1 && nroute > 0) {
        if (j >= 2) n = add_unique(v, n, route[j - 2]);
        if (j <= nroute) n = add_unique(v, n, route[j - 1]);
    } else if (j >= MAN_BASE && j - MAN_BASE < nman && !man_joined[j - MAN_BASE]) {
        n = add_unique(v, n, man[2 * (j - MAN_BASE)]);
        n = add_unique(v, n, man[2 * (j - MAN_BASE) + 1]);
    } else if (j <= -2) {
        v[n++] = (jint)(-2 - (long long)j);
    }
    UNLOCK;
    return ints(env, v, n);
}
/* road level 1..7 from the route's average speed (20 km/h per level); 0 off the route */
FN(jint, native_1getRouteLevel)(ARGS, jint id)
{
    int lv = 0;
    LOCK;
    if (on_route(id) && route_kmh() > 0) { lv = 1 + (int)(route_kmh() / 20); if (lv > 7) lv = 7; }
    UNLOCK;
    return lv;
}
FN(jint, native_1getMaxSpeed)(ARGS, jint id)
{
    int s = 0;
    LOCK; if (on_route(id)) s = (int)lround(route_kmh()); UNLOCK;
    return s;
}
FN(jint, native_1getAccMask)(ARGS, jint id)   /* route ways are open to the moving method used */
{
    int m = 0;
    LOCK; if (on_route(id) && moving_method >= 0 && moving_method < 31) m = 1 << moving_method; UNLOCK;
    return m;
}
static jintArray route_between(JNIEnv *env, jint a, jint b)
{
    jint v[2] = { a, b };
    if (a <= 0 || b <= 0) return ints(env, v, 0);   /* id 0 is "no object" */
    return ints(env, v, a == b ? 0 : 2);   /* both ends on one way: no ways between them */
}
FN(jintArray, native_1find_1route)(ARGS, jboolean slower, jint fr, jint to, jfloat x0, jfloat y0,
                                   jint type, jint ped, jintArray constr)
{
    (void)slower; (void)x0; (void)y0; (void)type; (void)ped; (void)constr;
    return route_between(env, fr, to);
}
FN(jintArray, native_1find_1route_1ex)(ARGS, jint fo, jint fu, jint type, jfloat length, jfloat time,
                                       jint sp, jint dem, jintArray constr)
{
    (void)type; (void)length; (void)time; (void)sp; (void)dem; (void)constr;
    return route_between(env, fo, fu);
}
/* a view showing the routing lines (and the position), see fit() */
FN(jfloatArray, native_1fit_1routes_1in_1window)(ARGS)
{
    double b[4] = { 1e9, 1e9, -1e9, -1e9 };
    int i;
    LOCK;
    if (has_pos || nrline == 0) box_add(pos_lat, pos_lon, b);
    for (i = 0; i < nrline; i++) { box_add(rline[i].y0, rline[i].x0, b); box_add(rline[i].y1, rline[i].x1, b); }
    UNLOCK;
    return fit(env, b[0], b[1], b[2], b[3]);
}
FN(jfloatArray, native_1fit_1track_1in_1window)(ARGS, jint t)   /* tracks carry no points: current view */
{
    jfloat v[7];
    (void)t;
    LOCK; v[0] = v[3] = v[5] = c_lat; v[1] = v[4] = v[6] = c_lon; v[2] = zoom; UNLOCK;
    return floats(env, v, 7);
}

/* ---- objects that have coordinates: routing lines ---- */
FN(void, native_1add_1routing_1line)(ARGS, jint id, jfloat x0, jfloat y0, jfloat x1, jfloat y1)
{
    int i;
    if (!isfinite(x0) || !isfinite(y0) || !isfinite(x1) || !isfinite(y1)) return;
    LOCK;
    i = find_rline(id);
    if (i < 0 && nrline < MAXN) i = nrline++;
    if (i >= 0) { rline[i].id = id; rline[i].x0 = x0; rline[i].y0 = y0; rline[i].x1 = x1; rline[i].y1 = y1; dirty = 1; }
    UNLOCK;
}
FN(void, native_1delete_1routing_1line)(ARGS, jint id)
{
    int i;
    LOCK; if ((i = find_rline(id)) >= 0) { rline[i] = rline[--nrline]; dirty = 1; } UNLOCK;
}
FN(jintArray, native_1get_1objects_1lonlat)(ARGS, jfloat lon, jfloat lat, jfloat r)
{
    jint v[MAXJ];
    int n;
    LOCK; n = objects_near(lon, lat, fabs(r) * M_PER_DEG, v); UNLOCK;
    return ints(env, v, n);
}
FN(jintArray, native_1get_1objects)(ARGS, jfloat x, jfloat y, jfloat r)   /* screen px, radius px */
{
    jint v[MAXJ];
    double lat, lon;
    int n;
    LOCK; screen_to_geo(x, y, &lat, &lon); n = objects_near(lon, lat, fabs(r) * mpp(), v); UNLOCK;
    return ints(env, v, n);
}
FN(jintArray, native_1get_1nearest_1routable_1object)(ARGS, jfloat x, jfloat y)   /* lon, lat */
{
    jint v[1];
    double best = INFINITY;
    int i, n = 0;
    LOCK;
    for (i = 0; i < nrline; i++) {
        double d = seg_dist(x, y, rline[i].x0, rline[i].y0, rline[i].x1, rline[i].y1);
        if (d < best) { best = d; v[0] = rline[i].id; n = 1; }
    }
    UNLOCK;
    return ints(env, v, n);
}
/* [lat*1e7, lon*1e7] of the point at fraction `position` along routing line `number` */
FN(jintArray, native_1get_1line_1point)(ARGS, jint number, jfloat position)
{
    jint v[2];
    int i, n = 0;
    double t = isfinite(position) ? (position < 0 ? 0 : position > 1 ? 1 : position) : 0;
    LOCK;
    if ((i = find_rline(number)) >= 0) {
        v[0] = (jint)lround((rline[i].y0 + t * (rline[i].y1 - rline[i].y0)) * 1e7);
        v[1] = (jint)lround((rline[i].x0 + t * (rline[i].x1 - rline[i].x0)) * 1e7);
        n = 2;
    }
    UNLOCK;
    return ints(env, v, n);
}
/* fraction along routing line `type` (else along the route, of tr_length metres) after moving
 * dist metres from fraction nn */
FN(jfloat, native_1position_1on_1line)(ARGS, jint type, jfloat nn, jfloat dist)
{
    double len = 0, r;
    int i;
    LOCK;
    if ((i = find_rline(type)) >= 0)
        len = seg_dist(rline[i].x0, rline[i].y0, rline[i].x1, rline[i].y1, rline[i].x1, rline[i].y1);
    else len = route_len;
    UNLOCK;
    if (!isfinite(nn)) return 0;
    r = len > 0 && isfinite(dist) ? nn + dist / len : nn;
    return (jfloat)(r < 0 ? 0 : r > 1 ? 1 : r);
}

/* ---- user POIs, NFZ points, tracks ---- */
FN(void, native_1add_1userPOI)(ARGS, jint type, jfloat x, jfloat y, jstring name, jstring info)
{
    (void)name; (void)info;
    if (!isfinite(x) || !isfinite(y)) return;
    LOCK; if (npoi < MAXN) { poi[npoi].type = type; poi[npoi].x = x; poi[npoi].y = y; npoi++; dirty = 1; } UNLOCK;
}
FN(void, native_1clear_1userPOI)(ARGS, jint type)   /* type < 0: all */
{
    int i;
    LOCK;
    for (i = 0; i < npoi; i++) if (type < 0 || poi[i].type == type) { memmove(&poi[i], &poi[i + 1], sizeof poi[0] * (size_t)(npoi - i - 1)); npoi--; i--; }
    dirty = 1; UNLOCK;
}
FN(jint, native_1getUserPOI)(ARGS, jfloat x, jfloat y) { int i; LOCK; i = poi_at(x, y, NULL, NULL); UNLOCK; return i; }
FN(jintArray, native_1get_1hiddenPOIs)(ARGS, jfloat x, jfloat y)   /* all POIs under the tap */
{
    jint v[MAXJ];
    int n;
    LOCK; poi_at(x, y, v, &n); UNLOCK;
    return ints(env, v, n);
}
FN(void, native_1add_1NFZ_1point)(ARGS, jint id, jfloat x, jfloat y)
{
    if (!isfinite(x) || !isfinite(y)) return;
    LOCK; if (nnfz < MAXN) { nfz[nnfz].id = id; nfz[nnfz].x = x; nfz[nnfz].y = y; nnfz++; dirty = 1; } UNLOCK;
}
FN(void, native_1delete_1NFZ_1point)(ARGS, jint id)
{
    int i;
    LOCK; for (i = nnfz - 1; i >= 0; i--) if (nfz[i].id == id) { nfz[i] = nfz[--nnfz]; dirty = 1; } UNLOCK;
}
FN(void, native_1clear_1NFZ_1points)(ARGS) { LOCK; nnfz = 0; dirty = 1; UNLOCK; }
FN(jint, native_1get_1NFZ_1point)(ARGS, jfloat x, jfloat y)   /* id of the point under the tap, -1 */
{
    double lat, lon, best;
    int i, id = -1;
    LOCK;
    screen_to_geo(x, y, &lat, &lon);
    best = tolerance_m();
    for (i = 0; i < nnfz; i++) {
        double d = seg_dist(lon, lat, nfz[i].x, nfz[i].y, nfz[i].x, nfz[i].y);
        if (d <= best) { best = d; id = nfz[i].id; }
    }
    UNLOCK;
    return id;
}
static void track_set(int n, int on, int length, int time)
{
    int i;
    for (i = 0; i < ntrack; i++) if (track[i].n == n) break;
    if (!on) { if (i < ntrack) track[i] = track[--ntrack]; }
    else if (i < MAXN) { if (i == ntrack) ntrack++; track[i].n = n; track[i].length = length; track[i].time = time; }
    dirty = 1;
}
FN(void, native_1enable_1track)(ARGS, jint n) { LOCK; track_set(n, 1, 0, 0); UNLOCK; }
FN(void, native_1disable_1track)(ARGS, jint n) { LOCK; track_set(n, 0, 0, 0); UNLOCK; }
FN(void, native_1enable_1track2)(ARGS, jint n, jint length, jint time, jintArray constr)
{
    (void)constr;
    LOCK; track_set(n, 1, length, time); UNLOCK;
}

/* ---- per-object / per-type facts: the stand-in has no map data ---- */
FN(jboolean, native_1isObjectTypePublicTransport)(ARGS, jint t) { (void)t; return JNI_FALSE; }
FN(jboolean, native_1isObjectTypeConnector)(ARGS, jint t) { (void)t; return JNI_FALSE; }
FN(jboolean, native_1isObjectTypeRoundabout)(ARGS, jint t) { (void)t; return JNI_FALSE; }
FN(jboolean, native_1isObjectTypeRamp)(ARGS, jint t) { (void)t; return JNI_FALSE; }
FN(jboolean, native_1isIDOneWay)(ARGS, jint id) { (void)id; return JNI_FALSE; }
FN(jboolean, native_1isIDLegalSpeed)(ARGS, jint id) { (void)id; return JNI_FALSE; }   /* callers keep the DB speed */
FN(jboolean, native_1get_1isForbidden)(ARGS, jint id, jint t) { (void)id; (void)t; return JNI_FALSE; }
FN(jboolean, native_1get_1ignoreOneWay)(ARGS) { return JNI_FALSE; }
FN(jboolean, native_1get_1ignoreForbidden)(ARGS) { return JNI_FALSE; }
