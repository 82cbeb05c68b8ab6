/* Stand-in for the native timetable engine "cg-transit": the JNI functions of the older layer
 * com.bellenor.tt.transit.android.cg.jni (and cg.jni.wrp.WrpTtDef) that the older screens' jobs call, answering from
 * the timetable files read by cg_data.c. Every function returns a status (0: done) and writes its result into the
 * JniInt / JniBoolean holder passed last. A handle is an int naming an object made here; dispose frees an object with
 * all it owns. Stops are the only POIs (category 0, POI index = stop index, POI id = stop id); the files hold no
 * images, notes or further languages, so those lists are empty. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "cg_data.h"

#define MIN_CHANGE 2          /* minutes to change vehicles at a stop when the search gives none */
#define MAX_CHANGES 1         /* changes in a leg when the search gives no limit */
#define WALK_MAX 1000         /* metres walked between a place and a stop */
#define WALK_MIN(m) (((m) * 4 / 5 + 59) / 60)
#define MAX_JOURNEYS 5
#define MAX_DEPARTURES 20
#define STOP_CAT_FLAGS 19     /* station | stop | shown in autocomplete */

enum { K_STR, K_MSTR, K_LOC, K_CAL, K_TTDEF, K_TTBASE, K_TTCOMP, K_GDEF, K_GBASE, K_GCOMP, K_STOP, K_POI, K_TRIP,
       K_GPOI, K_PLACE, K_PLIST, K_PARAMSTT, K_PARAMS, K_ALG, K_RESULT, K_JOURNEY, K_SECTION, K_FDTRIP, K_AC,
       K_SUGG };
enum { PL_LOC, PL_POI, PL_NAMED = 0 };     /* place types: journeys and departures 0 location, 1 group POI;
                                              autocomplete 0 named place, 1 group POI */

typedef struct Obj Obj;
struct Obj {
    int k, h;
    int v[8];
    char *s;
    Obj *r[3]; int own;   /* r[i] is freed with this object when bit i of own is set; bit 3: items */
    Obj **it; int n;
    CgData *d;            /* data of a timetable definition */
    int *ed;              /* ride edges of a timetable base: for stop s, ed[s * nStops + j] is the stop reached by edge j */
    int *edN;
};
#define OWN_ITEMS 8

/* ---- handles ---- */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Obj **tab;
static int tabN, tabCap, *freeH, freeN;

static Obj *o_new(int k) {
    Obj *o = calloc(1, sizeof *o);
    o->k = k;
    pthread_mutex_lock(&lock);
    if (freeN) o->h = freeH[--freeN];
    else {
        if (tabN == tabCap) { tabCap = tabCap ? tabCap * 2 : 256; tab = realloc(tab, tabCap * sizeof *tab); freeH = realloc(freeH, tabCap * sizeof *freeH); }
        o->h = ++tabN;
    }
    tab[o->h - 1] = o;
    pthread_mutex_unlock(&lock);
    return o;
}
static Obj *G(jint h, int k) {
    Obj *o = NULL;
    pthread_mutex_lock(&lock);
    if (h > 0 && h <= tabN) o = tab[h - 1];
    pthread_mutex_unlock(&lock);
    return o && o->k == k ? o : NULL;
}
static void o_free(Obj *o) {
    if (!o) return;
    for (int i = 0; i < 3; i++) if (o->own & (1 << i)) o_free(o->r[i]);
    if (o->own & OWN_ITEMS) for (int i = 0; i < o->n; i++) o_free(o->it[i]);
    pthread_mutex_lock(&lock);
    tab[o->h - 1] = NULL;
    freeH[freeN++] = o->h;
    pthread_mutex_unlock(&lock);
    free(o->it); free(o->s); free(o->ed); free(o->edN); cg_free(o->d); free(o);
}
static Obj *o_add(Obj *o, Obj *x) { o->it = realloc(o->it, (o->n + 1) * sizeof *o->it); o->it[o->n++] = x; return x; }
static Obj *o_own(Obj *o, int i, Obj *x) { o->r[i] = x; o->own |= 1 << i; return x; }
static jint hd(Obj *o) { return o ? o->h : 0; }

static Obj *str_new(const char *s) { Obj *o = o_new(K_STR); o->s = strdup(s); return o; }
/* every text has one translation, given for any language; an empty text has none */
static Obj *ms_new(const char *s) { Obj *o = o_new(K_MSTR); if (*s) o_own(o, 0, str_new(s)); return o; }
static Obj *loc_new(int lat, int lon) { Obj *o = o_new(K_LOC); o->v[0] = lat; o->v[1] = lon; return o; }
static Obj *ref_new(int k, Obj *r0, int v0, int v1) { Obj *o = o_new(k); o->r[0] = r0; o->v[0] = v0; o->v[1] = v1; return o; }

/* the data of a timetable definition, base or comp */
static CgData *D(Obj *o) { while (o && !o->d) o = o->r[0]; return o->d; }
static Obj *base_of(Obj *o) { while (o->k != K_TTBASE) o = o->r[0]; return o; }

static void set_int(JNIEnv *e, jobject h, int v) {
    (*e)->SetIntField(e, h, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, h), "value", "I"), v);
}
static void set_bool(JNIEnv *e, jobject h, int v) {
    (*e)->SetBooleanField(e, h, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, h), "value", "Z"), v != 0);
}
static int *ints(JNIEnv *e, jintArray a, jint n) {
    int *x = calloc(n + 1, sizeof *x);
    if (n > 0) (*e)->GetIntArrayRegion(e, a, 0, n, (jint *) x);
    return x;
}

#define FN(cls, name) JNIEXPORT jint JNICALL Java_com_bellenor_tt_transit_android_cg_jni_##cls##_##name
#define JA JNIEnv *e, jclass cls
#define OUT(expr) do { set_int(e, out, (expr)); return 0; } while (0)
#define OUTB(expr) do { set_bool(e, out, (expr)); return 0; } while (0)
#define NEED(x) do { if (!(x)) return 1; } while (0)
#define DISPOSE(cls, name, kind) FN(cls, name)(JA, jint h) { Obj *o = G(h, kind); NEED(o); o_free(o); return 0; }

/* ---- dates ---- */
FN(JniUtility, UtilityXGetDMYXHMXDateTime)(JA, jint day, jint month, jint year, jint hour, jint minute, jobject out) {
    OUT(cg_datetime(cg_date(year, month, day), hour * 60 + minute));
}
FN(JniUtility, UtilityXGetDateXDMY)(JA, jint date, jobject day, jobject month, jobject year) {
    int y, m, d;
    cg_ymd(date, &y, &m, &d);
    set_int(e, day, d); set_int(e, month, m); set_int(e, year, y);
    return 0;
}
FN(JniUtility, UtilityXGetDateTimeXDMYXHM)(JA, jint dt, jobject day, jobject month, jobject year, jobject hour, jobject minute) {
    int date = dt >= 0 ? dt / 1440 : -((-dt + 1439) / 1440), y, m, d;
    cg_ymd(date, &y, &m, &d);
    set_int(e, day, d); set_int(e, month, m); set_int(e, year, y);
    set_int(e, hour, (dt - date * 1440) / 60); set_int(e, minute, (dt - date * 1440) % 60);
    return 0;
}

/* ---- timetable files: the checksum stored in a file is its hash ---- */
static int file_check(Obj *name, const unsigned char *hash) {
    unsigned stored, computed;
    if (cg_file_crc(name->s, &stored, &computed) != 0 || stored != computed) return 0;
    return !hash || (unsigned) (hash[0] << 24 | hash[1] << 16 | hash[2] << 8 | hash[3]) == stored;
}
FN(JniUtility, UtilityXCheckTimetableCRC)(JA, jint name, jobject out) {
    Obj *s = G(name, K_STR);
    NEED(s);
    OUTB(file_check(s, NULL));
}
FN(JniUtility, UtilityXCheckSameHash)(JA, jint name, jbyteArray hash, jobject out) {
    Obj *s = G(name, K_STR);
    unsigned char h[4] = { 0 };
    NEED(s && (*e)->GetArrayLength(e, hash) == 4);
    (*e)->GetByteArrayRegion(e, hash, 0, 4, (jbyte *) h);
    OUTB(file_check(s, h));
}

