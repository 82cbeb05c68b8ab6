/* Stand-in for the native timetable engine "cg-transit": reads the plain text timetable files of stubs/data (format
 * at the top of stubs/data/brookfield.cg) and holds the helpers its JNI layers share. */
#include "cg_data.h"

#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static unsigned crc32_add(unsigned crc, const char *s, size_t n) {
    crc = ~crc;
    while (n--) {
        crc ^= (unsigned char) *s++;
        for (int k = 0; k < 8; k++) crc = (crc >> 1) ^ (0xEDB88320u & -(crc & 1));
    }
    return ~crc;
}

int cg_date(int y, int m, int d) {
    y -= m <= 2;
    int era = (y >= 0 ? y : y - 399) / 400, yoe = y - era * 400;
    int doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
    return era * 146097 + yoe * 365 + yoe / 4 - yoe / 100 + doy - 730425;
}

void cg_ymd(int date, int *year, int *month, int *day) {
    int z = date + 730425, era = (z >= 0 ? z : z - 146096) / 146097, doe = z - era * 146097;
    int yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365, doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
    int mp = (5 * doy + 2) / 153;
    *day = doy - (153 * mp + 2) / 5 + 1;
    *month = mp < 10 ? mp + 3 : mp - 9;
    *year = yoe + era * 400 + (*month <= 2);
}

int cg_valid_day(const CgData *d, int date) { return date >= d->firstDay && date <= d->lastDay; }

/* equirectangular approximation, without libm: cosine by its series, square root by Newton's method */
int cg_distance(int lat1, int lon1, int lat2, int lon2) {
    double k = 3.14159265358979 / 180e6, a = (lat1 + lat2) / 2.0 * k, a2 = a * a;
    double cosA = 1 - a2 / 2 * (1 - a2 / 12 * (1 - a2 / 30 * (1 - a2 / 56)));
    double x = (lon2 - lon1) * k * cosA, y = (lat2 - lat1) * k, v = x * x + y * y, r = v > 1 ? v : 1;
    for (int i = 0; i < 64 && v > 0; i++) r = (r + v / r) / 2;
    return (int) (v > 0 ? r * 6371000.0 + 0.5 : 0);
}

int cg_trip_distance(CgData *d, CgTrip *tr, int from, int to) {
    int m = 0;
    for (int i = from; i < to; i++) {
        CgStop *a = &d->stops[tr->stop[i]], *b = &d->stops[tr->stop[i + 1]];
        m += cg_distance(a->lat, a->lon, b->lat, b->lon);
    }
    return m;
}

static const char FOLD[] = "AAAAAAACEEEEIIIIDNOOOOO?OUUUUYTsaaaaaaaceeeeiiiidnooooo?ouuuuyty"
        "AaAaAaCcCcCcCcDdDdEeEeEeEeEeGgGgGgGgHhHhIiIiIiIiIiIiJjKkkLlLlLlLlLlNnNnNnnNnOoOoOoOoRrRrRrSsSsSsSsTtTtTtUuUuUuUuUuUuWwYyYZzZzZzs";

/* next character of UTF-8 text, lower case, with the accents of Latin-1 and Latin Extended-A folded away */
static int next_folded(const char **p) {
    const unsigned char *s = (const unsigned char *) *p;
    int c = *s++;
    if (c >= 0xC0 && (*s & 0xC0) == 0x80) {
        int n = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : 1;
        c &= 0x3F >> n;
        while (n-- && (*s & 0xC0) == 0x80) c = (c << 6) | (*s++ & 0x3F);
        if (c >= 0xC0 && c < 0x180) c = FOLD[c - 0xC0];
    }
    *p = (const char *) s;
    return c < 128 ? tolower(c) : c;
}

int cg_starts_with(const char *name, const char *text) {
    while (*text) {
        if (!*name || next_folded(&name) != next_folded(&text)) return 0;
    }
    return 1;
}

int cg_word_starts_with(const char *name, const char *text) {
    int found = cg_starts_with(name, text);
    for (const char *p = name; *p && !found; p++)
        found = (isspace((unsigned char) *p) || ispunct((unsigned char) *p)) && cg_starts_with(p + 1, text);
    return found;
}

