/* Stand-in for the native timetable engine "cg-transit": the JNI functions of com.bellenor.tt.cg.an.wrp that the
 * app's jobs call, answering from the timetable files read by cg_data.c. A handle is a pointer to an object made
 * here; dispose frees an object with all it owns. Stops are the only POIs (category 0, POI index = stop index). */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include "cg_data.h"

#define MIN_CHANGE 2          /* minutes to change vehicles at a stop when the search gives none */
#define WALK_MAX 1000         /* metres walked to or from a stop */
#define WALK_SECS(m) ((m) * 4 / 5)
#define MAX_JOURNEYS 5
#define MAX_DEPARTURES 20
#define PREVIEW_TRIPS 3
#define PREVIEW_PAGE 5
#define VA_PAGE 20
#define STOP_CAT_FLAGS 19     /* station | stop | shown in autocomplete */

enum { K_OTHER, K_TTDEF, K_TTBASE, K_TTCOMP };
enum { PL_LOC, PL_POI };

typedef struct O O;
struct O {
    int k;
    O *r[4];          /* referenced objects; r[i] is freed with this one when bit i of own is set */
    int own;          /* bits 0-3: r[i] owned; OWN_ITEMS: items owned */
    int v[10];
    char *s;
    O **it; int n;
    CgData *d;        /* data of a timetable definition */
};
#define OWN_ITEMS 16

static O NONE;
static CgData NO_DATA;
#define P(h) ((h) ? (O *) (intptr_t) (h) : &NONE)
#define H(o) ((jlong) (intptr_t) (o))

static O *o_new(int k) { O *o = calloc(1, sizeof *o); o->k = k; return o; }
static O *o_add(O *o, O *x) { o->it = realloc(o->it, (o->n + 1) * sizeof *o->it); o->it[o->n++] = x; return x; }
static O *o_own(O *o, int i, O *x) { o->r[i] = x; o->own |= 1 << i; return x; }
static void o_free(O *o) {
    if (!o || o == &NONE) return;
    for (int i = 0; i < 4; i++) if (o->own & (1 << i)) o_free(o->r[i]);
    if (o->own & OWN_ITEMS) for (int i = 0; i < o->n; i++) o_free(o->it[i]);
    free(o->it); free(o->s); cg_free(o->d); free(o);
}
static CgData *D(O *o) { while (o && !o->d) o = o->r[0]; return o ? o->d : &NO_DATA; }

static O *str_new(const char *s) { O *o = o_new(K_OTHER); o->s = strdup(s); return o; }
static O *ms_new(const char *s) { O *o = o_new(K_OTHER); o_own(o, 0, str_new(s)); return o; }
static O *pt_new(int lat, int lon) { O *o = o_new(K_OTHER); o->v[0] = lat; o->v[1] = lon; return o; }
static O *ref_new(O *r0, int v0, int v1) { O *o = o_new(K_OTHER); o->r[0] = r0; o->v[0] = v0; o->v[1] = v1; return o; }
/* stop: r0 tt base, v0 stop index; POI: r0 tt base, v0 category, v1 POI index; trip: r0 tt comp, v0 trip index */
#define stop_new(base, s) ref_new(base, s, 0)
#define poi_new(base, s) ref_new(base, 0, s)
#define trip_new(comp, t) ref_new(comp, t, 0)

static O *stopwt_new(O *base, int stop, int secs, int dist) {
    O *o = o_new(K_OTHER);
    o_own(o, 0, stop_new(base, stop));
    o->v[0] = secs; o->v[1] = dist;
    return o;
}
/* trip section: r0 trip, v0 base date, v1 and v2 trip stop indexes of departure and arrival */
static O *section_new(O *comp, int trip, int date, int in, int out) {
    O *o = o_new(K_OTHER);
    o_own(o, 0, trip_new(comp, trip));
    o->v[0] = date; o->v[1] = in; o->v[2] = out;
    return o;
}
static O *group_poi_new(O *groupBase, int poiId) {
    O *o = o_new(K_OTHER);
    o->r[0] = groupBase; o->v[0] = poiId; o->own = OWN_ITEMS;
    for (int t = 0; t < groupBase->n; t++) {
        int s = cg_stop_index(D(groupBase->it[t]), poiId);
        if (s >= 0) o_add(o, poi_new(groupBase->it[t], s));
    }
    return o;
}
/* place: v0 PL_POI with v3 POI id and r0 its group POI, or PL_LOC; v1, v2 location; s name */
static O *place_new(O *src) {
    O *o = o_new(K_OTHER);
    memcpy(o->v, src->v, sizeof o->v);
    if (src->s) o->s = strdup(src->s);
    if (src->r[0]) o_own(o, 0, group_poi_new(src->r[0]->r[0], src->r[0]->v[0]));
    return o;
}
static O *poi_place(O *groupBase, int poiId) {
    O *o = o_new(K_OTHER), *gp = o_own(o, 0, group_poi_new(groupBase, poiId));
    o->v[0] = PL_POI; o->v[3] = poiId;
    if (gp->n) { CgStop *s = &D(gp->it[0])->stops[gp->it[0]->v[1]]; o->v[1] = s->lat; o->v[2] = s->lon; }
    return o;
}
#define place_from_group_poi(gp) poi_place((gp)->r[0], (gp)->v[0])
static O *place_from_loc(O *pt, O *name) {
    O *o = o_new(K_OTHER);
    o->v[0] = PL_LOC; o->v[1] = pt->v[0]; o->v[2] = pt->v[1];
    if (name && name->s) o->s = strdup(name->s);
    return o;
}

static void set_field(JNIEnv *e, jobject o, const char *sig, jvalue v) {
    jfieldID f = (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), "value", sig);
    if (sig[0] == 'I') (*e)->SetIntField(e, o, f, v.i);
    else (*e)->SetBooleanField(e, o, f, v.z);
}
static void set_int(JNIEnv *e, jobject o, int v) { jvalue x; x.i = v; set_field(e, o, "I", x); }
static void set_bool(JNIEnv *e, jobject o, int v) { jvalue x; x.z = v != 0; set_field(e, o, "Z", x); }

static void add_handles(JNIEnv *e, O *o, jlongArray a, jint n) {
    jlong *h = malloc((n + 1) * sizeof *h);
    if (n > 0) (*e)->GetLongArrayRegion(e, a, 0, n, h);
    for (int i = 0; i < n; i++) o_add(o, P(h[i]));
    free(h);
}
static const char *utf(O *str) { return str->s ? str->s : ""; }
static int tt_index(O *group, O *tt) {
    for (int i = 0; i < group->n; i++) if (D(group->it[i]) == D(tt)) return i;
    return -1;
}
static int any_valid_day(O *group, int date) {
    for (int t = 0; t < group->n; t++) if (cg_valid_day(D(group->it[t]), date)) return 1;
    return 0;
}
/* the first trip of a line gives its forward direction; other trips run forwards when they visit its stops in order */
static int first_trip(CgData *d, int line) {
    for (int t = 0; t < d->nTrips; t++) if (d->trips[t].line == line) return t;
    return -1;
}
static int pos_in(CgTrip *tr, int stop) {
    for (int i = 0; i < tr->n; i++) if (tr->stop[i] == stop) return i;
    return -1;
}
static int trip_dir(CgData *d, int t) {
    CgTrip *tr = &d->trips[t], *f = &d->trips[first_trip(d, tr->line)];
    int a = pos_in(f, tr->stop[0]), b = pos_in(f, tr->stop[tr->n - 1]);
    return a >= 0 && b >= 0 && a < b ? 0 : 1;
}
static int back_trip(CgData *d, int line) {
    for (int t = 0; t < d->nTrips; t++) if (d->trips[t].line == line && trip_dir(d, t) == 1) return t;
    return -1;
}

/* ---- stops reached from a place: tt index in the group, stop index, walking seconds and metres, place index ---- */
typedef struct { int tt, stop, secs, dist, place; O *pl; } End;
typedef struct { End *e; int n; } Ends;

static void ends_add(Ends *s, int tt, int stop, int secs, int dist, int place, O *pl) {
    s->e = realloc(s->e, (s->n + 1) * sizeof *s->e);
    End x = { tt, stop, secs, dist, place, pl };
    s->e[s->n++] = x;
}
static End *ends_find(Ends *s, int tt, int stop) {
    End *best = NULL;
    for (int i = 0; i < s->n; i++)
        if (s->e[i].tt == tt && s->e[i].stop == stop && (!best || s->e[i].secs < best->secs)) best = &s->e[i];
    return best;
}
static void place_ends(Ends *s, O *group, O *pl, int place) {
    for (int t = 0; t < group->n; t++) {
        CgData *d = D(group->it[t]);
        for (int i = 0; i < d->nStops; i++) {
            int m = cg_distance(pl->v[1], pl->v[2], d->stops[i].lat, d->stops[i].lon);
            if (pl->v[0] == PL_POI ? d->stops[i].id == pl->v[3] : m <= WALK_MAX)
                ends_add(s, t, i, pl->v[0] == PL_POI ? 0 : WALK_SECS(m), pl->v[0] == PL_POI ? 0 : m, place, pl);
        }
    }
}
/* stops with transfer (r0 stop, v0 seconds, v1 metres), optionally wrapped as journey stops (v0 place index) */
static void stopwt_ends(Ends *s, O *group, O **items, int n, int wrapped) {
    for (int i = 0; i < n; i++) {
        O *swt = wrapped ? items[i]->r[0] : items[i], *stop = swt->r[0];
        ends_add(s, tt_index(group, stop->r[0]), stop->v[0], swt->v[0], swt->v[1], wrapped ? items[i]->v[0] : 0, NULL);
    }
}
static int cmp_ends(const void *a, const void *b) {
    const End *x = a, *y = b;
    return x->dist != y->dist ? x->dist - y->dist : x->tt != y->tt ? x->tt - y->tt : x->stop - y->stop;
}
static O *end_stopwt(O *groupBase, End *x) { return stopwt_new(groupBase->it[x->tt], x->stop, x->secs, x->dist); }
/* of n sorted results at most max are kept: the first ones, or the last ones (from *first on); returns how many */
static int window(int n, int max, int last, int *first) {
    *first = last && n > max ? n - max : 0;
    return n - *first > max ? max : n - *first;
}