/* ---- strings, texts, points, calendars ---- */
FN(JniCommon, StringXCreate)(JA, jbyteArray b, jint len, jobject out) {
    Obj *o = o_new(K_STR);
    o->s = calloc(len + 1, 1);
    (*e)->GetByteArrayRegion(e, b, 0, len, (jbyte *) o->s);
    OUT(o->h);
}
DISPOSE(JniCommon, StringXDispose, K_STR)
FN(JniCommon, StringXGetStringLength)(JA, jint h, jobject out) { Obj *o = G(h, K_STR); NEED(o); OUT((int) strlen(o->s)); }
FN(JniCommon, StringXGetString)(JA, jint h, jbyteArray b) {
    Obj *o = G(h, K_STR);
    NEED(o && (*e)->GetArrayLength(e, b) >= (jint) strlen(o->s));
    (*e)->SetByteArrayRegion(e, b, 0, strlen(o->s), (const jbyte *) o->s);
    return 0;
}
DISPOSE(JniCommon, MStringXDispose, K_MSTR)
FN(JniCommon, MStringXGetStringInLang)(JA, jint h, jint lang, jobject out) { Obj *o = G(h, K_MSTR); NEED(o); OUT(hd(o->r[0])); }

FN(JniCommon, LocationXLocPointXCreate)(JA, jint lat, jint lon, jobject out) { OUT(loc_new(lat, lon)->h); }
DISPOSE(JniCommon, LocationXDispose, K_LOC)
FN(JniCommon, LocationXGetLocationType)(JA, jint h, jobject out) { NEED(G(h, K_LOC)); OUT(0); }
FN(JniCommon, LocationXLocPointXGetLatitude)(JA, jint h, jobject out) { Obj *o = G(h, K_LOC); NEED(o); OUT(o->v[0]); }
FN(JniCommon, LocationXLocPointXGetLongitude)(JA, jint h, jobject out) { Obj *o = G(h, K_LOC); NEED(o); OUT(o->v[1]); }
/* data coordinates are degrees * 1e6, the layer's are degrees * 1e7 */
static Obj *stop_loc(CgData *d, int s) { return loc_new(d->stops[s].lat * 10, d->stops[s].lon * 10); }

/* a calendar: v0 first, v1 last day; every trip runs on each day of its timetable's validity */
static Obj *cal_new(int first, int last) { Obj *o = o_new(K_CAL); o->v[0] = first; o->v[1] = last; return o; }
DISPOSE(JniCommon, CalendarXDispose, K_CAL)
FN(JniCommon, CalendarXGetFirstDate)(JA, jint h, jobject out) { Obj *o = G(h, K_CAL); NEED(o); OUT(o->v[0]); }
FN(JniCommon, CalendarXGetLastDate)(JA, jint h, jobject out) { Obj *o = G(h, K_CAL); NEED(o); OUT(o->v[1]); }
FN(JniCommon, CalendarXGetIsValidOn)(JA, jint h, jint date, jobject out) {
    Obj *o = G(h, K_CAL);
    NEED(o);
    OUTB(date >= o->v[0] && date <= o->v[1]);
}

/* ---- timetable definition (the header of a file) ---- */
#define DEF_FN(name) JNIEXPORT jint JNICALL Java_com_bellenor_tt_transit_android_cg_jni_wrp_WrpTtDef_TtDefX##name
#define DEF_GET(name, expr) DEF_FN(name)(JA, jint h, jobject out) { Obj *o = G(h, K_TTDEF); NEED(o); CgData *d = o->d; (void) d; OUT(expr); }
#define NO_IMAGE (-1)

DEF_FN(Create)(JA, jint name, jint flags, jint appVersion, jint appSubVersion, jint os, jint osVersion, jint device,
        jobject headError, jobject out) {
    Obj *s = G(name, K_STR);
    CgData *d;
    NEED(s);
    int rc = cg_load(s->s, &d);
    set_int(e, headError, rc);
    if (rc) OUT(0);
    Obj *o = o_new(K_TTDEF);
    o->d = d;
    OUT(o->h);
}
DISPOSE(wrp_WrpTtDef, TtDefXDispose, K_TTDEF)
DEF_GET(GetHashLength, 4)
DEF_FN(GetHash)(JA, jint h, jbyteArray hash) {
    Obj *o = G(h, K_TTDEF);
    NEED(o && (*e)->GetArrayLength(e, hash) == 4);
    unsigned c = o->d->crc;
    jbyte b[4] = { (jbyte) (c >> 24), (jbyte) (c >> 16), (jbyte) (c >> 8), (jbyte) c };
    (*e)->SetByteArrayRegion(e, hash, 0, 4, b);
    return 0;
}
DEF_GET(GetIdent, str_new(d->ident)->h)
DEF_GET(GetAbbrev, ms_new(d->abbrev)->h)
DEF_GET(GetName, ms_new(d->name)->h)
DEF_GET(GetVersionDateTime, d->version)
DEF_GET(GetFirstDay, d->firstDay)
DEF_GET(GetLastDay, d->lastDay)
DEF_GET(GetLastDayBeforeChange, d->lastDay)
DEF_GET(GetProductId, str_new("")->h)
DEF_GET(GetMemBytesCount, cg_mem_bytes(d))
DEF_GET(GetDataCompatibilityType, 0)
DEF_GET(GetDataCompatibilityMessage, ms_new("")->h)
DEF_GET(GetProviderName, ms_new(d->provider)->h)
DEF_GET(GetTtIconIndex, NO_IMAGE)
/* the timetable's place: the middle of its stops, and the zoom level at which they all fit on the map */
DEF_FN(GetTtLocPoint)(JA, jint h, jobject out) {
    Obj *o = G(h, K_TTDEF);
    NEED(o);
    long long lat = 0, lon = 0;
    for (int i = 0; i < o->d->nStops; i++) { lat += o->d->stops[i].lat; lon += o->d->stops[i].lon; }
    OUT(loc_new((int) (lat * 10 / o->d->nStops), (int) (lon * 10 / o->d->nStops))->h);
}
DEF_FN(GetTtZoomLevel)(JA, jint h, jobject out) {
    Obj *o = G(h, K_TTDEF);
    NEED(o);
    int span = 0, z = 0;
    for (int i = 0; i < o->d->nStops; i++) for (int j = 0; j < o->d->nStops; j++) {
        int a = abs(o->d->stops[i].lat - o->d->stops[j].lat), b = abs(o->d->stops[i].lon - o->d->stops[j].lon);
        if (a > span) span = a;
        if (b > span) span = b;
    }
    while (z < 18 && (360000000 >> (z + 1)) >= span) z++;
    OUT(z);
}
DEF_GET(LangsXGetLength, 1)
DEF_FN(LangsXGetAbbrev)(JA, jint h, jint i, jobject out) { NEED(G(h, K_TTDEF) && i == 0); OUT(str_new("en")->h); }
/* no images: every image has no versions and no data */
DEF_FN(ImageContXGetVersionsLength)(JA, jint h, jint img, jobject out) { NEED(G(h, K_TTDEF)); OUT(0); }
DEF_FN(ImageContXGetImageDataLength)(JA, jint h, jint img, jint ver, jobject out) { NEED(G(h, K_TTDEF)); OUT(0); }
DEF_FN(ImageContXGetImageData)(JA, jint h, jint img, jint ver, jbyteArray data) { NEED(G(h, K_TTDEF)); return 0; }