int cg_stop_index(const CgData *d, int stopId) {
    for (int i = 0; i < d->nStops; i++) if (d->stops[i].id == stopId) return i;
    return -1;
}

int cg_line_index(const CgData *d, int lineId) {
    for (int i = 0; i < d->nLines; i++) if (d->lines[i].id == lineId) return i;
    return -1;
}

unsigned cg_bgr(unsigned rgb) { return (rgb >> 16 & 255) | (rgb & 0xFF00) | (rgb & 255) << 16; }

int cg_mem_bytes(const CgData *d) {
    return (int) (sizeof *d + d->nStops * sizeof *d->stops + d->nCats * sizeof *d->cats + d->nLines * sizeof *d->lines
            + d->nTrips * sizeof *d->trips);
}

static char *read_file(const char *path, long *len) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    *len = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *buf = malloc(*len + 1);
    if (fread(buf, 1, *len, f) != (size_t) *len) { free(buf); buf = NULL; }
    else buf[*len] = 0;
    fclose(f);
    return buf;
}

/* the checksum covers every line except the one of the "crc" record */
static int crc_of(const char *buf, unsigned *stored, unsigned *computed) {
    int found = 0;
    unsigned crc = 0;
    for (const char *l = buf; *l; ) {
        const char *e = strchr(l, '\n');
        size_t n = e ? (size_t) (e - l + 1) : strlen(l);
        if (strncmp(l, "crc ", 4) == 0) found = sscanf(l + 4, "%x", stored) == 1;
        else crc = crc32_add(crc, l, n);
        l += n;
    }
    *computed = crc;
    return found ? 0 : 2;
}

int cg_file_crc(const char *path, unsigned *stored, unsigned *computed) {
    long len;
    char *buf = read_file(path, &len);
    if (!buf) return 1;
    int rc = crc_of(buf, stored, computed);
    free(buf);
    return rc;
}

static void copy_rest(char *dst, size_t size, const char *src) {
    while (*src == ' ' || *src == '\t') src++;
    snprintf(dst, size, "%s", src);
    for (size_t n = strlen(dst); n > 0 && isspace((unsigned char) dst[n - 1]); ) dst[--n] = 0;
}

static int parse_time(const char *s, int *t) {
    int h, m;
    if (sscanf(s, "%d:%d", &h, &m) != 2) return 0;
    *t = h * 60 + m;
    return 1;
}