#define W(ret, name) JNIEXPORT ret JNICALL Java_com_bellenor_tt_cg_an_wrp_##name
#define JA JNIEnv *e, jclass cls
#define DISPOSE(cls) W(void, cls##_dispose)(JA, jlong p) { o_free(P(p)); }
#define GET_V(cls, name, i) W(jint, cls##_##name)(JA, jlong p) { return P(p)->v[i]; }
#define GET_B(cls, name, i) W(jboolean, cls##_##name)(JA, jlong p) { return P(p)->v[i] != 0; }
#define GET_R(cls, name, i) W(jlong, cls##_##name)(JA, jlong p) { return H(P(p)->r[i]); }
#define COUNT(cls, name) W(jint, cls##_##name)(JA, jlong p) { return P(p)->n; }
#define ITEM(cls, name) W(jlong, cls##_##name)(JA, jlong p, jint i) { O *o = P(p); return i >= 0 && i < o->n ? H(o->it[i]) : 0; }
#define ITEM_V(cls, name, j) W(jint, cls##_##name)(JA, jlong p, jint i) { O *o = P(p); return i >= 0 && i < o->n ? o->it[i]->v[j] : -1; }

/* ---- WrpUtility: a date is days since 2000-01-01, a date with time is that times 1440 plus minutes ---- */
static int file_check(O *name, const unsigned char *hash) {
    unsigned stored, computed;
    if (cg_file_crc(utf(name), &stored, &computed) != 0) return 0;
    if (!hash) return stored == computed;
    return hash[0] == (computed >> 24 & 255) && hash[1] == (computed >> 16 & 255) && hash[2] == (computed >> 8 & 255) && hash[3] == (computed & 255);
}
W(jboolean, WrpUtility_checkTimetableCRC)(JA, jlong name) { return file_check(P(name), NULL); }
W(jboolean, WrpUtility_checkSameHash)(JA, jlong name, jbyteArray hash) {
    unsigned char h[4] = { 0 };
    if ((*e)->GetArrayLength(e, hash) != 4) return 0;
    (*e)->GetByteArrayRegion(e, hash, 0, 4, (jbyte *) h);
    return file_check(P(name), h);
}
W(jint, WrpUtility_getDMY_1Date)(JA, jint day, jint month, jint year) { return cg_date(year, month, day); }
W(jint, WrpUtility_getDMY_1HM_1DateTime)(JA, jint day, jint month, jint year, jint hour, jint minute) {
    return cg_datetime(cg_date(year, month, day), hour * 60 + minute);
}
W(void, WrpUtility_getDate_1DMY)(JA, jint date, jobject day, jobject month, jobject year) {
    int y, m, d;
    cg_ymd(date, &y, &m, &d);
    set_int(e, day, d); set_int(e, month, m); set_int(e, year, y);
}
W(void, WrpUtility_getDateTime_1DMY_1HM)(JA, jint dt, jobject day, jobject month, jobject year, jobject hour, jobject minute) {
    int y, m, d;
    cg_ymd(dt / 1440, &y, &m, &d);
    set_int(e, day, d); set_int(e, month, m); set_int(e, year, y);
    set_int(e, hour, dt % 1440 / 60); set_int(e, minute, dt % 60);
}

/* ---- WrpCommon ---- */
W(jlong, WrpCommon_00024WrpString_create)(JA, jbyteArray b, jint len) {
    O *o = o_new(K_OTHER);
    o->s = calloc(len + 1, 1);
    (*e)->GetByteArrayRegion(e, b, 0, len, (jbyte *) o->s);
    return H(o);
}
DISPOSE(WrpCommon_00024WrpString)
W(jint, WrpCommon_00024WrpString_getStringLength)(JA, jlong p) { return (jint) strlen(utf(P(p))); }
W(void, WrpCommon_00024WrpString_getString)(JA, jlong p, jbyteArray b) {
    const char *s = utf(P(p));
    (*e)->SetByteArrayRegion(e, b, 0, (jint) strlen(s), (const jbyte *) s);
}
/* every text has one translation, given for any language */
DISPOSE(WrpCommon_00024WrpMString)
W(jlong, WrpCommon_00024WrpMString_getStringInLangCS)(JA, jlong p, jint lang) { return H(P(p)->r[0]); }

DISPOSE(WrpCommon_00024WrpLocation)
W(jlong, WrpCommon_00024WrpLocation_00024WrpLocPoint_create)(JA, jint lat, jint lon) { return H(pt_new(lat, lon)); }
GET_V(WrpCommon_00024WrpLocation_00024WrpLocPoint, getLatE6, 0)
GET_V(WrpCommon_00024WrpLocation_00024WrpLocPoint, getLonE6, 1)

DISPOSE(WrpCommon_00024WrpPoi)
GET_R(WrpCommon_00024WrpPoi, getTtBaseCPtr, 0)
GET_V(WrpCommon_00024WrpPoi, getPoiCatIndex, 0)
GET_V(WrpCommon_00024WrpPoi, getPoiIndex, 1)

W(jlong, WrpCommon_00024WrpStop_create)(JA, jlong base, jint stop) { return H(stop_new(P(base), stop)); }
DISPOSE(WrpCommon_00024WrpStop)
GET_R(WrpCommon_00024WrpStop, getTtBaseCPtr, 0)
GET_V(WrpCommon_00024WrpStop, getStopIndex, 0)

W(jlong, WrpCommon_00024WrpStopWithTransfer_create)(JA, jlong stop, jint timeSpan32, jint distance) {
    return H(stopwt_new(P(stop)->r[0], P(stop)->v[0], timeSpan32, distance));
}
DISPOSE(WrpCommon_00024WrpStopWithTransfer)
GET_R(WrpCommon_00024WrpStopWithTransfer, getStopCPtr, 0)
GET_V(WrpCommon_00024WrpStopWithTransfer, getTimeSpan32, 0)
GET_V(WrpCommon_00024WrpStopWithTransfer, getDistance, 1)

DISPOSE(WrpCommon_00024WrpGroupPoi)
COUNT(WrpCommon_00024WrpGroupPoi, getPoisCount)
ITEM(WrpCommon_00024WrpGroupPoi, getPoiAtCPtr)
W(jlong, WrpCommon_00024WrpGroupPoi_00024WrpGroupPoiGroup_create)(JA, jlong groupBase, jint poiId) {
    return H(group_poi_new(P(groupBase), poiId));
}
GET_R(WrpCommon_00024WrpGroupPoiWithTransfer, getGroupPoiCPtr, 0)

W(jlong, WrpCommon_00024WrpTrip_create)(JA, jlong comp, jint trip) { return H(trip_new(P(comp), trip)); }
DISPOSE(WrpCommon_00024WrpTrip)
GET_R(WrpCommon_00024WrpTrip, getTtCompCPtr, 0)
GET_V(WrpCommon_00024WrpTrip, getTripIndex, 0)

W(jlong, WrpCommon_00024WrpTripSection_create)(JA, jlong trip, jint in, jint out, jint date) {
    return H(section_new(P(trip)->r[0], P(trip)->v[0], date, in, out));
}
DISPOSE(WrpCommon_00024WrpTripSection)
GET_R(WrpCommon_00024WrpTripSection, getTripCPtr, 0)
GET_V(WrpCommon_00024WrpTripSection, getBaseDate, 0)
GET_V(WrpCommon_00024WrpTripSection, getInTripStopIndex, 1)
GET_V(WrpCommon_00024WrpTripSection, getOutTripStopIndex, 2)

W(jlong, WrpCommon_00024WrpTripSectionsBySameVeh_create)(JA, jlongArray sections, jint n) {
    O *o = o_new(K_OTHER), *src = o_new(K_OTHER);
    add_handles(e, src, sections, n);
    o->own = OWN_ITEMS;
    for (int i = 0; i < src->n; i++) {
        O *s = src->it[i];
        o_add(o, section_new(s->r[0]->r[0], s->r[0]->v[0], s->v[0], s->v[1], s->v[2]));
    }
    o_free(src);
    return H(o);
}
DISPOSE(WrpCommon_00024WrpTripSectionsBySameVeh)
COUNT(WrpCommon_00024WrpTripSectionsBySameVeh, getTripSectionsLength)
ITEM(WrpCommon_00024WrpTripSectionsBySameVeh, getTripSectionAtCPtr)

/* vehicle path: r0 forward and r1 backward direction; their items are stops of the line (v0 index along the
 * whole path, the same in both directions for a stop of both, v1 category, v2 POI index), each with one item leading
 * to the next stop (v0 offset, v1 from stop, v2 to stop, v3 path index) */
DISPOSE(WrpCommon_00024WrpVehPath)
GET_R(WrpCommon_00024WrpVehPath, getVehPathFwCPtr, 0)
GET_R(WrpCommon_00024WrpVehPath, getVehPathBwCPtr, 1)
COUNT(WrpCommon_00024WrpVehPathDir, getVehStopDirCount)
ITEM(WrpCommon_00024WrpVehPathDir, getVehStopDirAtCPtr)
GET_V(WrpCommon_00024WrpVehStopDir, getVehStopInd, 0)
GET_V(WrpCommon_00024WrpVehStopDir, getPoiCatInd, 1)
GET_V(WrpCommon_00024WrpVehStopDir, getPoiInd, 2)
COUNT(WrpCommon_00024WrpVehStopDir, getVehStopPathCount)
ITEM(WrpCommon_00024WrpVehStopDir, getVehStopPathAtCPtr)
GET_V(WrpCommon_00024WrpVehStopPath, getVehStopDirIndOffset, 0)
GET_V(WrpCommon_00024WrpVehStopPath, getStopFromInd, 1)
GET_V(WrpCommon_00024WrpVehStopPath, getStopToInd, 2)
GET_V(WrpCommon_00024WrpVehStopPath, getVehStopPathInd, 3)