/* ---- timetable base (stops, POIs, lines, vehicle categories) and comp (trips) ---- */
static int edge_index(Obj *b, int from, int to) {
    int n = D(b)->nStops;
    for (int j = 0; j < b->edN[from]; j++) if (b->ed[from * n + j] == to) return j;
    return -1;
}
FN(JniTtBase, TtBaseXCreate)(JA, jint def, jint name, jobject out) {
    Obj *d = G(def, K_TTDEF);
    NEED(d && G(name, K_STR));
    Obj *o = ref_new(K_TTBASE, d, 0, 0);
    int n = d->d->nStops;
    o->ed = calloc(n * n, sizeof *o->ed);
    o->edN = calloc(n, sizeof *o->edN);
    for (int t = 0; t < d->d->nTrips; t++) {
        CgTrip *tr = &d->d->trips[t];
        for (int k = 0; k + 1 < tr->n; k++)
            if (edge_index(o, tr->stop[k], tr->stop[k + 1]) < 0) o->ed[tr->stop[k] * n + o->edN[tr->stop[k]]++] = tr->stop[k + 1];
    }
    OUT(o->h);
}
DISPOSE(JniTtBase, TtBaseXDispose, K_TTBASE)

#define BASE_FN(name, ...) FN(JniTtBase, TtBaseX##name)(JA, jint h, ##__VA_ARGS__, jobject out)
#define BASE_OBJ(cond) Obj *o = G(h, K_TTBASE); NEED(o); CgData *d = D(o); (void) d; NEED(cond)
#define STOP_OK(s) ((s) >= 0 && (s) < d->nStops)
#define POI_OK(cat, poi) ((cat) == 0 && STOP_OK(poi))

BASE_FN(ImageContXGetVersionsLength, jint img) { BASE_OBJ(1); OUT(0); }
BASE_FN(ImageContXGetImageDataLength, jint img, jint ver) { BASE_OBJ(1); OUT(0); }
FN(JniTtBase, TtBaseXImageContXGetImageData)(JA, jint h, jint img, jint ver, jbyteArray data) { NEED(G(h, K_TTBASE)); return 0; }

BASE_FN(PoiCatsXGetLength) { BASE_OBJ(1); OUT(1); }
BASE_FN(PoiCatsXGetId, jint cat) { BASE_OBJ(cat == 0); OUT(0); }
BASE_FN(PoiCatsXGetTypeFlags, jint cat) { BASE_OBJ(cat == 0); OUT(STOP_CAT_FLAGS); }
BASE_FN(PoiCatsXGetIconIndex, jint cat) { BASE_OBJ(cat == 0); OUT(NO_IMAGE); }
BASE_FN(PoiCatsXPoisXGetLength, jint cat) { BASE_OBJ(cat == 0); OUT(d->nStops); }
BASE_FN(PoiCatsXPoisXGetId, jint cat, jint poi) { BASE_OBJ(POI_OK(cat, poi)); OUT(d->stops[poi].id); }
BASE_FN(PoiCatsXPoisXGetName, jint cat, jint poi) { BASE_OBJ(POI_OK(cat, poi)); OUT(ms_new(d->stops[poi].name)->h); }
BASE_FN(PoiCatsXPoisXGenerateFullName, jint cat, jint poi, jint lang) { BASE_OBJ(POI_OK(cat, poi)); OUT(str_new(d->stops[poi].name)->h); }
BASE_FN(PoiCatsXPoisXGenerateDescName, jint cat, jint poi, jint lang) { BASE_OBJ(POI_OK(cat, poi)); OUT(str_new(d->name)->h); }
BASE_FN(PoiCatsXPoisXGetLocation, jint cat, jint poi) { BASE_OBJ(POI_OK(cat, poi)); OUT(stop_loc(d, poi)->h); }
BASE_FN(PoiCatsXPoisXNotesXGetLength, jint cat, jint poi) { BASE_OBJ(POI_OK(cat, poi)); OUT(0); }

BASE_FN(StopsXGetLength) { BASE_OBJ(1); OUT(d->nStops); }
BASE_FN(StopsXGetPoiCatInd, jint s) { BASE_OBJ(STOP_OK(s)); OUT(0); }
BASE_FN(StopsXGetPoiInd, jint s) { BASE_OBJ(STOP_OK(s)); OUT(s); }
BASE_FN(StopsXRideEdgesXGetLength, jint s) { BASE_OBJ(STOP_OK(s)); OUT(o->edN[s]); }
BASE_FN(StopsXRideEdgesXGetStopToIndex, jint s, jint j) { BASE_OBJ(STOP_OK(s) && j >= 0 && j < o->edN[s]); OUT(o->ed[s * d->nStops + j]); }
BASE_FN(StopsXRideEdgesXGetDistance, jint s, jint j) {
    BASE_OBJ(STOP_OK(s) && j >= 0 && j < o->edN[s]);
    CgStop *a = &d->stops[s], *b = &d->stops[o->ed[s * d->nStops + j]];
    OUT(cg_distance(a->lat, a->lon, b->lat, b->lon));
}

/* vehicle categories as in the file, colours as 0xBBGGRR; a vehicle is a line, abbreviated by its category's name */
#define CAT_OK(i) ((i) >= 0 && (i) < d->nCats)
#define LINE_OK(i) ((i) >= 0 && (i) < d->nLines)
BASE_FN(VehicleCatsXGetLength) { BASE_OBJ(1); OUT(d->nCats); }
BASE_FN(VehicleCatsXGetId, jint i) { BASE_OBJ(CAT_OK(i)); OUT(d->cats[i].id); }
BASE_FN(VehicleCatsXGetName, jint i) { BASE_OBJ(CAT_OK(i)); OUT(ms_new(d->cats[i].name)->h); }
BASE_FN(VehicleCatsXGetIconIndex, jint i) { BASE_OBJ(CAT_OK(i)); OUT(NO_IMAGE); }
BASE_FN(VehicleCatsXGetColor, jint i) { BASE_OBJ(CAT_OK(i)); OUT((int) cg_bgr(d->cats[i].color)); }
BASE_FN(VehiclesXGetLength) { BASE_OBJ(1); OUT(d->nLines); }
BASE_FN(VehiclesXGetId, jint i) { BASE_OBJ(LINE_OK(i)); OUT(d->lines[i].id); }
BASE_FN(VehiclesXGetAbbrev, jint i) { BASE_OBJ(LINE_OK(i)); OUT(ms_new(d->cats[d->lines[i].cat].name)->h); }
BASE_FN(VehiclesXGetName, jint i) { BASE_OBJ(LINE_OK(i)); OUT(ms_new(d->lines[i].longName)->h); }
BASE_FN(VehiclesXGetVehicleCatIndex, jint i) { BASE_OBJ(LINE_OK(i)); OUT(d->lines[i].cat); }

FN(JniTtComp, TtCompXCreate)(JA, jint base, jint name, jobject out) {
    Obj *b = G(base, K_TTBASE);
    NEED(b && G(name, K_STR));
    OUT(ref_new(K_TTCOMP, b, 0, 0)->h);
}
DISPOSE(JniTtComp, TtCompXDispose, K_TTCOMP)

#define COMP_FN(name, ...) FN(JniTtComp, TtCompX##name)(JA, jint h, ##__VA_ARGS__, jobject out)
#define COMP_OBJ(cond) Obj *o = G(h, K_TTCOMP); NEED(o); CgData *d = D(o); (void) d; NEED(cond)
#define TRIP_OK(t) ((t) >= 0 && (t) < d->nTrips)
#define TSTOP_OK(t, k) (TRIP_OK(t) && (k) >= 0 && (k) < d->trips[t].n)

FN(JniTtComp, TtCompXImageContXGetVersionsLength)(JA, jint h, jint img, jobject out) { NEED(G(h, K_TTCOMP)); OUT(0); }
FN(JniTtComp, TtCompXImageContXGetImageDataLength)(JA, jint h, jint img, jint ver, jobject out) { NEED(G(h, K_TTCOMP)); OUT(0); }
FN(JniTtComp, TtCompXImageContXGetImageData)(JA, jint h, jint img, jint ver, jbyteArray data) { NEED(G(h, K_TTCOMP)); return 0; }