static int parse_line(CgData *d, char *l) {
    char key[16], a[32], b[32];
    int n = 0, y, mo, dd, h, mi, y2, mo2, d2;
    if (sscanf(l, "%15s %n", key, &n) != 1 || key[0] == '#') return 1;
    char *r = l + n;
    if (!strcmp(key, "ident")) copy_rest(d->ident, sizeof d->ident, r);
    else if (!strcmp(key, "group")) copy_rest(d->identGroup, sizeof d->identGroup, r);
    else if (!strcmp(key, "name")) copy_rest(d->name, sizeof d->name, r);
    else if (!strcmp(key, "abbrev")) copy_rest(d->abbrev, sizeof d->abbrev, r);
    else if (!strcmp(key, "provider")) copy_rest(d->provider, sizeof d->provider, r);
    else if (!strcmp(key, "version")) {
        if (sscanf(r, "%d-%d-%d %d:%d", &y, &mo, &dd, &h, &mi) != 5) return 0;
        d->version = cg_datetime(cg_date(y, mo, dd), h * 60 + mi);
    } else if (!strcmp(key, "valid")) {
        if (sscanf(r, "%d-%d-%d %d-%d-%d", &y, &mo, &dd, &y2, &mo2, &d2) != 6) return 0;
        d->firstDay = cg_date(y, mo, dd);
        d->lastDay = cg_date(y2, mo2, d2);
    } else if (!strcmp(key, "kind")) {
        if (sscanf(r, "%d %d", &d->type, &d->flags) != 2) return 0;
    } else if (!strcmp(key, "category")) {
        if (sscanf(r, "%d %d %n", &d->catId, &d->catOrder, &n) != 2) return 0;
        copy_rest(d->catName, sizeof d->catName, r + n);
    } else if (!strcmp(key, "vehcat")) {
        CgVehCat *c = &d->cats[d->nCats];
        if (sscanf(r, "%d %d %x %n", &c->id, &c->icon, &c->color, &n) != 3) return 0;
        copy_rest(c->name, sizeof c->name, r + n);
        d->nCats++;
    } else if (!strcmp(key, "stop")) {
        CgStop *s = &d->stops[d->nStops];
        double lat, lon;
        if (sscanf(r, "%d %lf %lf %n", &s->id, &lat, &lon, &n) != 3) return 0;
        s->lat = (int) (lat * 1e6 + (lat < 0 ? -0.5 : 0.5));
        s->lon = (int) (lon * 1e6 + (lon < 0 ? -0.5 : 0.5));
        copy_rest(s->name, sizeof s->name, r + n);
        d->nStops++;
    } else if (!strcmp(key, "line")) {
        CgLine *ln = &d->lines[d->nLines];
        int catId;
        if (sscanf(r, "%d %d %15s %n", &ln->id, &catId, ln->shortName, &n) != 3) return 0;
        copy_rest(ln->longName, sizeof ln->longName, r + n);
        ln->cat = -1;
        for (int i = 0; i < d->nCats; i++) if (d->cats[i].id == catId) ln->cat = i;
        if (ln->cat < 0) return 0;
        d->nLines++;
    } else if (!strcmp(key, "trip")) {
        CgTrip *t = &d->trips[d->nTrips];
        int lineId;
        if (sscanf(r, "%d %n", &lineId, &n) != 1 || (t->line = cg_line_index(d, lineId)) < 0) return 0;
        for (r += n, t->n = 0; sscanf(r, "%31s %31s %n", a, b, &n) == 2; r += n) {
            char *dash = strchr(b, '-');
            if (t->n == CG_MAX_TRIP_STOPS || (t->stop[t->n] = cg_stop_index(d, atoi(a))) < 0
                    || !parse_time(b, &t->arr[t->n]) || !parse_time(dash ? dash + 1 : b, &t->dep[t->n])) return 0;
            t->n++;
        }
        if (t->n < 2) return 0;
        d->nTrips++;
    } else if (!strcmp(key, "combid")) copy_rest(d->combId, sizeof d->combId, r);
    else if (!strcmp(key, "realtime")) {
        int lineId, ln;
        if (sscanf(r, "%d %d %n", &d->rtBefore, &d->rtAfter, &n) != 2) return 0;
        for (r += n; sscanf(r, "%d %n", &lineId, &n) == 1; r += n) {
            if ((ln = cg_line_index(d, lineId)) < 0) return 0;
            d->lines[ln].rt = 1;
        }
    } else if (strcmp(key, "crc") != 0 && strcmp(key, "fare") != 0 && strcmp(key, "restriction") != 0
            && strcmp(key, "productcat") != 0 && strcmp(key, "product") != 0 && strcmp(key, "notification") != 0) return 0;
    return 1;
}

int cg_load(const char *path, CgData **out) {
    long len;
    unsigned computed;
    char *buf = read_file(path, &len);
    *out = NULL;
    if (!buf) return 1;
    int lines = 1;
    for (char *p = buf; *p; p++) lines += *p == '\n';
    CgData *d = calloc(1, sizeof *d);
    d->stops = calloc(lines, sizeof *d->stops);
    d->cats = calloc(lines, sizeof *d->cats);
    d->lines = calloc(lines, sizeof *d->lines);
    d->trips = calloc(lines, sizeof *d->trips);
    int rc = crc_of(buf, &d->crc, &computed);
    for (char *l = buf; rc == 0 && l; ) {
        char *e = strchr(l, '\n');
        if (e) *e = 0;
        if (!parse_line(d, l)) rc = 2;
        l = e ? e + 1 : NULL;
    }
    free(buf);
    if (rc == 0 && (!d->ident[0] || d->nStops == 0)) rc = 2;
    if (rc == 0 && d->crc != computed) rc = 3;
    if (rc) cg_free(d);
    else *out = d;
    return rc;
}

void cg_free(CgData *d) {
    if (!d) return;
    free(d->stops); free(d->cats); free(d->lines); free(d->trips);
    free(d);
}