/* ---- WrpTtDef: one timetable file; WrpTtBase and WrpTtComp are built on it, their handles hold no more data ---- */
W(jlong, WrpTtDef_create)(JA, jlong fileName, jint instanceId, jint dataFormatVersion, jobject outReadRc) {
    CgData *d;
    int rc = cg_load(utf(P(fileName)), &d);
    set_int(e, outReadRc, rc);
    if (rc) return 0;
    O *o = o_new(K_TTDEF);
    o->d = d;
    return H(o);
}
DISPOSE(WrpTtDef)
#define DEF_TEXT(name, field) W(jlong, WrpTtDef_##name)(JA, jlong p) { return H(str_new(D(P(p))->field)); }
#define DEF_MTEXT(name, field) W(jlong, WrpTtDef_##name)(JA, jlong p) { return H(ms_new(D(P(p))->field)); }
#define DEF_INT(name, expr) W(jint, WrpTtDef_##name)(JA, jlong p) { CgData *d = D(P(p)); (void) d; return expr; }
DEF_TEXT(getIdentS, ident)
DEF_TEXT(getIdentGroupS, identGroup)
DEF_TEXT(getProductIdS, ident)
DEF_MTEXT(getNameMs, name)
DEF_MTEXT(getAbbrevMs, abbrev)
DEF_MTEXT(getAbbrev2Ms, abbrev)
DEF_MTEXT(getProviderNameMs, provider)
DEF_MTEXT(getTtCatNameMs, catName)
DEF_INT(getTtCatId, d->catId)
DEF_INT(getTtCatOrderKey, d->catOrder)
DEF_INT(getTtType, d->type)
DEF_INT(getFlags, d->flags)
DEF_INT(getVersionDateTime, d->version)
DEF_INT(getFirstDay, d->firstDay)
DEF_INT(getLastDay, d->lastDay)
DEF_INT(getLastDayBeforeChange, d->lastDay)
DEF_INT(getDataFormatVersion, 7)
DEF_INT(getTtZoomLevel, 13)
DEF_INT(getMemBytesCount, cg_mem_bytes(d))
DEF_INT(getHashLength, 4)
DEF_INT(getCrwsTrCat, 0)
DEF_INT(getCrwsTrSubCat, 0)
DEF_INT(getRtInfoDepTimeLowerBound, d->rtAfter)
DEF_INT(getRtInfoDepTimeUpperBound, d->rtBefore)
W(jlong, WrpTtDef_getPlatformLegendsS)(JA, jlong p) { return H(str_new("")); }
DEF_TEXT(getCrwsCombIdS, combId)
W(jlong, WrpTtDef_getCrwsCombIdFallbackS)(JA, jlong p) { return H(str_new("")); }
W(void, WrpTtDef_getHash)(JA, jlong p, jbyteArray out) {
    unsigned crc = D(P(p))->crc;
    jbyte h[4] = { (jbyte) (crc >> 24), (jbyte) (crc >> 16), (jbyte) (crc >> 8), (jbyte) crc };
    (*e)->SetByteArrayRegion(e, out, 0, 4, h);
}
/* the area of a timetable is the box around its stops, widened by a walk */
static void bounds(CgData *d, int *b) {
    b[0] = 90000000; b[1] = 180000000; b[2] = -90000000; b[3] = -180000000;
    for (int i = 0; i < d->nStops; i++) {
        if (d->stops[i].lat < b[0]) b[0] = d->stops[i].lat;
        if (d->stops[i].lon < b[1]) b[1] = d->stops[i].lon;
        if (d->stops[i].lat > b[2]) b[2] = d->stops[i].lat;
        if (d->stops[i].lon > b[3]) b[3] = d->stops[i].lon;
    }
}
W(jlong, WrpTtDef_getTtLocPointPtr)(JA, jlong p) {
    int b[4];
    bounds(D(P(p)), b);
    return H(pt_new((b[0] + b[2]) / 2, (b[1] + b[3]) / 2));
}
W(jboolean, WrpTtDef_getTtContainsLocPoint)(JA, jlong p, jlong pt) {
    int b[4], lat = P(pt)->v[0], lon = P(pt)->v[1];
    bounds(D(P(p)), b);
    return lat >= b[0] - 9000 && lat <= b[2] + 9000 && lon >= b[1] - 13500 && lon <= b[3] + 13500;
}
W(jint, WrpTtDef_00024WrpLangs_getLength)(JA, jlong p) { return 1; }
W(jlong, WrpTtDef_00024WrpLangs_getAbbrevS)(JA, jlong p, jint lang) { return H(str_new("en")); }
W(jlong, WrpTtDef_00024WrpSmsTickets_getInmiteAreaS)(JA, jlong p) { return H(str_new("")); }

W(jlong, WrpTtBase_create)(JA, jlong def, jlong fileName) { O *o = o_new(K_TTBASE); o->r[0] = P(def); return H(o); }
DISPOSE(WrpTtBase)
W(jlong, WrpTtComp_create)(JA, jlong base, jlong fileName, jlong cacheFileName) { O *o = o_new(K_TTCOMP); o->r[0] = P(base); return H(o); }
DISPOSE(WrpTtComp)

/* ---- WrpTtBase: stops, their POIs (category 0), lines (vehicles), vehicle categories, their icons ---- */
#define BASE_FN(ret, name, ...) W(ret, WrpTtBase_##name)(JA, jlong p, ##__VA_ARGS__)
BASE_FN(jint, 00024WrpStops_getId, jint s) { return D(P(p))->stops[s].id; }
BASE_FN(jint, 00024WrpStops_getAltId, jint s) { return D(P(p))->stops[s].id; }
BASE_FN(jint, 00024WrpStops_getFlags, jint s) { return 0; }
BASE_FN(jint, 00024WrpStops_getPoiInd, jint s) { return s; }
BASE_FN(jint, 00024WrpStops_getPoiCatInd, jint s) { return 0; }
BASE_FN(jlong, 00024WrpStops_getStationPoiPtr, jint s) { return H(poi_new(P(p), s)); }

BASE_FN(jint, 00024WrpPoiCats_getTypeFlags, jint cat) { return STOP_CAT_FLAGS; }
#define POI_FN(ret, name, ...) BASE_FN(ret, 00024WrpPoiCats_00024WrpPois_##name, jint cat, jint poi, ##__VA_ARGS__)
POI_FN(jint, getId) { return D(P(p))->stops[poi].id; }
POI_FN(jlong, getLocationPtr) { CgStop *s = &D(P(p))->stops[poi]; return H(pt_new(s->lat, s->lon)); }
POI_FN(jint, getPriority) { return 0; }
POI_FN(jint, getStyledIconInd) { return -1; }
POI_FN(jlong, getStationPoiPtr) { return 0; }
POI_FN(jlong, getNameByTagS, jint lang, jint tag) { return H(str_new(D(P(p))->stops[poi].name)); }
POI_FN(jlong, generateFullNameS, jint lang) { return H(str_new(D(P(p))->stops[poi].name)); }
POI_FN(jlong, generateDescNameS, jint lang) { return H(str_new(D(P(p))->name)); }
POI_FN(jint, 00024WrpNotes_getLength) { return 0; }
POI_FN(jint, 00024WrpZoomLevels_getLength) { return 0; }
/* the lines of a POI are those with a trip through the stop */
static int poi_lines(CgData *d, int stop, int *lines) {
    int n = 0;
    for (int l = 0; l < d->nLines; l++)
        for (int t = 0; t < d->nTrips; t++)
            if (d->trips[t].line == l && pos_in(&d->trips[t], stop) >= 0) { lines[n++] = l; break; }
    return n;
}
POI_FN(jint, 00024WrpVehicles_getLength) { int l[256]; CgData *d = D(P(p)); return d->nLines <= 256 ? poi_lines(d, poi, l) : 0; }
POI_FN(jint, 00024WrpVehicles_getVehicleInd, jint i) { int l[256]; poi_lines(D(P(p)), poi, l); return l[i]; }

static const char *line_name(CgLine *l, int tag) { return tag == 1 || tag == 4 ? l->longName : tag == 3 ? "" : l->shortName; }
BASE_FN(jint, 00024WrpVehicles_getId, jint v) { return D(P(p))->lines[v].id; }
BASE_FN(jint, 00024WrpVehicles_getFlags, jint v) { return 0; }
BASE_FN(jint, 00024WrpVehicles_getStyledIconInd, jint v) { return D(P(p))->lines[v].cat; }
BASE_FN(jlong, 00024WrpVehicles_getNameByTagS, jint v, jint lang, jint tag) { return H(str_new(line_name(&D(P(p))->lines[v], tag))); }
BASE_FN(jint, 00024WrpVehicles_findVehicle, jint id) { return cg_line_index(D(P(p)), id); }
BASE_FN(jlong, 00024WrpVehicles_getIntermLinePtr, jint v, jint vehStop, jint path) { return 0; }
/* stops along the whole path of a line: its forward trip, then its backward trip */
static int path_stops(CgData *d, int v, int *stops) {
    int n = 0, dirs[2] = { first_trip(d, v), back_trip(d, v) };
    for (int k = 0; k < 2; k++) if (dirs[k] >= 0) for (int i = 0; i < d->trips[dirs[k]].n; i++) stops[n++] = d->trips[dirs[k]].stop[i];
    return n;
}
BASE_FN(void, 00024WrpVehicles_getPathFirstAndLastPoiInd, jint v, jint day, jobject firstCat, jobject firstPoi, jobject lastCat, jobject lastPoi) {
    CgData *d = D(P(p));
    int t = first_trip(d, v), ok = t >= 0 && (day == 0 || cg_valid_day(d, day));
    set_int(e, firstCat, 0); set_int(e, lastCat, 0);
    set_int(e, firstPoi, ok ? d->trips[t].stop[0] : -1);
    set_int(e, lastPoi, ok ? d->trips[t].stop[d->trips[t].n - 1] : -1);
}
BASE_FN(jint, 00024WrpVehicles_findVehStopIndIfAny, jint v, jint poiId, jint approx, jint date) {
    CgData *d = D(P(p));
    int stops[2 * CG_MAX_TRIP_STOPS], n = path_stops(d, v, stops), best = -1;
    for (int i = 0; i < n; i++)
        if (d->stops[stops[i]].id == poiId && (best < 0 || abs(i - approx) < abs(best - approx))) best = i;
    return best;
}
BASE_FN(jlong, 00024WrpVehicles_generateVehPathPtr, jint v, jint date) {
    CgData *d = D(P(p));
    O *path = o_new(K_OTHER);
    int dirs[2] = { first_trip(d, v), back_trip(d, v) }, ind = 0;
    for (int k = 0; k < 2; k++) {
        O *dir = o_own(path, k, o_new(K_OTHER));
        dir->own = OWN_ITEMS;
        if (dirs[k] < 0 || (date != 0 && !cg_valid_day(d, date))) continue;
        CgTrip *tr = &d->trips[dirs[k]];
        for (int i = 0; i < tr->n; i++, ind++) {
            O *vs = o_add(dir, o_new(K_OTHER));
            int fw = k ? pos_in(&d->trips[dirs[0]], tr->stop[i]) : -1;
            vs->v[0] = fw >= 0 ? fw : ind; vs->v[2] = tr->stop[i]; vs->own = OWN_ITEMS;
            if (i + 1 < tr->n) { O *step = o_add(vs, o_new(K_OTHER)); step->v[0] = 1; step->v[1] = tr->stop[i]; step->v[2] = tr->stop[i + 1]; }
        }
    }
    return H(path);
}