/* a trip's name: its vehicle category and line, e.g. "Tram 1" */
COMP_FN(TripsXGetFullName, jint t) {
    COMP_OBJ(TRIP_OK(t));
    CgLine *l = &d->lines[d->trips[t].line];
    char name[80];
    snprintf(name, sizeof name, "%s %s", d->cats[l->cat].name, l->shortName);
    OUT(ms_new(name)->h);
}
COMP_FN(TripsXGetFullNameWithSymbols, jint t) { return Java_com_bellenor_tt_transit_android_cg_jni_JniTtComp_TtCompXTripsXGetFullName(e, cls, h, t, out); }
COMP_FN(TripsXGetLength) { COMP_OBJ(1); OUT(d->nTrips); }
COMP_FN(TripsXGetTripPathIndex, jint t) { COMP_OBJ(TRIP_OK(t)); OUT(t); }
COMP_FN(TripsXGetCalendarPtr, jint t) { COMP_OBJ(TRIP_OK(t)); OUT(cal_new(d->firstDay, d->lastDay)->h); }
COMP_FN(TripsXGetHasDelayInfo, jint t) { COMP_OBJ(TRIP_OK(t)); OUTB(0); }
COMP_FN(TripsXNotesXGetLength, jint t) { COMP_OBJ(TRIP_OK(t)); OUT(0); }
COMP_FN(TripsXStopsXGetLength, jint t) { COMP_OBJ(TRIP_OK(t)); OUT(d->trips[t].n); }
COMP_FN(TripsXStopsXGetStopIndex, jint t, jint k) { COMP_OBJ(TSTOP_OK(t, k)); OUT(d->trips[t].stop[k]); }
COMP_FN(TripsXStopsXGetInTime, jint t, jint k) { COMP_OBJ(TSTOP_OK(t, k)); OUT(d->trips[t].arr[k]); }
COMP_FN(TripsXStopsXGetOutTime, jint t, jint k) { COMP_OBJ(TSTOP_OK(t, k)); OUT(d->trips[t].dep[k]); }
COMP_FN(TripsXStopsXGetDistance, jint t, jint k) { COMP_OBJ(TSTOP_OK(t, k)); OUT(cg_trip_distance(d, &d->trips[t], 0, k)); }
COMP_FN(TripsXStopsXNotesXGetLength, jint t, jint k) { COMP_OBJ(TSTOP_OK(t, k)); OUT(0); }
/* every trip has its own path: its line, and one ride edge from each stop to the next */
COMP_FN(TripPathsXGetLength) { COMP_OBJ(1); OUT(d->nTrips); }
COMP_FN(TripPathsXGetVehicleIndex, jint t) { COMP_OBJ(TRIP_OK(t)); OUT(d->trips[t].line); }
COMP_FN(TripPathsXTripPathRideEdgesXToStopRideEdgesXGetLength, jint t, jint k) { COMP_OBJ(TSTOP_OK(t, k + 1)); OUT(1); }
COMP_FN(TripPathsXTripPathRideEdgesXToStopRideEdgesXGetStopInd, jint t, jint k, jint j) { COMP_OBJ(TSTOP_OK(t, k + 1) && j == 0); OUT(d->trips[t].stop[k]); }
COMP_FN(TripPathsXTripPathRideEdgesXToStopRideEdgesXGetStopReInd, jint t, jint k, jint j) {
    COMP_OBJ(TSTOP_OK(t, k + 1) && j == 0);
    OUT(edge_index(o->r[0], d->trips[t].stop[k], d->trips[t].stop[k + 1]));
}

/* ---- groups: v0 of every item's timetable is its index in the group ---- */
static Obj *group_new(JNIEnv *e, int k, Obj *r0, jintArray items, jint n, int itemKind) {
    int *x = ints(e, items, n);
    Obj *o = o_new(k);
    o->r[0] = r0;
    for (int i = 0; i < n; i++) {
        Obj *it = G(x[i], itemKind);
        if (!it) { free(x); o_free(o); return NULL; }
        o_add(o, it);
    }
    free(x);
    return o;
}
FN(JniGroups, GroupDefXCreate)(JA, jintArray defs, jint n, jobject out) {
    Obj *o = group_new(e, K_GDEF, NULL, defs, n, K_TTDEF);
    NEED(o);
    OUT(o->h);
}
FN(JniGroups, GroupBaseXCreate)(JA, jint def, jintArray bases, jint n, jobject out) {
    Obj *g = G(def, K_GDEF), *o;
    NEED(g && (o = group_new(e, K_GBASE, g, bases, n, K_TTBASE)));
    OUT(o->h);
}
FN(JniGroups, GroupCompXCreate)(JA, jint base, jintArray comps, jint n, jobject out) {
    Obj *g = G(base, K_GBASE), *o;
    NEED(g && (o = group_new(e, K_GCOMP, g, comps, n, K_TTCOMP)));
    OUT(o->h);
}
DISPOSE(JniGroups, GroupDefXDispose, K_GDEF)
DISPOSE(JniGroups, GroupBaseXDispose, K_GBASE)
DISPOSE(JniGroups, GroupCompXDispose, K_GCOMP)

/* ---- stops, POIs, trips and group POIs (the POIs of one id in the timetables of a group) ---- */
static Obj *group_poi_new(Obj *groupBase, int id) {
    Obj *o = ref_new(K_GPOI, groupBase, id, 0);
    o->own = OWN_ITEMS;
    for (int t = 0; t < groupBase->n; t++) {
        int s = cg_stop_index(D(groupBase->it[t]), id);
        if (s >= 0) o_add(o, ref_new(K_POI, groupBase->it[t], 0, s));
    }
    return o;
}
FN(JniCommon, GroupPoiXGroupPoiGroupXCreate)(JA, jint base, jint id, jobject out) {
    Obj *g = G(base, K_GBASE);
    NEED(g);
    OUT(group_poi_new(g, id)->h);
}
DISPOSE(JniCommon, GroupPoiXDispose, K_GPOI)
FN(JniCommon, GroupPoiXGetId)(JA, jint h, jobject out) { Obj *o = G(h, K_GPOI); NEED(o); OUT(o->v[0]); }
FN(JniCommon, GroupPoiXGetPoisCount)(JA, jint h, jobject out) { Obj *o = G(h, K_GPOI); NEED(o); OUT(o->n); }
FN(JniCommon, GroupPoiXGetPoiAt)(JA, jint h, jint i, jobject out) { Obj *o = G(h, K_GPOI); NEED(o && i >= 0 && i < o->n); OUT(o->it[i]->h); }
FN(JniCommon, PoiXGetTtBase)(JA, jint h, jobject out) { Obj *o = G(h, K_POI); NEED(o); OUT(o->r[0]->h); }
FN(JniCommon, PoiXGetPoiCatIndex)(JA, jint h, jobject out) { Obj *o = G(h, K_POI); NEED(o); OUT(o->v[0]); }
FN(JniCommon, PoiXGetPoiIndex)(JA, jint h, jobject out) { Obj *o = G(h, K_POI); NEED(o); OUT(o->v[1]); }
FN(JniCommon, StopXGetTtBase)(JA, jint h, jobject out) { Obj *o = G(h, K_STOP); NEED(o); OUT(o->r[0]->h); }
FN(JniCommon, StopXGetStopIndex)(JA, jint h, jobject out) { Obj *o = G(h, K_STOP); NEED(o); OUT(o->v[0]); }
FN(JniCommon, TripXGetTtComp)(JA, jint h, jobject out) { Obj *o = G(h, K_TRIP); NEED(o); OUT(o->r[0]->h); }
FN(JniCommon, TripXGetTripIndex)(JA, jint h, jobject out) { Obj *o = G(h, K_TRIP); NEED(o); OUT(o->v[0]); }

