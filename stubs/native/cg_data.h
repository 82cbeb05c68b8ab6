/* Stand-in for the native timetable engine "cg-transit": the timetable data it answers from, read from the plain text
 * files whose format the top of stubs/data/brookfield.cg describes, with the date, distance and name helpers that
 * every JNI layer of the stand-in shares. */
#ifndef CG_DATA_H
#define CG_DATA_H

#define CG_MAX_TRIP_STOPS 48

typedef struct { int id, lat, lon; char name[64]; } CgStop;                      /* lat, lon: degrees * 1e6 */
typedef struct { int id, icon; unsigned color; char name[48]; } CgVehCat;          /* color: 0xRRGGBB */
typedef struct { int id, cat, rt; char shortName[16], longName[64]; } CgLine;      /* cat: index in cats; rt: real-time */
typedef struct { int line, n, stop[CG_MAX_TRIP_STOPS], arr[CG_MAX_TRIP_STOPS], dep[CG_MAX_TRIP_STOPS]; } CgTrip;
/* trip: line and stops are indexes; arr and dep are minutes after midnight of the day the trip starts */

typedef struct {
    char ident[32], identGroup[32], name[64], abbrev[16], provider[64], catName[48], combId[32];
    int version;                 /* cg_datetime */
    int firstDay, lastDay;       /* cg_date; every trip runs on each day from firstDay to lastDay */
    int type, flags, catId, catOrder;
    int rtBefore, rtAfter;       /* minutes around a departure when real-time info is asked */
    unsigned crc;                /* checksum stored in the file */
    int nStops, nCats, nLines, nTrips;
    CgStop *stops; CgVehCat *cats; CgLine *lines; CgTrip *trips;
} CgData;

/* 0 when read; else 1 file not readable, 2 malformed line, 3 checksum differs. *out is freed with cg_free. */
int cg_load(const char *path, CgData **out);
void cg_free(CgData *d);
/* Reads the stored and the computed checksum of a file; 0 when both were found. */
int cg_file_crc(const char *path, unsigned *stored, unsigned *computed);

int cg_date(int year, int month, int day);                      /* days since 2000-01-01 */
void cg_ymd(int date, int *year, int *month, int *day);
#define cg_datetime(date, minutes) ((date) * 1440 + (minutes))
int cg_valid_day(const CgData *d, int date);                    /* the trips run on date */

int cg_distance(int lat1, int lon1, int lat2, int lon2);        /* metres */
int cg_trip_distance(CgData *d, CgTrip *tr, int from, int to); /* metres along a trip from its stop index from to to */
int cg_starts_with(const char *name, const char *text);         /* case-insensitive prefix, also of ASCII-folded accents */
int cg_word_starts_with(const char *name, const char *text);    /* the same, of any word of name */
int cg_stop_index(const CgData *d, int stopId);                 /* -1 when missing */
int cg_line_index(const CgData *d, int lineId);
unsigned cg_bgr(unsigned rgb);                                  /* 0xRRGGBB as 0xBBGGRR */
int cg_mem_bytes(const CgData *d);                              /* memory the data take */

#endif