BASE_FN(jint, 00024WrpVehicleCats_getLength) { return D(P(p))->nCats; }
BASE_FN(jint, 00024WrpVehicleCats_getId, jint cat) { return D(P(p))->cats[cat].id; }
BASE_FN(jint, 00024WrpVehicleCats_getCategoryId, jint cat) { return D(P(p))->catId; }
BASE_FN(jint, 00024WrpVehicleCats_getOrderKey, jint cat) { return cat; }
BASE_FN(jint, 00024WrpVehicleCats_getStyledIconInd, jint cat) { return cat; }
BASE_FN(jlong, 00024WrpVehicleCats_getNameByTagS, jint cat, jint lang, jint tag) { return H(str_new(D(P(p))->cats[cat].name)); }

/* styled icon i is the icon of vehicle category i, with one colour: transparency in the top byte, then blue, green,
 * red */
BASE_FN(jint, 00024WrpStyledIcons_getIconType, jint icon) { return D(P(p))->cats[icon].icon; }
BASE_FN(jint, 00024WrpStyledIcons_00024WrpColors_getLength, jint icon) { return 1; }
BASE_FN(jint, 00024WrpStyledIcons_00024WrpColors_getTag, jint icon, jint i) { return 0; }
BASE_FN(jint, 00024WrpStyledIcons_00024WrpColors_getColor, jint icon, jint i) {
    return (jint) cg_bgr(D(P(p))->cats[icon].color);
}

/* ---- WrpTtComp: trips; a trip runs on every valid day, its times are minutes after midnight of that day ---- */
#define TRIP_FN(ret, name, ...) W(ret, WrpTtComp_00024WrpTrips_##name)(JA, jlong p, jint t, ##__VA_ARGS__)
#define TRIP (&D(P(p))->trips[t])
TRIP_FN(jboolean, getHasRtInfo) { return D(P(p))->lines[TRIP->line].rt; }
TRIP_FN(jboolean, getHasDelayInfo) { return (D(P(p))->flags & 0xc00) != 0; }
TRIP_FN(jint, 00024WrpNotes_getLength) { return 0; }
TRIP_FN(jint, 00024WrpNameChanges_getLength) { return 0; }     /* a run keeps its line's name all along */
TRIP_FN(jint, findValidDateIfAny, jint date) {
    CgData *d = D(P(p));
    return date > d->lastDay ? -1 : date < d->firstDay ? d->firstDay : date;
}
TRIP_FN(jint, getVehicleIndex, jint stop) { return TRIP->line; }
TRIP_FN(jlong, getNameByTagS, jint stop, jint lang, jint tag) { return H(str_new(line_name(&D(P(p))->lines[TRIP->line], tag))); }
TRIP_FN(jlong, getIdsLineName, jint from, jint to, jint date) { return H(str_new(D(P(p))->lines[TRIP->line].shortName)); }
TRIP_FN(jint, 00024WrpStops_getLength) { return TRIP->n; }
TRIP_FN(jint, 00024WrpStops_getStopIndex, jint i) { return TRIP->stop[i]; }
TRIP_FN(jint, 00024WrpStops_getInTime, jint i) { return TRIP->arr[i]; }
TRIP_FN(jint, 00024WrpStops_getOutTime, jint i) { return TRIP->dep[i]; }
TRIP_FN(jint, 00024WrpStops_getTimeSpanBetweenStops, jint from, jint to) { return TRIP->arr[to] - TRIP->dep[from]; }
TRIP_FN(jint, 00024WrpStops_getDistanceBetweenStops, jint from, jint to) { return cg_trip_distance(D(P(p)), TRIP, from, to); }
TRIP_FN(jlong, 00024WrpStops_getIntermLineNextPtr, jint i) { return 0; }
TRIP_FN(jint, 00024WrpStops_00024WrpNotes_getLength, jint i) { return 0; }
/* the run of the line named name (by tag) leaving stop idDep at depTime and reaching stop idArr at arrTime */
W(jlong, WrpTtComp_00024WrpTrips_findTripSectionsBySameVehPtr)(JA, jlong p, jlong name, jint tag, jint unused,
        jint idDep, jint depTime, jint idArr, jint arrTime, jboolean mustBeFirstAndLastStop, jboolean multiple) {
    CgData *d = D(P(p));
    O *res = o_new(K_OTHER);
    res->own = OWN_ITEMS;
    for (int t = 0; t < d->nTrips && !res->n; t++) {
        CgTrip *tr = &d->trips[t];
        if (strcmp(line_name(&d->lines[tr->line], tag), utf(P(name))) != 0) continue;
        for (int i = 0; i < tr->n && !res->n; i++) {
            int date = (depTime - tr->dep[i]) / 1440;
            if (d->stops[tr->stop[i]].id != idDep || cg_datetime(date, tr->dep[i]) != depTime || !cg_valid_day(d, date)) continue;
            for (int j = i + 1; j < tr->n && !res->n; j++)
                if (d->stops[tr->stop[j]].id == idArr && cg_datetime(date, tr->arr[j]) == arrTime)
                    o_add(res, section_new(P(p), t, date, i, j));
        }
    }
    return H(res);
}

/* ---- WrpGroups: a group lists the def, base or comp handles of its timetables, in the app's order ---- */
static O *group_new(O *over, JNIEnv *e, jlongArray tts, jint n) {
    O *o = o_new(K_OTHER);
    o->r[0] = over;
    add_handles(e, o, tts, n);
    return o;
}
W(jlong, WrpGroups_00024WrpGroupDef_create)(JA, jlongArray defs, jint n) { return H(group_new(NULL, e, defs, n)); }
DISPOSE(WrpGroups_00024WrpGroupDef)
W(jlong, WrpGroups_00024WrpGroupBase_create)(JA, jlong def, jlongArray bases, jint n) { return H(group_new(P(def), e, bases, n)); }
DISPOSE(WrpGroups_00024WrpGroupBase)
W(jlong, WrpGroups_00024WrpGroupComp_create)(JA, jlong base, jlongArray comps, jint n) { return H(group_new(P(base), e, comps, n)); }
DISPOSE(WrpGroups_00024WrpGroupComp)
W(jboolean, WrpGroups_00024WrpGroupBase_checkPoiExistsById)(JA, jlong p, jint poiId) {
    O *g = P(p);
    for (int t = 0; t < g->n; t++) if (cg_stop_index(D(g->it[t]), poiId) >= 0) return 1;
    return 0;
}
W(jint, WrpGroups_00024WrpGroupBase_00024WrpTrainExits_findTrainExitInd)(JA, jlong p, jint stop, jint nextStop) { return -1; }

/* ---- WrpFindJourneysAlg: journeys of one or two trips of one timetable, changing at a stop (at a via stop when the
 * path has one), walking from a location to a stop and from a stop to a location ---- */
typedef struct { int tt, date, a, i1, j1, b, i2, j2, dep, arr; End *from, *to; } Jr;
#define WALK_MIN(secs) (((secs) + 59) / 60)

static void jr_add(Jr **js, int *n, Jr j) { *js = realloc(*js, (*n + 1) * sizeof **js); (*js)[(*n)++] = j; }
static int cmp_jr(const void *x, const void *y) { const Jr *a = x, *b = y; return a->dep != b->dep ? a->dep - b->dep : a->arr - b->arr; }
static int jr_beats(Jr *d, Jr *c) {
    int dc = d->b >= 0, cc = c->b >= 0;
    return d->dep >= c->dep && d->arr <= c->arr && (d->dep > c->dep || d->arr < c->arr || dc <= cc);
}

/* a timetable's parameters (ttp) forbid the trips of their vehicle categories and may limit the walk to or from a stop */
static int allowed(O *ttp, CgData *d, CgTrip *tr) {
    for (int i = 0; i < ttp->n; i++) if (ttp->it[i]->v[0] == d->lines[tr->line].cat) return 0;
    return 1;
}
static End *ends_near(Ends *s, int tt, int stop, int walk) {
    End *x = ends_find(s, tt, stop);
    return x && (walk < 0 || x->secs <= walk) ? x : NULL;
}