/* ---- places of searches and of autocomplete: v0 type; r0 the location, group POI or name ---- */
static Obj *place_copy(Obj *p) {
    Obj *o = o_new(K_PLACE);
    o->v[0] = p->v[0];
    Obj *x = p->r[0];
    o_own(o, 0, x->k == K_LOC ? loc_new(x->v[0], x->v[1]) : x->k == K_GPOI ? group_poi_new(x->r[0], x->v[0]) : str_new(x->s));
    return o;
}
static jint place_create(JNIEnv *e, jint h, int kind, int type, jobject out) {
    Obj *x = G(h, kind), p = { 0 };
    NEED(x);
    p.v[0] = type; p.r[0] = x;
    OUT(place_copy(&p)->h);
}
static const char *place_name(Obj *pl) {
    Obj *x = pl->r[0];
    if (x->k == K_STR) return x->s;
    if (x->k == K_GPOI) return x->n ? D(x->it[0])->stops[x->it[0]->v[1]].name : "";
    return "";
}
#define PLACE_FNS(cls, prefix) \
    FN(cls, prefix##XLocationXCreate)(JA, jint h, jobject out) { return place_create(e, h, K_LOC, PL_LOC, out); } \
    FN(cls, prefix##XGroupPoiXCreate)(JA, jint h, jobject out) { return place_create(e, h, K_GPOI, PL_POI, out); } \
    DISPOSE(cls, prefix##XDispose, K_PLACE)
PLACE_FNS(JniFindJourneysAlg, FjPlace)
PLACE_FNS(JniFindDeparturesAlg, FdPlace)
FN(JniFindJourneysAlg, FjPlaceXGetFjPlaceType)(JA, jint h, jobject out) { Obj *o = G(h, K_PLACE); NEED(o); OUT(o->v[0]); }
FN(JniFindJourneysAlg, FjPlaceXLocationXGetLocation)(JA, jint h, jobject out) { Obj *o = G(h, K_PLACE); NEED(o && o->v[0] == PL_LOC); OUT(o->r[0]->h); }
FN(JniFindJourneysAlg, FjPlaceXGroupPoiXGetGroupPoi)(JA, jint h, jobject out) { Obj *o = G(h, K_PLACE); NEED(o && o->v[0] == PL_POI); OUT(o->r[0]->h); }

FN(JniFindJourneysAlg, FjPlaceListXCreate)(JA, jintArray places, jint n, jobject out) {
    int *x = ints(e, places, n);
    Obj *o = o_new(K_PLIST);
    o->own = OWN_ITEMS;
    for (int i = 0; i < n; i++) {
        Obj *p = G(x[i], K_PLACE);
        if (!p) { free(x); o_free(o); return 1; }
        o_add(o, place_copy(p));
    }
    free(x);
    OUT(o->h);
}
DISPOSE(JniFindJourneysAlg, FjPlaceListXDispose, K_PLIST)

/* search parameters of one timetable: v0 minimal change time, v1 bit mask of the forbidden vehicle categories */
static jint params_tt(JNIEnv *e, int minChange, jintArray cats, jint n, jobject out) {
    int *x = ints(e, cats, n);
    Obj *o = o_new(K_PARAMSTT);
    o->v[0] = minChange > 0 ? minChange : MIN_CHANGE;
    for (int i = 0; i < n; i++) if (x[i] >= 0 && x[i] < 31) o->v[1] |= 1 << x[i];
    free(x);
    OUT(o->h);
}
FN(JniFindJourneysAlg, FjParamsTtXCreate)(JA, jint minChange, jintArray cats, jint n, jobject out) { return params_tt(e, minChange, cats, n, out); }
FN(JniFindDeparturesAlg, FdParamsTtXCreate)(JA, jintArray cats, jint n, jobject out) { return params_tt(e, 0, cats, n, out); }
DISPOSE(JniFindJourneysAlg, FjParamsTtXDispose, K_PARAMSTT)
DISPOSE(JniFindDeparturesAlg, FdParamsTtXDispose, K_PARAMSTT)

/* search parameters: items are the copied place lists (v3 of them), then the timetables' parameters;
 * v0 start date and time, v1 by arrival, v2 maximal changes (journeys) or forwards (departures) */
static Obj *params_new(JNIEnv *e, Obj **lists, int nLists, jintArray tts, jint n) {
    int *x = ints(e, tts, n);
    Obj *o = o_new(K_PARAMS);
    o->own = OWN_ITEMS;
    o->v[3] = nLists;
    for (int i = 0; i < nLists; i++) {
        Obj *l = o_add(o, o_new(K_PLIST));
        l->own = OWN_ITEMS;
        for (int j = 0; j < lists[i]->n; j++) o_add(l, place_copy(lists[i]->it[j]));
    }
    for (int i = 0; i < n; i++) {
        Obj *t = G(x[i], K_PARAMSTT);
        if (t) { Obj *c = o_add(o, o_new(K_PARAMSTT)); c->v[0] = t->v[0]; c->v[1] = t->v[1]; }
    }
    free(x);
    return o;
}
FN(JniFindJourneysAlg, FjParamsXCreate)(JA, jintArray lists, jint nLists, jint start, jboolean byArrival, jint maxChanges,
        jintArray tts, jint n, jobject out) {
    int *x = ints(e, lists, nLists);
    Obj **l = calloc(nLists + 1, sizeof *l);
    for (int i = 0; i < nLists; i++) if (!(l[i] = G(x[i], K_PLIST))) { free(x); free(l); return 1; }
    Obj *o = params_new(e, l, nLists, tts, n);
    free(x); free(l);
    o->v[0] = start; o->v[1] = byArrival; o->v[2] = maxChanges >= 0 ? maxChanges : MAX_CHANGES;
    OUT(o->h);
}
FN(JniFindDeparturesAlg, FdParamsXCreate)(JA, jint place, jint dir, jint start, jboolean byArrival, jboolean forwards,
        jintArray tts, jint n, jobject out) {
    Obj *p = G(place, K_PLACE), *d = dir ? G(dir, K_PLACE) : NULL, l0 = { 0 }, l1 = { 0 }, *l[2] = { &l0, &l1 };
    NEED(p && (!dir || d));
    l0.it = &p; l0.n = 1;
    l1.it = &d; l1.n = d != NULL;
    Obj *o = params_new(e, l, 2, tts, n);
    o->v[0] = start; o->v[1] = byArrival; o->v[2] = forwards;
    OUT(o->h);
}
DISPOSE(JniFindJourneysAlg, FjParamsXDispose, K_PARAMS)
DISPOSE(JniFindDeparturesAlg, FdParamsXDispose, K_PARAMS)

FN(JniFindJourneysAlg, FindJourneysAlgXCreate)(JA, jint comp, jobject out) {
    Obj *g = G(comp, K_GCOMP);
    NEED(g);
    OUT(ref_new(K_ALG, g, 0, 0)->h);
}
FN(JniFindDeparturesAlg, FindDeparturesAlgXCreate)(JA, jint comp, jobject out) {
    return Java_com_bellenor_tt_transit_android_cg_jni_JniFindJourneysAlg_FindJourneysAlgXCreate(e, cls, comp, out);
}
DISPOSE(JniFindJourneysAlg, FindJourneysAlgXDispose, K_ALG)
DISPOSE(JniFindDeparturesAlg, FindDeparturesAlgXDispose, K_ALG)

/* ---- the stops a place stands for: a group POI its stops, a location the stops within walking distance ---- */
typedef struct { int tt, stop, walk, place; } End;   /* walk: metres */
typedef struct { End *e; int n; } Ends;

static void ends_of(Ends *s, Obj *gc, Obj *list) {
    s->e = NULL; s->n = 0;
    for (int p = 0; p < list->n; p++) {
        Obj *x = list->it[p]->r[0];
        for (int t = 0; t < gc->n; t++) {
            CgData *d = D(gc->it[t]);
            for (int i = 0; i < d->nStops; i++) {
                int m = x->k == K_LOC ? cg_distance(x->v[0] / 10, x->v[1] / 10, d->stops[i].lat, d->stops[i].lon) : 0;
                if (x->k == K_LOC ? m <= WALK_MAX : x->k == K_GPOI && d->stops[i].id == x->v[0]) {
                    s->e = realloc(s->e, (s->n + 1) * sizeof *s->e);
                    End en = { t, i, m, p };
                    s->e[s->n++] = en;
                }
            }
        }
    }
}
static End *end_at(Ends *s, int tt, int stop) {
    End *best = NULL;
    for (int i = 0; i < s->n; i++) if (s->e[i].tt == tt && s->e[i].stop == stop && (!best || s->e[i].walk < best->walk)) best = &s->e[i];
    return best;
}
static int days_ok(Obj *gc, int date) {
    for (int t = 0; t < gc->n; t++) if (date >= D(gc->it[t])->firstDay - 1 && date <= D(gc->it[t])->lastDay) return 1;
    return 0;
}
static Obj *tt_params(Obj *params, int tt) { return params->v[3] + tt < params->n ? params->it[params->v[3] + tt] : NULL; }
static int allowed(Obj *params, int tt, CgData *d, CgTrip *tr) {
    Obj *p = tt_params(params, tt);
    return !p || !(p->v[1] >> d->lines[tr->line].cat & 1);
}

/* ---- journeys: each leg between two place lists is made of one trip or of two with a change at a stop ---- */
typedef struct { int trip, day, in, out; } Ride;
typedef struct { int tt, n; Ride r[2]; End *from, *to; int dep, arr; } Leg;   /* dep, arr: with the walks */

static int leg_better(Leg *a, Leg *b, int byArrival) {
    if (!b->n) return 1;
    if (byArrival ? a->dep != b->dep : a->arr != b->arr) return byArrival ? a->dep > b->dep : a->arr < b->arr;
    if (byArrival ? a->arr != b->arr : a->dep != b->dep) return byArrival ? a->arr < b->arr : a->dep > b->dep;
    return a->n < b->n;
}
/* the best leg leaving after t (or, by arrival, arriving before t) */
static void find_leg(Obj *gc, Obj *params, Ends *from, Ends *to, int t, int byArrival, int maxChanges, Leg *best) {
    best->n = 0;
    for (int tt = 0; tt < gc->n; tt++) {
        CgData *d = D(gc->it[tt]);
        Obj *pt = tt_params(params, tt);
        int minChange = pt ? pt->v[0] : MIN_CHANGE, day0 = t / 1440;
        for (int a = 0; a < d->nTrips; a++) for (int da = day0 - 2; da <= day0 + 1; da++) {
            CgTrip *ta = &d->trips[a];
            if (!cg_valid_day(d, da) || !allowed(params, tt, d, ta)) continue;
            for (int k = 0; k + 1 < ta->n; k++) {
                End *f = end_at(from, tt, ta->stop[k]);
                int dep = da * 1440 + ta->dep[k] - WALK_MIN(f ? f->walk : 0);
                if (!f || (!byArrival && dep < t)) continue;
                for (int m = k + 1; m < ta->n; m++) {
                    int arrA = da * 1440 + ta->arr[m];
                    End *g = end_at(to, tt, ta->stop[m]);
                    if (g) {
                        Leg l = { tt, 1, { { a, da, k, m } }, f, g, dep, arrA + WALK_MIN(g->walk) };
                        if ((!byArrival || l.arr <= t) && leg_better(&l, best, byArrival)) *best = l;
                    }
                    if (maxChanges < 1) continue;
                    for (int b = 0; b < d->nTrips; b++) for (int db = da; db <= da + 1; db++) {
                        CgTrip *tb = &d->trips[b];
                        if (b == a || !cg_valid_day(d, db) || !allowed(params, tt, d, tb)) continue;
                        for (int p = 0; p + 1 < tb->n; p++) {
                            if (tb->stop[p] != ta->stop[m] || db * 1440 + tb->dep[p] < arrA + minChange) continue;
                            for (int q = p + 1; q < tb->n; q++) {
                                End *h = end_at(to, tt, tb->stop[q]);
                                if (!h) continue;
                                Leg l = { tt, 2, { { a, da, k, m }, { b, db, p, q } }, f, h, dep, db * 1440 + tb->arr[q] + WALK_MIN(h->walk) };
                                if ((!byArrival || l.arr <= t) && leg_better(&l, best, byArrival)) *best = l;
                            }
                        }
                    }
                }
            }
        }
    }
}

/* sections: v0 type (0 walk, 1 trip), v1 in, v2 out (date and time), v3 minutes, v4 metres; a trip section: r0 the
 * trip, v5 and v6 its stop indexes, v7 its departure date; a walk: r0 and r1 the places, v5 and v6 their types
 * (0 stop, 1 search place) */
static Obj *section_new(Obj *j, int type, int in, int out, int metres) {
    Obj *s = o_add(j, o_new(K_SECTION));
    s->v[0] = type; s->v[1] = in; s->v[2] = out; s->v[3] = out - in; s->v[4] = metres;
    return s;
}
static Obj *stop_obj(Obj *gc, End *en) { return ref_new(K_STOP, base_of(gc->it[en->tt]), en->stop, 0); }
static void add_walk(Obj *j, int in, int out, int metres, Obj *from, int fromType, Obj *to, int toType) {
    Obj *s = section_new(j, 0, in, out, metres);
    o_own(s, 0, from); o_own(s, 1, to);
    s->v[5] = fromType; s->v[6] = toType;
}
/* a journey of one leg between each two consecutive place lists; a location is walked to or from, and so is a
 * change to another stop between legs; it runs on the days all its timetables are valid */
static Obj *journey_new(Obj *gc, Obj *params, Leg *legs, int nLegs) {
    Obj *j = o_new(K_JOURNEY);
    j->own = OWN_ITEMS;
    int first = -0x7fffffff, last = 0x7fffffff, prevEnd = 0;
    for (int i = 0; i < nLegs; i++) {
        Leg *l = &legs[i];
        Obj *comp = gc->it[l->tt], *from = params->it[i]->it[l->from->place], *to = params->it[i + 1]->it[l->to->place];
        CgData *d = D(comp);
        if (d->firstDay > first) first = d->firstDay;
        if (d->lastDay < last) last = d->lastDay;
        Ride *r0 = &l->r[0], *r1 = &l->r[l->n - 1];
        int start = r0->day * 1440 + d->trips[r0->trip].dep[r0->in], end = r1->day * 1440 + d->trips[r1->trip].arr[r1->out];
        if (i == 0 && from->r[0]->k == K_LOC)
            add_walk(j, l->dep, start, l->from->walk, place_copy(from), 1, stop_obj(gc, l->from), 0);
        else if (i > 0 && (legs[i - 1].to->tt != l->from->tt || legs[i - 1].to->stop != l->from->stop)) {
            CgStop *a = &D(gc->it[legs[i - 1].to->tt])->stops[legs[i - 1].to->stop], *b = &d->stops[l->from->stop];
            add_walk(j, prevEnd, start, cg_distance(a->lat, a->lon, b->lat, b->lon), stop_obj(gc, legs[i - 1].to), 0, stop_obj(gc, l->from), 0);
        }
        for (int k = 0; k < l->n; k++) {
            Ride *r = &l->r[k];
            CgTrip *tr = &d->trips[r->trip];
            Obj *s = section_new(j, 1, r->day * 1440 + tr->dep[r->in], r->day * 1440 + tr->arr[r->out], cg_trip_distance(d, tr, r->in, r->out));
            o_own(s, 0, ref_new(K_TRIP, comp, r->trip, 0));
            s->v[5] = r->in; s->v[6] = r->out; s->v[7] = r->day;
        }
        if (i == nLegs - 1 && to->r[0]->k == K_LOC)
            add_walk(j, end, l->arr, l->to->walk, stop_obj(gc, l->to), 0, place_copy(to), 1);
        prevEnd = end;
    }
    j->v[0] = legs[0].from->place; j->v[1] = legs[nLegs - 1].to->place;
    for (int i = 0; i < j->n; i++) j->v[2] += j->it[i]->v[4];
    j->v[3] = legs[nLegs - 1].arr - legs[0].dep;
    o_own(j, 0, cal_new(first, last));
    return j;
}
/* results: v0 error code, v1 warning code, items the journeys or the departures */
FN(JniFindJourneysAlg, FindJourneysAlgXFindJourneys)(JA, jint alg, jint params, jobject out) {
    Obj *a = G(alg, K_ALG), *p = G(params, K_PARAMS);
    NEED(a && p);
    Obj *gc = a->r[0], *res = o_new(K_RESULT);
    res->own = OWN_ITEMS;
    int nl = p->v[3], byArrival = p->v[1], t = p->v[0];
    Ends *ends = calloc(nl + 1, sizeof *ends);
    Leg *legs = calloc(nl + 1, sizeof *legs);
    int ok = nl >= 2;
    for (int i = 0; i < nl; i++) { ends_of(&ends[i], gc, p->it[i]); ok = ok && ends[i].n > 0; }
    if (!ok) res->v[0] = 5;
    else if (!days_ok(gc, t / 1440)) res->v[0] = 4;
    else {
        for (int n = 0, found = 1; found && n < MAX_JOURNEYS; n++) {
            for (int i = 0, u = t; found && i < nl - 1; i++) {
                int l = byArrival ? nl - 2 - i : i;
                find_leg(gc, p, &ends[l], &ends[l + 1], u, byArrival, p->v[2], &legs[l]);
                found = legs[l].n > 0;
                u = byArrival ? legs[l].dep : legs[l].arr;
            }
            if (!found) break;
            o_add(res, journey_new(gc, p, legs, nl - 1));
            t = byArrival ? legs[nl - 2].arr - 1 : legs[0].dep + 1;
        }
        if (byArrival) for (int i = 0; i < res->n / 2; i++) { Obj *x = res->it[i]; res->it[i] = res->it[res->n - 1 - i]; res->it[res->n - 1 - i] = x; }
        if (!res->n) res->v[0] = 1;
    }
    for (int i = 0; i < nl; i++) free(ends[i].e);
    free(ends); free(legs);
    OUT(res->h);
}
DISPOSE(JniFindJourneysAlg, FjResultXDispose, K_RESULT)
FN(JniFindJourneysAlg, FjResultXGetFjErrorCode)(JA, jint h, jobject out) { Obj *o = G(h, K_RESULT); NEED(o); OUT(o->v[0]); }
FN(JniFindJourneysAlg, FjResultXGetFjWarningCode)(JA, jint h, jobject out) { Obj *o = G(h, K_RESULT); NEED(o); OUT(o->v[1]); }
FN(JniFindJourneysAlg, FjResultXGetFjJourneysCount)(JA, jint h, jobject out) { Obj *o = G(h, K_RESULT); NEED(o); OUT(o->n); }
FN(JniFindJourneysAlg, FjResultXGetFjJourneyAt)(JA, jint h, jint i, jobject out) { Obj *o = G(h, K_RESULT); NEED(o && i >= 0 && i < o->n); OUT(o->it[i]->h); }

#define JOURNEY_GET(name, expr) FN(JniFindJourneysAlg, FjJourneyX##name)(JA, jint h, jobject out) { Obj *o = G(h, K_JOURNEY); NEED(o); OUT(expr); }
JOURNEY_GET(GetFjJourneySectionsCount, o->n)
JOURNEY_GET(GetFromParamIndex, o->v[0])
JOURNEY_GET(GetToParamIndex, o->v[1])
JOURNEY_GET(GetDistance, o->v[2])
JOURNEY_GET(GetTimeSpan, o->v[3])
JOURNEY_GET(GetCalendar, o->r[0]->h)
FN(JniFindJourneysAlg, FjJourneyXGetFjJourneySectionAt)(JA, jint h, jint i, jobject out) { Obj *o = G(h, K_JOURNEY); NEED(o && i >= 0 && i < o->n); OUT(o->it[i]->h); }

#define SECTION_GET(name, type, expr) FN(JniFindJourneysAlg, FjJourneySectionX##name)(JA, jint h, jobject out) { \
    Obj *o = G(h, K_SECTION); NEED(o && (type < 0 || o->v[0] == type)); OUT(expr); }
SECTION_GET(GetFjJourneySectionType, -1, o->v[0])
SECTION_GET(GetInDateTime, -1, o->v[1])
SECTION_GET(GetOutDateTime, -1, o->v[2])
SECTION_GET(GetTimeSpan, -1, o->v[3])
SECTION_GET(GetDistance, -1, o->v[4])
SECTION_GET(TripSectionXGetTrip, 1, o->r[0]->h)
SECTION_GET(TripSectionXGetInTripStopIndex, 1, o->v[5])
SECTION_GET(TripSectionXGetOutTripStopIndex, 1, o->v[6])
SECTION_GET(TripSectionXGetDepartureDate, 1, o->v[7])
SECTION_GET(TransferXGetInPlaceType, 0, o->v[5])
SECTION_GET(TransferXGetInPlace, 0, o->r[0]->h)
SECTION_GET(TransferXGetOutPlaceType, 0, o->v[6])
SECTION_GET(TransferXGetOutPlace, 0, o->r[1]->h)

/* ---- departures (or arrivals) at the stops of a place, optionally only of the trips that then call at (or came
 * from) the stops of a direction; without one, the direction is the trip's last (or first) stop ---- */
typedef struct { int tt, trip, day, k, j, time; } Dep;
static int cmp_dep(const void *x, const void *y) {
    const Dep *a = x, *b = y;
    return a->time != b->time ? (a->time > b->time) - (a->time < b->time) : a->tt != b->tt ? a->tt - b->tt : a->trip - b->trip;
}
FN(JniFindDeparturesAlg, FindDeparturesAlgXFindDepartures)(JA, jint alg, jint params, jobject out) {
    Obj *a = G(alg, K_ALG), *p = G(params, K_PARAMS);
    NEED(a && p);
    Obj *gc = a->r[0], *res = o_new(K_RESULT);
    res->own = OWN_ITEMS;
    int t = p->v[0], byArrival = p->v[1], forwards = p->v[2], hasDir = p->it[1]->n > 0, n = 0, cap = 64;
    Ends at, dir;
    ends_of(&at, gc, p->it[0]);
    ends_of(&dir, gc, p->it[1]);
    Dep *deps = malloc(cap * sizeof *deps);
    if (!at.n || (hasDir && !dir.n)) res->v[0] = 3;
    else if (!days_ok(gc, t / 1440)) res->v[0] = 2;
    else {
        for (int tt = 0; tt < gc->n; tt++) {
            CgData *d = D(gc->it[tt]);
            for (int r = 0; r < d->nTrips; r++) for (int day = t / 1440 - 2; day <= t / 1440 + 1; day++) {
                CgTrip *tr = &d->trips[r];
                if (!cg_valid_day(d, day) || !allowed(p, tt, d, tr)) continue;
                for (int k = byArrival ? 1 : 0; k < (byArrival ? tr->n : tr->n - 1); k++) {
                    int time = day * 1440 + (byArrival ? tr->arr[k] : tr->dep[k]), j = byArrival ? 0 : tr->n - 1;
                    if (!end_at(&at, tt, tr->stop[k]) || (forwards ? time < t : time >= t)) continue;
                    if (hasDir) {
                        for (j = byArrival ? k - 1 : k + 1; j >= 0 && j < tr->n && !end_at(&dir, tt, tr->stop[j]); j += byArrival ? -1 : 1) ;
                        if (j < 0 || j >= tr->n) continue;
                    }
                    if (n == cap) deps = realloc(deps, (cap *= 2) * sizeof *deps);
                    Dep x = { tt, r, day, k, j, time };
                    deps[n++] = x;
                }
            }
        }
        qsort(deps, n, sizeof *deps, cmp_dep);
        for (int i = 0; i < n && i < MAX_DEPARTURES; i++) {
            Dep *x = &deps[forwards ? i : n - 1 - i];
            CgData *d = D(gc->it[x->tt]);
            CgTrip *tr = &d->trips[x->trip];
            int lo = x->k < x->j ? x->k : x->j, hi = x->k < x->j ? x->j : x->k;
            Obj *f = o_add(res, o_new(K_FDTRIP));
            o_own(f, 0, ref_new(K_TRIP, gc->it[x->tt], x->trip, 0));
            f->v[0] = x->k; f->v[1] = x->j; f->v[2] = x->day;
            f->v[3] = tr->arr[hi] - tr->dep[lo]; f->v[4] = cg_trip_distance(d, tr, lo, hi);
        }
        if (!res->n) res->v[0] = 1;
    }
    free(deps); free(at.e); free(dir.e);
    OUT(res->h);
}
DISPOSE(JniFindDeparturesAlg, FdResultXDispose, K_RESULT)
FN(JniFindDeparturesAlg, FdResultXGetFdErrorCode)(JA, jint h, jobject out) { Obj *o = G(h, K_RESULT); NEED(o); OUT(o->v[0]); }
FN(JniFindDeparturesAlg, FdResultXGetFdTripsCount)(JA, jint h, jobject out) { Obj *o = G(h, K_RESULT); NEED(o); OUT(o->n); }
FN(JniFindDeparturesAlg, FdResultXGetFdTripAt)(JA, jint h, jint i, jobject out) { Obj *o = G(h, K_RESULT); NEED(o && i >= 0 && i < o->n); OUT(o->it[i]->h); }
#define FDTRIP_GET(name, expr) FN(JniFindDeparturesAlg, FdTripX##name)(JA, jint h, jobject out) { Obj *o = G(h, K_FDTRIP); NEED(o); OUT(expr); }
FDTRIP_GET(GetTrip, o->r[0]->h)
FDTRIP_GET(GetTripStopIndex, o->v[0])
FDTRIP_GET(GetDirTripStopIndex, o->v[1])
FDTRIP_GET(GetDepartureDate, o->v[2])
FDTRIP_GET(GetTimeSpan, o->v[3])
FDTRIP_GET(GetDistance, o->v[4])

/* ---- autocomplete: the app's own places (favourites, history, user, special) with a word of the name starting with
 * the text, then the stops with such a name, by name, one per POI id; with no text only the app's places ---- */
FN(JniAutoComplete, AcPlaceXNamedPlaceXCreate)(JA, jint name, jobject out) { return place_create(e, name, K_STR, PL_NAMED, out); }
FN(JniAutoComplete, AcPlaceXGroupPoiXCreate)(JA, jint h, jobject out) { return place_create(e, h, K_GPOI, PL_POI, out); }
DISPOSE(JniAutoComplete, AcPlaceXDispose, K_PLACE)
FN(JniAutoComplete, AcPlaceXGetAcPlaceType)(JA, jint h, jobject out) { Obj *o = G(h, K_PLACE); NEED(o); OUT(o->v[0]); }
FN(JniAutoComplete, AcPlaceXGroupPoiXGetGroupPoi)(JA, jint h, jobject out) { Obj *o = G(h, K_PLACE); NEED(o && o->r[0]->k == K_GPOI); OUT(o->r[0]->h); }

/* the autocomplete: r0 the group base, items the app's places, v0-v3 how many of each list, v4 and v5 the POI
 * category flags of which any must be and none may be set */
FN(JniAutoComplete, AutoCompleteXAutoCompleteGroupXCreate)(JA, jint base, jintArray langs, jint nLangs,
        jintArray fav, jint nFav, jintArray hist, jint nHist, jintArray user, jint nUser, jintArray spec, jint nSpec,
        jint flagsAny, jint flagsNone, jobject out) {
    Obj *g = G(base, K_GBASE);
    NEED(g);
    Obj *o = o_new(K_AC);
    jintArray lists[4] = { fav, hist, user, spec };
    jint counts[4] = { nFav, nHist, nUser, nSpec };
    o->r[0] = g; o->own = OWN_ITEMS; o->v[4] = flagsAny; o->v[5] = flagsNone;
    for (int l = 0; l < 4; l++) {
        int *x = ints(e, lists[l], counts[l]);
        for (int i = 0; i < counts[l]; i++) {
            Obj *p = G(x[i], K_PLACE);
            if (p) { o_add(o, place_copy(p)); o->v[l]++; }
        }
        free(x);
    }
    OUT(o->h);
}
DISPOSE(JniAutoComplete, AutoCompleteXDispose, K_AC)

/* suggestion: r0 name, r1 description, r2 place; v0-v3 index in the favourites, history, user and special places */
static void suggest(Obj *list, Obj *place, const char *desc, int l, int i) {
    Obj *s = o_add(list, o_new(K_SUGG));
    o_own(s, 0, str_new(place_name(place)));
    o_own(s, 1, str_new(desc));
    o_own(s, 2, place);
    for (int k = 0; k < 4; k++) s->v[k] = k == l ? i : -1;
}
static int cmp_name(const void *x, const void *y) {
    return strcmp(place_name(*(Obj * const *) x), place_name(*(Obj * const *) y));
}
FN(JniAutoComplete, AutoCompleteXGetSuggestions)(JA, jint h, jint text, jint loc, jint max, jobject more, jobject out) {
    Obj *ac = G(h, K_AC), *txt = G(text, K_STR);
    NEED(ac && txt && (!loc || G(loc, K_LOC)));
    Obj *g = ac->r[0], *res = o_new(K_RESULT), stops = { 0 };
    const char *t = txt->s;
    res->own = OWN_ITEMS;
    for (int l = 0, i = 0; l < 4; l++) for (int j = 0; j < ac->v[l]; j++, i++)
        if (cg_word_starts_with(place_name(ac->it[i]), t)) suggest(res, place_copy(ac->it[i]), "", l, j);
    int flags = STOP_CAT_FLAGS, catOk = (!ac->v[4] || (flags & ac->v[4])) && !(flags & ac->v[5]);
    for (int tt = 0; *t && catOk && tt < g->n; tt++) {
        CgData *d = D(g->it[tt]);
        for (int s = 0; s < d->nStops; s++) {
            int seen = !cg_word_starts_with(d->stops[s].name, t);
            for (int i = 0; !seen && i < res->n; i++) seen = res->it[i]->r[2]->r[0]->k == K_GPOI && res->it[i]->r[2]->r[0]->v[0] == d->stops[s].id;
            for (int i = 0; !seen && i < stops.n; i++) seen = stops.it[i]->r[0]->v[0] == d->stops[s].id;
            if (seen) continue;
            Obj *pl = o_new(K_PLACE);
            pl->v[0] = PL_POI;
            o_own(pl, 0, group_poi_new(g, d->stops[s].id));
            o_add(&stops, pl);
        }
    }
    qsort(stops.it, stops.n, sizeof *stops.it, cmp_name);
    for (int i = 0; i < stops.n; i++) suggest(res, stops.it[i], D(stops.it[i]->r[0]->it[0])->name, -1, -1);
    free(stops.it);
    if (max < 0) max = res->n;    /* a negative count asks for every suggestion */
    set_bool(e, more, res->n > max);
    while (res->n > max) o_free(res->it[--res->n]);
    OUT(res->h);
}
DISPOSE(JniAutoComplete, AcSuggestionListXDispose, K_RESULT)
FN(JniAutoComplete, AcSuggestionListXGetSuggestionsCount)(JA, jint h, jobject out) { Obj *o = G(h, K_RESULT); NEED(o); OUT(o->n); }
FN(JniAutoComplete, AcSuggestionListXGetSuggestionAt)(JA, jint h, jint i, jobject out) { Obj *o = G(h, K_RESULT); NEED(o && i >= 0 && i < o->n); OUT(o->it[i]->h); }
#define SUGG_GET(name, expr) FN(JniAutoComplete, AcSuggestionX##name)(JA, jint h, jobject out) { Obj *o = G(h, K_SUGG); NEED(o); OUT(expr); }
SUGG_GET(GetFormattedName, o->r[0]->h)
SUGG_GET(GetFormattedDesc, o->r[1]->h)
SUGG_GET(GetAcPlace, o->r[2]->h)
SUGG_GET(GetIndexInFav, o->v[0])
SUGG_GET(GetIndexInHist, o->v[1])
SUGG_GET(GetIndexInUser, o->v[2])
SUGG_GET(GetIndexInSpec, o->v[3])