static int jr_search(O *gc, Ends *F, Ends *V, Ends *T, O *pr, Jr **out, int *count) {
    Jr *js = NULL;
    int n = 0, start = pr->v[0], byArrival = pr->v[1], day = start / 1440, maxChanges = pr->r[2]->v[0];
    *out = NULL; *count = 0;
    if (!F->n || !T->n) return 6;
    if (!any_valid_day(gc, day)) return 4;
    for (int tt = 0; tt < gc->n; tt++) {
        CgData *d = D(gc->it[tt]);
        O *ttp = pr->r[1]->it[tt];
        int change = ttp->r[0]->v[1] >= 0 ? ttp->r[0]->v[1] : MIN_CHANGE, walk = ttp->r[0]->v[2];
        for (int date = day - 1; date <= day + 1; date++) {
            if (!cg_valid_day(d, date)) continue;
            for (int a = 0; a < d->nTrips; a++) {
                CgTrip *A = &d->trips[a];
                if (!allowed(ttp, d, A)) continue;
                for (int i1 = 0; i1 < A->n; i1++) {
                    End *f = ends_near(F, tt, A->stop[i1], walk), *t;
                    if (!f) continue;
                    for (int j1 = i1 + 1; j1 < A->n; j1++) {
                        Jr j = { tt, date, a, i1, j1, -1, 0, 0, cg_datetime(date, A->dep[i1]) - WALK_MIN(f->secs), 0, f, NULL };
                        if (!V->n && (t = ends_near(T, tt, A->stop[j1], walk)) != NULL) {
                            j.arr = cg_datetime(date, A->arr[j1]) + WALK_MIN(t->secs); j.to = t;
                            jr_add(&js, &n, j);
                        }
                        if (maxChanges == 0) continue;
                        if (V->n && !ends_find(V, tt, A->stop[j1])) continue;
                        for (int b = 0; b < d->nTrips; b++) {
                            CgTrip *B = &d->trips[b];
                            if (B->line == A->line || !allowed(ttp, d, B)) continue;
                            for (int i2 = 0; i2 < B->n; i2++) {
                                if (B->stop[i2] != A->stop[j1] || B->dep[i2] < A->arr[j1] + change) continue;
                                for (int j2 = i2 + 1; j2 < B->n; j2++) {
                                    if (!(t = ends_near(T, tt, B->stop[j2], walk))) continue;
                                    j.b = b; j.i2 = i2; j.j2 = j2; j.to = t;
                                    j.arr = cg_datetime(date, B->arr[j2]) + WALK_MIN(t->secs);
                                    jr_add(&js, &n, j);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    int m = 0;
    for (int k = 0; k < n; k++) {
        int keep = byArrival ? js[k].arr <= start : js[k].dep >= start;
        for (int l = 0; keep && l < n; l++)
            if (l != k && jr_beats(&js[l], &js[k]) && (!jr_beats(&js[k], &js[l]) || l < k)) keep = 0;
        if (keep) js[m++] = js[k];
    }
    qsort(js, m, sizeof *js, cmp_jr);
    int first;
    *count = window(m, MAX_JOURNEYS, byArrival, &first);
    memmove(js, js + first, *count * sizeof *js);
    *out = js;
    return *count ? 0 : 1;
}

/* journey section: v0 type (0 walk, 1 trip), v1 minutes, v2 seconds, v3 metres; a trip has r2 its trip section,
 * v4 staying on the vehicle, v5 guaranteed change minutes; a walk has v4 and v5 its start and end, v6 and v7 the
 * place types of r0 and r1 (0 stop, 1 journey place), v8 accurate */
static O *walk_new(int from, int to, int secs, int dist, int inType, O *in, int outType, O *out) {
    O *o = o_new(K_OTHER);
    o->v[1] = WALK_MIN(secs); o->v[2] = secs; o->v[3] = dist; o->v[4] = from; o->v[5] = to; o->v[6] = inType; o->v[7] = outType;
    o->r[0] = in; o->r[1] = out;
    o->own = (inType == 0) | (outType == 0) << 1;
    return o;
}
static O *ride_new(O *comp, int trip, int date, int in, int out) {
    O *o = o_new(K_OTHER);
    CgData *d = D(comp);
    CgTrip *tr = &d->trips[trip];
    o->v[0] = 1; o->v[1] = tr->arr[out] - tr->dep[in]; o->v[2] = o->v[1] * 60; o->v[3] = cg_trip_distance(d, tr, in, out);
    o->v[5] = -1;
    o_own(o, 2, section_new(comp, trip, date, in, out));
    return o;
}
static O *jr_build(O *gc, Jr *j) {
    O *o = o_new(K_OTHER), *comp = gc->it[j->tt], *base = gc->r[0]->it[j->tt];
    o->own = OWN_ITEMS; o->v[0] = j->from->place; o->v[1] = j->to->place; o->v[2] = (j->arr - j->dep) * 60;
    if (j->from->secs || j->from->dist)
        o_add(o, walk_new(j->dep, j->dep + WALK_MIN(j->from->secs), j->from->secs, j->from->dist, 1, j->from->pl, 0, stop_new(base, j->from->stop)));
    o_add(o, ride_new(comp, j->a, j->date, j->i1, j->j1));
    if (j->b >= 0) o_add(o, ride_new(comp, j->b, j->date, j->i2, j->j2));
    if (j->to->secs || j->to->dist)
        o_add(o, walk_new(j->arr - WALK_MIN(j->to->secs), j->arr, j->to->secs, j->to->dist, 0, stop_new(base, j->to->stop), 1, j->to->pl));
    for (int i = 0; i < o->n; i++) o->v[3] += o->it[i]->v[3];
    return o;
}
/* result: v0 error code, v1 path error index, v2 and v3 offsets of the next and previous usable start */
static O *jr_result(O *gc, Ends *F, Ends *V, Ends *T, O *params) {
    O *res = o_new(K_OTHER);
    Jr *js;
    int n;
    res->own = OWN_ITEMS; res->v[1] = -1;
    res->v[0] = jr_search(gc, F, V, T, params, &js, &n);
    for (int i = 0; i < n; i++) o_add(res, jr_build(gc, &js[i]));
    free(js); free(F->e); free(V->e); free(T->e);
    return res;
}

W(jlong, WrpFindJourneysAlg_create)(JA, jlong groupComp) { O *o = o_new(K_OTHER); o->r[0] = P(groupComp); return H(o); }
DISPOSE(WrpFindJourneysAlg)
W(void, WrpFindJourneysAlg_cancelFindJourneys)(JA, jint cancelId) { }
W(jlong, WrpFindJourneysAlg_findJourneysPtr)(JA, jlong alg, jlong params) {
    O *gc = P(alg)->r[0], *pr = P(params);
    Ends F = { 0 }, V = { 0 }, T = { 0 };
    for (int k = 0; k < pr->n; k++) {
        O *list = pr->it[k];
        for (int i = 0; i < list->n; i++) place_ends(k == 0 ? &F : k == pr->n - 1 ? &T : &V, gc, list->it[i], i);
    }
    return H(jr_result(gc, &F, &V, &T, pr));
}
W(jlong, WrpFindJourneysAlg_findJourneys2Ptr)(JA, jlong alg, jlong params, jlongArray stopLists, jint n) {
    O *gc = P(alg)->r[0], *lists = o_new(K_OTHER);
    Ends F = { 0 }, V = { 0 }, T = { 0 };
    add_handles(e, lists, stopLists, n);
    for (int k = 0; k < lists->n; k++)
        stopwt_ends(k == 0 ? &F : k == lists->n - 1 ? &T : &V, gc->r[0], lists->it[k]->it, lists->it[k]->n, 1);
    o_free(lists);
    return H(jr_result(gc, &F, &V, &T, P(params)));
}
W(jlong, WrpFindJourneysAlg_findPathStopsPtr)(JA, jlong groupBase, jlong params) {
    O *gb = P(groupBase), *pr = P(params), *res = o_new(K_OTHER);
    res->own = OWN_ITEMS;
    for (int k = 0; k < pr->n; k++) {
        O *list = o_add(res, o_new(K_OTHER));
        Ends s = { 0 };
        list->own = OWN_ITEMS;
        for (int i = 0; i < pr->it[k]->n; i++) place_ends(&s, gb, pr->it[k]->it[i], i);
        qsort(s.e, s.n, sizeof *s.e, cmp_ends);
        for (int i = 0; i < s.n; i++) {
            O *st = o_add(list, o_new(K_OTHER));
            o_own(st, 0, end_stopwt(gb, &s.e[i]));
            st->v[0] = s.e[i].place; st->v[1] = st->v[2] = WALK_SECS(WALK_MAX); st->v[3] = s.e[i].pl->v[0] == PL_POI;
        }
        free(s.e);
    }
    return H(res);
}

DISPOSE(WrpFindJourneysAlg_00024WrpFjResult)
GET_V(WrpFindJourneysAlg_00024WrpFjResult, getFjErrorCode, 0)
GET_V(WrpFindJourneysAlg_00024WrpFjResult, getJourneyPathWtErrorInd, 1)
GET_V(WrpFindJourneysAlg_00024WrpFjResult, getNextUsableJourneysStartTimeOffset, 2)
GET_V(WrpFindJourneysAlg_00024WrpFjResult, getPrevUsableJourneysStartTimeOffset, 3)
COUNT(WrpFindJourneysAlg_00024WrpFjResult, getFjJourneysCount)
ITEM(WrpFindJourneysAlg_00024WrpFjResult, getFjJourneyAtCPtr)
GET_V(WrpFindJourneysAlg_00024WrpFjJourney, getFromParamIndex, 0)
GET_V(WrpFindJourneysAlg_00024WrpFjJourney, getToParamIndex, 1)
COUNT(WrpFindJourneysAlg_00024WrpFjJourney, getFjJourneySectionsCount)
ITEM(WrpFindJourneysAlg_00024WrpFjJourney, getFjJourneySectionAtCPtr)
GET_V(WrpFindJourneysAlg_00024WrpFjJourneySection, getFjJourneySectionType, 0)
GET_V(WrpFindJourneysAlg_00024WrpFjJourneySection, getTimeSpan, 1)
GET_V(WrpFindJourneysAlg_00024WrpFjJourneySection, getDistance, 3)
GET_R(WrpFindJourneysAlg_00024WrpFjJourneySection_00024WrpTripSection, getTripSectionCPtr, 2)
GET_B(WrpFindJourneysAlg_00024WrpFjJourneySection_00024WrpTripSection, getIsStayingOnSameVehFromPrev, 4)
GET_V(WrpFindJourneysAlg_00024WrpFjJourneySection_00024WrpTripSection, getMaxGuarChangeTimeFromPrev, 5)
GET_V(WrpFindJourneysAlg_00024WrpFjJourneySection_00024WrpTransfer, getInDateTime, 4)
GET_V(WrpFindJourneysAlg_00024WrpFjJourneySection_00024WrpTransfer, getOutDateTime, 5)
GET_V(WrpFindJourneysAlg_00024WrpFjJourneySection_00024WrpTransfer, getInPlaceType, 6)
GET_V(WrpFindJourneysAlg_00024WrpFjJourneySection_00024WrpTransfer, getOutPlaceType, 7)
GET_B(WrpFindJourneysAlg_00024WrpFjJourneySection_00024WrpTransfer, getIsAccurate, 8)
GET_R(WrpFindJourneysAlg_00024WrpFjJourneySection_00024WrpTransfer, getInPlaceCPtr, 0)
GET_R(WrpFindJourneysAlg_00024WrpFjJourneySection_00024WrpTransfer, getOutPlaceCPtr, 1)
GET_R(WrpFindJourneysAlg_00024WrpFjJourneySection_00024WrpTransfer, getIntermLineCPtr, 3)

/* parameters: only what the search reads is kept; the rest is accepted as the app passes it */
static O *list_new(JNIEnv *e, jlongArray items, jint n) { O *o = o_new(K_OTHER); add_handles(e, o, items, n); return o; }
/* algorithm parameters, of the app's values (-1: the engine's default): v0 most interchanges (value 0), v1 least
 * minutes to change (value 4), v2 most seconds walked to or from a stop at the ends (value 10) */
W(jlong, WrpFindJourneysAlg_00024WrpFjAlgParams_create)(JA, jintArray values, jint n) {
    O *o = o_new(K_OTHER);
    jint x[11] = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    if (n > 0) (*e)->GetIntArrayRegion(e, values, 0, n < 11 ? n : 11, x);
    o->v[0] = x[0]; o->v[1] = x[4]; o->v[2] = x[10];
    return H(o);
}
DISPOSE(WrpFindJourneysAlg_00024WrpFjAlgParams)
/* a timetable's parameters: r0 its algorithm parameters, items its forbidden vehicle categories (v0 index) */
W(jlong, WrpFindJourneysAlg_00024WrpFjParamsTt_create)(JA, jlong algParams, jintArray forbiddenVehCats, jint n) {
    O *o = o_new(K_OTHER);
    jint *c = malloc((n + 1) * sizeof *c);
    if (n > 0) (*e)->GetIntArrayRegion(e, forbiddenVehCats, 0, n, c);
    o->r[0] = P(algParams); o->own = OWN_ITEMS;
    for (int i = 0; i < n; i++) o_add(o, o_new(K_OTHER))->v[0] = c[i];
    free(c);
    return H(o);
}
DISPOSE(WrpFindJourneysAlg_00024WrpFjParamsTt)
W(jlong, WrpFindJourneysAlg_00024WrpFjPlace_00024WrpGroupPoi_create)(JA, jlong gp) { return H(place_from_group_poi(P(gp))); }
W(jlong, WrpFindJourneysAlg_00024WrpFjPlace_00024WrpLocation_create)(JA, jlong pt) { return H(place_from_loc(P(pt), NULL)); }
GET_R(WrpFindJourneysAlg_00024WrpFjPlace_00024WrpGroupPoi, getGroupPoiCPtr, 0)
DISPOSE(WrpFindJourneysAlg_00024WrpFjPlace)
W(jlong, WrpFindJourneysAlg_00024WrpFjPlaceList_create)(JA, jlongArray places, jint n, jboolean interchange) { return H(list_new(e, places, n)); }
DISPOSE(WrpFindJourneysAlg_00024WrpFjPlaceList)
/* journey parameters: items the place lists, r1 the timetables' parameters in the group's order, r2 the group's
 * algorithm parameters, v0 start, v1 by arrival */
W(jlong, WrpFindJourneysAlg_00024WrpFjParams_create)(JA, jlongArray placeLists, jint n, jint startDateTime, jint startTimeOffset,
        jboolean byArrival, jlongArray ttParams, jint nTt, jlong groupAlgParams, jlong unused, jint cancelId) {
    O *o = list_new(e, placeLists, n);
    o->v[0] = startDateTime; o->v[1] = byArrival;
    o_own(o, 1, list_new(e, ttParams, nTt)); o->r[2] = P(groupAlgParams);
    return H(o);
}
DISPOSE(WrpFindJourneysAlg_00024WrpFjParams)
W(jlong, WrpFindJourneysAlg_00024WrpFjPathStopsParam_create)(JA, jlongArray placeLists, jint n, jlong groupAlgParams,
        jlongArray ttParams, jint nTt, jboolean flag) { return H(list_new(e, placeLists, n)); }
DISPOSE(WrpFindJourneysAlg_00024WrpFjPathStopsParam)
DISPOSE(WrpFindJourneysAlg_00024WrpFjPathStopsResult)
COUNT(WrpFindJourneysAlg_00024WrpFjPathStopsResult, getStopListCount)
ITEM(WrpFindJourneysAlg_00024WrpFjPathStopsResult, getStopListAtCPtr)
W(jlong, WrpFindJourneysAlg_00024WrpFjStopList_create)(JA, jlongArray stops, jint n) { return H(list_new(e, stops, n)); }
DISPOSE(WrpFindJourneysAlg_00024WrpFjStopList)
COUNT(WrpFindJourneysAlg_00024WrpFjStopList, getStopsCount)
ITEM(WrpFindJourneysAlg_00024WrpFjStopList, getStopAtCPtr)
/* journey stop: r0 stop with transfer, v0 place index, v1 and v2 longest inaccurate and accurate walk, v3 accurate */
W(jlong, WrpFindJourneysAlg_00024WrpFjStopWithTransfer_create)(JA, jlong swt, jint place, jint maxInaccurate, jint maxAccurate, jboolean accurate) {
    O *o = o_new(K_OTHER), *src = P(swt);
    o_own(o, 0, stopwt_new(src->r[0]->r[0], src->r[0]->v[0], src->v[0], src->v[1]));
    o->v[0] = place; o->v[1] = maxInaccurate; o->v[2] = maxAccurate; o->v[3] = accurate;
    return H(o);
}
DISPOSE(WrpFindJourneysAlg_00024WrpFjStopWithTransfer)
GET_R(WrpFindJourneysAlg_00024WrpFjStopWithTransfer, getStopWithTransferCPtr, 0)
GET_V(WrpFindJourneysAlg_00024WrpFjStopWithTransfer, getPlaceInd, 0)
GET_V(WrpFindJourneysAlg_00024WrpFjStopWithTransfer, getMaxTimeSpan32Inaccurate, 1)
GET_V(WrpFindJourneysAlg_00024WrpFjStopWithTransfer, getMaxTimeSpan32Accurate, 2)
GET_B(WrpFindJourneysAlg_00024WrpFjStopWithTransfer, getIsAccurate, 3)

/* ---- WrpFindDeparturesAlg: the runs leaving (or reaching) the stops of a place around a time ---- */
typedef struct { int tt, trip, date, i, j, time; } Dep;
static int cmp_dep(const void *x, const void *y) { const Dep *a = x, *b = y; return a->time != b->time ? a->time - b->time : a->trip - b->trip; }
static void dep_add(Dep **ds, int *n, Dep x) { *ds = realloc(*ds, (*n + 1) * sizeof **ds); (*ds)[(*n)++] = x; }

/* vsd: optional filter (v0 tt index, v1 line, v3 direction or -1) */
static int find_deps(O *gc, Ends *F, Ends *Dir, int start, int arrivals, int forwards, O *vsd, int max, Dep **out, int *count) {
    Dep *ds = NULL;
    int n = 0, day = start / 1440;
    *out = NULL; *count = 0;
    if (!F->n) return 4;
    if (!any_valid_day(gc, day)) return 2;
    for (int tt = 0; tt < gc->n; tt++) {
        CgData *d = D(gc->it[tt]);
        for (int date = day - 1; date <= day + 1; date++) {
            if (!cg_valid_day(d, date)) continue;
            for (int t = 0; t < d->nTrips; t++) {
                CgTrip *tr = &d->trips[t];
                if (vsd && (vsd->v[0] != tt || vsd->v[1] != tr->line || (vsd->v[3] >= 0 && vsd->v[3] != trip_dir(d, t)))) continue;
                for (int i = 0; i < tr->n; i++) {
                    if (!ends_find(F, tt, tr->stop[i]) || i == (arrivals ? 0 : tr->n - 1)) continue;
                    int j = -1;
                    if (!Dir->n) j = arrivals ? 0 : tr->n - 1;
                    else if (arrivals) { for (int k = i - 1; k >= 0 && j < 0; k--) if (ends_find(Dir, tt, tr->stop[k])) j = k; }
                    else for (int k = i + 1; k < tr->n && j < 0; k++) if (ends_find(Dir, tt, tr->stop[k])) j = k;
                    int time = cg_datetime(date, arrivals ? tr->arr[i] : tr->dep[i]);
                    if (j < 0 || (forwards ? time < start : time >= start)) continue;
                    Dep x = { tt, t, date, i, j, time };
                    dep_add(&ds, &n, x);
                }
            }
        }
    }
    qsort(ds, n, sizeof *ds, cmp_dep);
    int first;
    *count = window(n, max, !forwards, &first);
    memmove(ds, ds + first, *count * sizeof *ds);
    *out = ds;
    return *count ? 0 : 1;
}
/* departure: r0 trip, v0 base date, v1 trip stop at the place, v2 trip stop at the direction */
static O *dep_new(O *gc, Dep *x) {
    O *o = o_new(K_OTHER);
    o_own(o, 0, trip_new(gc->it[x->tt], x->trip));
    o->v[0] = x->date; o->v[1] = x->i; o->v[2] = x->j;
    return o;
}
/* departures result: v0 error code, items departures; params: r0 place, r1 direction, r2 vehicle filter,
 * v0 start, v1 arrivals, v2 forwards */
static O *deps_result(O *gc, Ends *F, Ends *Dir, O *pr) {
    O *res = o_new(K_OTHER);
    Dep *ds;
    int n;
    res->own = OWN_ITEMS;
    res->v[0] = find_deps(gc, F, Dir, pr->v[0], pr->v[1], pr->v[2], pr->r[2], MAX_DEPARTURES, &ds, &n);
    for (int i = 0; i < n; i++) o_add(res, dep_new(gc, &ds[i]));
    free(ds); free(F->e); free(Dir->e);
    return res;
}
static void params_ends(O *gc, O *pr, Ends *F, Ends *Dir) {
    place_ends(F, gc, pr->r[0], 0);
    if (pr->r[1]) place_ends(Dir, gc, pr->r[1], 0);
}
static void array_ends(JNIEnv *e, O *gc, Ends *s, jlongArray a, jint n) {
    O *l = list_new(e, a, n);
    stopwt_ends(s, gc->r[0], l->it, l->n, 0);
    o_free(l);
}

W(jlong, WrpFindDeparturesAlg_create)(JA, jlong groupComp) { O *o = o_new(K_OTHER); o->r[0] = P(groupComp); return H(o); }
DISPOSE(WrpFindDeparturesAlg)
W(jlong, WrpFindDeparturesAlg_findDeparturesPtr)(JA, jlong alg, jlong params) {
    O *gc = P(alg)->r[0];
    Ends F = { 0 }, Dir = { 0 };
    params_ends(gc, P(params), &F, &Dir);
    return H(deps_result(gc, &F, &Dir, P(params)));
}
W(jlong, WrpFindDeparturesAlg_findDepartures2Ptr)(JA, jlong alg, jlong params, jlongArray stops, jint n, jlongArray dirStops, jint nDir) {
    O *gc = P(alg)->r[0];
    Ends F = { 0 }, Dir = { 0 };
    array_ends(e, gc, &F, stops, n);
    array_ends(e, gc, &Dir, dirStops, nDir);
    return H(deps_result(gc, &F, &Dir, P(params)));
}

/* stop previews: the stops of the place, nearest first, each with its next runs; pageInd-th page of them */
static jlong previews(JNIEnv *e, O *gc, Ends *F, Ends *Dir, O *pr, int page, jobject outMore) {
    O *res = o_new(K_OTHER);
    int shown = 0, more = 0;
    res->own = OWN_ITEMS;
    qsort(F->e, F->n, sizeof *F->e, cmp_ends);
    res->v[0] = !F->n ? 4 : !any_valid_day(gc, pr->v[0] / 1440) ? 2 : 1;
    for (int k = 0; k < F->n && res->v[0] != 2; k++) {
        End one = F->e[k];
        Ends single = { &one, 1 };
        Dep *ds;
        int n;
        if (ends_find(F, one.tt, one.stop) != &F->e[k] || find_deps(gc, &single, Dir, pr->v[0], pr->v[1], 1, NULL, PREVIEW_TRIPS, &ds, &n)) continue;
        if (shown++ / PREVIEW_PAGE == page) {
            O *pv = o_add(res, o_new(K_OTHER));
            pv->own = OWN_ITEMS | 1;
            pv->r[0] = end_stopwt(gc->r[0], &one);
            for (int i = 0; i < n; i++) o_add(pv, dep_new(gc, &ds[i]));
            res->v[0] = 0;
        } else if (shown / PREVIEW_PAGE > page) more = 1;
        free(ds);
    }
    if (shown > 0 && res->v[0] == 1) res->v[0] = 0;
    free(F->e); free(Dir->e);
    set_bool(e, outMore, more);
    return H(res);
}
W(jlong, WrpFindDeparturesAlg_getStopPreviewsPtr)(JA, jlong alg, jlong params, jint page, jobject outMore) {
    O *gc = P(alg)->r[0];
    Ends F = { 0 }, Dir = { 0 };
    params_ends(gc, P(params), &F, &Dir);
    return previews(e, gc, &F, &Dir, P(params), page, outMore);
}
W(jlong, WrpFindDeparturesAlg_getStopPreviews3Ptr)(JA, jlong alg, jlong params, jlongArray stops, jint n, jlongArray dirStops, jint nDir,
        jint page, jobject outMore) {
    O *gc = P(alg)->r[0];
    Ends F = { 0 }, Dir = { 0 };
    array_ends(e, gc, &F, stops, n);
    array_ends(e, gc, &Dir, dirStops, nDir);
    return previews(e, gc, &F, &Dir, P(params), page, outMore);
}

/* stops and stations around a place, nearest first */
W(jlong, WrpFindDeparturesAlg_findStopsAroundPtr)(JA, jlong groupBase, jlong place, jboolean departs) {
    O *gb = P(groupBase), *res = o_new(K_OTHER);
    Ends s = { 0 };
    res->own = OWN_ITEMS;
    place_ends(&s, gb, P(place), 0);
    qsort(s.e, s.n, sizeof *s.e, cmp_ends);
    for (int i = 0; i < s.n; i++) o_add(res, end_stopwt(gb, &s.e[i]));
    free(s.e);
    return H(res);
}
W(jlong, WrpFindDeparturesAlg_findStationsAroundPtr)(JA, jlong groupBase, jlong place) {
    O *gb = P(groupBase), *res = o_new(K_OTHER);
    Ends s = { 0 };
    res->own = OWN_ITEMS;
    place_ends(&s, gb, P(place), 0);
    qsort(s.e, s.n, sizeof *s.e, cmp_ends);
    for (int i = 0; i < s.n; i++) {
        int id = D(gb->it[s.e[i].tt])->stops[s.e[i].stop].id, seen = 0;
        for (int k = 0; k < res->n; k++) seen |= res->it[k]->v[2] == id;
        if (seen) continue;
        O *st = o_add(res, o_new(K_OTHER));
        o_own(st, 0, group_poi_new(gb, id));
        st->v[0] = s.e[i].dist; st->v[1] = s.e[i].secs; st->v[2] = id;
    }
    res->v[0] = res->n ? 0 : 1;
    free(s.e);
    return H(res);
}

/* other runs of the same line between the same two stops, after (or before) the given one */
W(jlong, WrpFindDeparturesAlg_findSiblingTripsPtr)(JA, jlong alg, jint ttInd, jlong sections, jboolean forwards,
        jlongArray paramsTt, jint nTt, jint max) {
    O *sec = P(sections)->n ? P(sections)->it[0] : &NONE, *comp = sec->r[0] ? sec->r[0]->r[0] : NULL, *res = o_new(K_OTHER);
    res->own = OWN_ITEMS;
    if (!comp) return H(res);
    CgData *d = D(comp);
    CgTrip *tr = &d->trips[sec->r[0]->v[0]];
    int from = tr->stop[sec->v[1]], to = tr->stop[sec->v[2]], time = cg_datetime(sec->v[0], tr->dep[sec->v[1]]), n = 0;
    Dep *ds = NULL;
    for (int date = sec->v[0] - 1; date <= sec->v[0] + 1; date++) {
        if (!cg_valid_day(d, date)) continue;
        for (int t = 0; t < d->nTrips; t++) {
            CgTrip *o = &d->trips[t];
            int i = pos_in(o, from), j = pos_in(o, to), at = i >= 0 ? cg_datetime(date, o->dep[i]) : 0;
            if (o->line != tr->line || i < 0 || j <= i || (forwards ? at <= time : at >= time)) continue;
            Dep x = { 0, t, date, i, j, at };
            dep_add(&ds, &n, x);
        }
    }
    qsort(ds, n, sizeof *ds, cmp_dep);
    int first, count = window(n, max, !forwards, &first);
    for (int k = first; k < first + count; k++) {
        O *list = o_add(res, o_new(K_OTHER));
        list->own = OWN_ITEMS;
        o_add(list, section_new(comp, ds[k].trip, ds[k].date, ds[k].i, ds[k].j));
    }
    free(ds);
    return H(res);
}

DISPOSE(WrpFindDeparturesAlg_00024WrpFdResult)
GET_V(WrpFindDeparturesAlg_00024WrpFdResult, getFdErrorCode, 0)
COUNT(WrpFindDeparturesAlg_00024WrpFdResult, getFdTripsCount)
ITEM(WrpFindDeparturesAlg_00024WrpFdResult, getFdTripAtCPtr)
GET_R(WrpFindDeparturesAlg_00024WrpFdTrip, getTripCPtr, 0)
GET_V(WrpFindDeparturesAlg_00024WrpFdTrip, getBaseDate, 0)
GET_V(WrpFindDeparturesAlg_00024WrpFdTrip, getTripStopIndex, 1)
GET_V(WrpFindDeparturesAlg_00024WrpFdTrip, getDirTripStopIndex, 2)
DISPOSE(WrpFindDeparturesAlg_00024WrpFdStopPreviewResult)
GET_V(WrpFindDeparturesAlg_00024WrpFdStopPreviewResult, getFdErrorCode, 0)
COUNT(WrpFindDeparturesAlg_00024WrpFdStopPreviewResult, getFdStopPreviewCount)
ITEM(WrpFindDeparturesAlg_00024WrpFdStopPreviewResult, getFdStopPreviewAtCPtr)
COUNT(WrpFindDeparturesAlg_00024WrpFdStopPreview, getFdTripCount)
ITEM(WrpFindDeparturesAlg_00024WrpFdStopPreview, getFdTripAtCPtr)
GET_R(WrpFindDeparturesAlg_00024WrpFdStopPreview, getStopWithTransferCPtr, 0)
DISPOSE(WrpFindDeparturesAlg_00024WrpFdStopAroundResult)
COUNT(WrpFindDeparturesAlg_00024WrpFdStopAroundResult, getStopWithTransferCount)
ITEM(WrpFindDeparturesAlg_00024WrpFdStopAroundResult, getStopWithTransferAtCPtr)
DISPOSE(WrpFindDeparturesAlg_00024WrpFdStationAroundResult)
GET_V(WrpFindDeparturesAlg_00024WrpFdStationAroundResult, getErrorCode, 0)
COUNT(WrpFindDeparturesAlg_00024WrpFdStationAroundResult, getStationWithTransferCount)
ITEM(WrpFindDeparturesAlg_00024WrpFdStationAroundResult, getStationWithTransferAtCPtr)
DISPOSE(WrpFindDeparturesAlg_00024WrpFdSiblingTripsResult)
COUNT(WrpFindDeparturesAlg_00024WrpFdSiblingTripsResult, getFdSiblingTripSectionListsCount)
ITEM(WrpFindDeparturesAlg_00024WrpFdSiblingTripsResult, getFdSiblingTripSectionListAtCPtr)

W(jlong, WrpFindDeparturesAlg_00024WrpFdPlace_00024WrpGroupPoi_create)(JA, jlong gp) { return H(place_from_group_poi(P(gp))); }
W(jlong, WrpFindDeparturesAlg_00024WrpFdPlace_00024WrpLocation_create)(JA, jlong pt) { return H(place_from_loc(P(pt), NULL)); }
DISPOSE(WrpFindDeparturesAlg_00024WrpFdPlace)
W(jlong, WrpFindDeparturesAlg_00024WrpFdParamsTt_create)(JA, jintArray forbiddenVehCats, jint n) { return H(o_new(K_OTHER)); }
DISPOSE(WrpFindDeparturesAlg_00024WrpFdParamsTt)
static O *fd_params(O *place, O *dir, int start, int arrivals, int forwards, O *vsd) {
    O *o = o_new(K_OTHER);
    o->r[0] = place; o->r[1] = dir; o->r[2] = vsd; o->v[0] = start; o->v[1] = arrivals; o->v[2] = forwards;
    return o;
}
W(jlong, WrpFindDeparturesAlg_00024WrpFdParams_create)(JA, jlong place, jlong dir, jint start, jboolean arrivals, jboolean forwards,
        jlongArray paramsTt, jint nTt, jlong vehStopDir, jint count, jboolean shareList) {
    return H(fd_params(P(place), dir ? P(dir) : NULL, start, arrivals, forwards, vehStopDir ? P(vehStopDir) : NULL));
}
DISPOSE(WrpFindDeparturesAlg_00024WrpFdParams)
W(jlong, WrpFindDeparturesAlg_00024WrpFdStopPreviewParams_create)(JA, jlong place, jlong dir, jint start, jboolean arrivals,
        jboolean groupByStops, jlongArray paramsTt, jint nTt) {
    return H(fd_params(P(place), dir ? P(dir) : NULL, start, arrivals, 1, NULL));
}
DISPOSE(WrpFindDeparturesAlg_00024WrpFdStopPreviewParams)
/* vehicle filter: v0 tt index, v1 line, v2 index along the line's path, v3 direction */
W(jlong, WrpFindDeparturesAlg_00024WrpFdVehStopDirId_create)(JA, jint tt, jint line, jint vehStop, jint dir) {
    O *o = o_new(K_OTHER);
    o->v[0] = tt; o->v[1] = line; o->v[2] = vehStop; o->v[3] = dir;
    return H(o);
}
DISPOSE(WrpFindDeparturesAlg_00024WrpFdVehStopDirId)

/* ---- WrpAutoComplete: the app's own places (favourites, history, user, special) with a word of the name starting
 * with the text, then the stops with such a name; with no text only the app's places ---- */
static const char *place_name(O *pl) {
    if (pl->v[0] == PL_POI) { O *gp = pl->r[0]; return gp->n ? D(gp->it[0])->stops[gp->it[0]->v[1]].name : ""; }
    return pl->s ? pl->s : "";
}
W(jlong, WrpAutoComplete_00024WrpAutoCompleteGroup_create)(JA, jlong groupBase, jintArray langs, jint nLangs,
        jlongArray fav, jint nFav, jlongArray hist, jint nHist, jlongArray user, jint nUser, jlongArray spec, jint nSpec,
        jint catFlagsAny, jint catFlagsNone) {
    O *o = o_new(K_OTHER);
    jlongArray lists[4] = { fav, hist, user, spec };
    jint counts[4] = { nFav, nHist, nUser, nSpec };
    o->r[0] = P(groupBase); o->own = OWN_ITEMS; o->v[0] = catFlagsAny; o->v[1] = catFlagsNone;
    for (int k = 0; k < 4; k++) {
        O *l = list_new(e, lists[k], counts[k]);
        for (int i = 0; i < l->n; i++) { O *pl = o_add(o, place_new(l->it[i])); pl->v[5] = k; pl->v[6] = i; }
        o_free(l);
    }
    return H(o);
}
DISPOSE(WrpAutoComplete)
W(jlong, WrpAutoComplete_00024WrpAcPlace_00024WrpGroupPoi_create)(JA, jlong gp) { return H(place_from_group_poi(P(gp))); }
GET_R(WrpAutoComplete_00024WrpAcPlace_00024WrpGroupPoi, getGroupPoiCPtr, 0)
W(jlong, WrpAutoComplete_00024WrpAcPlace_00024WrpNamedPlace_create)(JA, jlong name, jlong pt, jlong desc, jintArray tts, jint n) {
    return H(place_from_loc(P(pt), P(name)));
}
DISPOSE(WrpAutoComplete_00024WrpAcPlace)

/* suggestion: v0-v3 index in favourites, history, user and special places or -1, r0 name, r1 description, r2 place */
static O *suggestion_new(O *pl, const char *desc) {
    O *o = o_new(K_OTHER);
    o->v[0] = o->v[1] = o->v[2] = o->v[3] = -1;
    if (pl->v[5] >= 0) o->v[pl->v[5]] = pl->v[6];
    o_own(o, 0, str_new(place_name(pl)));
    o_own(o, 1, str_new(desc));
    o_own(o, 2, pl);
    return o;
}
static int cmp_by_name(const void *x, const void *y) { return strcmp(place_name(*(O * const *) x), place_name(*(O * const *) y)); }
static int near_lat, near_lon;
static int cmp_by_distance(const void *x, const void *y) {
    O *a = *(O * const *) x, *b = *(O * const *) y;
    return cg_distance(near_lat, near_lon, a->v[1], a->v[2]) - cg_distance(near_lat, near_lon, b->v[1], b->v[2]);
}
W(jlong, WrpAutoComplete_getAcSuggestionsPtr)(JA, jlong alg, jlong text, jlong loc, jboolean nearFirst, jint onlyPrivileged,
        jintArray ttInds, jint nTt, jboolean unused, jint pageSize, jint page, jobject outMore) {
    O *ac = P(alg), *gb = ac->r[0], *found = o_new(K_OTHER), *stops = o_new(K_OTHER), *res = o_new(K_OTHER);
    const char *t = utf(P(text));
    for (int i = 0; i < ac->n; i++) {
        O *pl = ac->it[i];
        if (cg_word_starts_with(place_name(pl), t)) o_add(found, place_new(pl));
    }
    int catOk = (STOP_CAT_FLAGS & ac->v[0]) && !(STOP_CAT_FLAGS & ac->v[1]);
    for (int tt = 0; *t && catOk && tt < gb->n; tt++) {
        CgData *d = D(gb->it[tt]);
        for (int s = 0; s < d->nStops; s++) {
            int seen = !cg_word_starts_with(d->stops[s].name, t);
            for (int k = 0; k < found->n && !seen; k++) seen = found->it[k]->v[0] == PL_POI && found->it[k]->v[3] == d->stops[s].id;
            for (int k = 0; k < stops->n && !seen; k++) seen = stops->it[k]->v[3] == d->stops[s].id;
            if (seen) continue;
            o_add(stops, poi_place(gb, d->stops[s].id))->v[5] = -1;
        }
    }
    near_lat = P(loc)->v[0]; near_lon = P(loc)->v[1];
    qsort(stops->it, stops->n, sizeof *stops->it, loc && nearFirst ? cmp_by_distance : cmp_by_name);
    for (int i = 0; i < stops->n; i++) o_add(found, stops->it[i]);
    res->own = OWN_ITEMS;
    for (int i = 0; i < found->n; i++) {
        O *pl = found->it[i];
        if (i / pageSize == page) o_add(res, suggestion_new(pl, pl->v[0] == PL_POI && pl->r[0]->n ? D(pl->r[0]->it[0])->name : ""));
        else o_free(pl);
    }
    set_bool(e, outMore, found->n > (page + 1) * pageSize);
    o_free(stops); o_free(found);
    return H(res);
}
DISPOSE(WrpAutoComplete_00024WrpAcSuggestionList)
COUNT(WrpAutoComplete_00024WrpAcSuggestionList, getSuggestionsCount)
ITEM(WrpAutoComplete_00024WrpAcSuggestionList, getSuggestionAtCPtr)
GET_V(WrpAutoComplete_00024WrpAcSuggestion, getIndexInFav, 0)
GET_V(WrpAutoComplete_00024WrpAcSuggestion, getIndexInHist, 1)
GET_V(WrpAutoComplete_00024WrpAcSuggestion, getIndexInUser, 2)
GET_V(WrpAutoComplete_00024WrpAcSuggestion, getIndexInSpec, 3)
GET_R(WrpAutoComplete_00024WrpAcSuggestion, getFormattedNameCS, 0)
GET_R(WrpAutoComplete_00024WrpAcSuggestion, getFormattedDescCS, 1)
GET_R(WrpAutoComplete_00024WrpAcSuggestion, getAcPlaceCPtr, 2)

/* ---- WrpVehAutoComplete: lines (of a timetable given by its base) or runs (given by its comp) by name ---- */
W(jlong, WrpVehAutoComplete_00024WrpVaAutoComplete_create)(JA, jlongArray tts, jint n) { return H(list_new(e, tts, n)); }
DISPOSE(WrpVehAutoComplete_00024WrpVaAutoComplete)
W(jlong, WrpVehAutoComplete_00024WrpVaAutoComplete_getSuggestionsPtr)(JA, jlong va, jlong text, jint date, jboolean withTrips,
        jintArray ttInds, jint nTt, jint page, jobject outMore) {
    O *tts = P(va), *res = o_new(K_OTHER);
    const char *t = utf(P(text));
    int found = 0;
    res->own = OWN_ITEMS;
    for (int tt = 0; tt < tts->n; tt++) {
        CgData *d = D(tts->it[tt]);
        int runs = tts->it[tt]->k == K_TTCOMP;
        if (date != 0 && !cg_valid_day(d, date)) continue;
        for (int i = 0; i < (runs ? d->nTrips : d->nLines); i++) {
            CgLine *l = &d->lines[runs ? d->trips[i].line : i];
            if (runs && first_trip(d, d->trips[i].line) != i) continue;
            if (!cg_starts_with(l->shortName, t) && !cg_starts_with(l->longName, t)) continue;
            if (found++ / VA_PAGE != page) continue;
            O *s = o_add(res, o_new(K_OTHER));
            s->v[0] = tt; s->v[1] = runs; s->v[2] = i;
        }
    }
    set_bool(e, outMore, found > (page + 1) * VA_PAGE);
    return H(res);
}
DISPOSE(WrpVehAutoComplete_00024WrpVaSuggestionList)
COUNT(WrpVehAutoComplete_00024WrpVaSuggestionList, getSuggestionsCount)
ITEM(WrpVehAutoComplete_00024WrpVaSuggestionList, getSuggestionAtCPtr)
GET_V(WrpVehAutoComplete_00024WrpVaSuggestion, getTtInd, 0)
GET_V(WrpVehAutoComplete_00024WrpVaSuggestion, getVaSuggestionType, 1)
GET_V(WrpVehAutoComplete_00024WrpVaSuggestion_00024WrpVehicle, getVehicleInd, 2)
GET_V(WrpVehAutoComplete_00024WrpVaSuggestion_00024WrpTrip, getTripInd, 2)

/* ---- WrpPlacesOnMapAlg: the app's custom places and the stops inside a box ---- */
W(jlong, WrpPlacesOnMapAlg_00024WrpPlacesOnMapAlgGroup_create)(JA, jlong groupBase, jlongArray custom, jint n) {
    O *o = o_new(K_OTHER), *l = list_new(e, custom, n);
    o->r[0] = P(groupBase); o->own = OWN_ITEMS;
    for (int i = 0; i < l->n; i++) o_add(o, place_new(l->it[i]));
    o_free(l);
    return H(o);
}
DISPOSE(WrpPlacesOnMapAlg)
W(jlong, WrpPlacesOnMapAlg_00024WrpPmPlace_00024WrpCustomPlace_create)(JA, jlong name, jlong pt) { return H(place_from_loc(P(pt), P(name))); }
DISPOSE(WrpPlacesOnMapAlg_00024WrpPmPlace)
GET_R(WrpPlacesOnMapAlg_00024WrpPmPlace_00024WrpGroupPoi, getGroupPoiCPtr, 0)
static int in_box(O *sw, O *ne, int lat, int lon) { return lat >= sw->v[0] && lat <= ne->v[0] && lon >= sw->v[1] && lon <= ne->v[1]; }
/* result items: places, v4 their index among the custom places or -1 */
W(jlong, WrpPlacesOnMapAlg_getPlacesOnMapPtr)(JA, jlong alg, jlong sw, jlong ne, jint zoom) {
    O *pm = P(alg), *gb = pm->r[0], *res = o_new(K_OTHER);
    res->own = OWN_ITEMS;
    for (int i = 0; i < pm->n; i++)
        if (in_box(P(sw), P(ne), pm->it[i]->v[1], pm->it[i]->v[2])) o_add(res, place_new(pm->it[i]))->v[4] = i;
    for (int tt = 0; tt < gb->n; tt++) {
        CgData *d = D(gb->it[tt]);
        for (int s = 0; s < d->nStops; s++) {
            int seen = !in_box(P(sw), P(ne), d->stops[s].lat, d->stops[s].lon);
            for (int k = 0; k < res->n && !seen; k++) seen = res->it[k]->v[4] < 0 && res->it[k]->v[3] == d->stops[s].id;
            if (seen) continue;
            o_add(res, poi_place(gb, d->stops[s].id))->v[4] = -1;
        }
    }
    return H(res);
}
DISPOSE(WrpPlacesOnMapAlg_00024WrpPmResult)
COUNT(WrpPlacesOnMapAlg_00024WrpPmResult, getPlacesCount)
ITEM(WrpPlacesOnMapAlg_00024WrpPmResult, getPlaceAtCPtr)
ITEM_V(WrpPlacesOnMapAlg_00024WrpPmResult, getPlaceIndexInParam, 4)
