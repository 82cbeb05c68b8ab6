#!/usr/bin/env python3
"""Stand-in for the servers the app talks to, answering on this machine from the stand-in timetable files in stubs/data
(format in their header): the timetable catalogue and account service (ServiceContractV7.svc: ttcatalogue, checkversions,
download, uploadsupportrequestdata), the timetable downloads ({ident}.cg), the connections service (ServiceContract.svc:
getdelayandplatform, gettrip, getconnection), the real-time service (RtService.svc/rtinfo), the older generation's service
(ServiceContract.svc: getttcats, getttinfos, getttinfosbyidents, getttversions, getdelayinfo; androidcgdownload.aspx) and the
Google Maps web services (place autocomplete and details, directions, distance matrix) over the stops of the timetables.
It is also the licence server of the app and it always refuses: every LicenseTo it answers is 0, no licence for any timetable.
The stand-in's delay rule: a run loses one minute at every stop it has served, so it is on time at its first stop and k
minutes late at its stop k; each line calling at a stop has its own platform there, numbered in the order of line ids.
Usage: ws_standin.py [--port N] [--data DIR] [--exit-with-stdin]; it prints "ws_standin listening on http://127.0.0.1:PORT" (port 0: any free)."""

import argparse
import datetime
import json
import math
import os
import secrets
import sys
import threading
import time
import unicodedata
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

MAX_AGE = 60  # seconds an answer of the connections service stays fresh
SPEEDS = {'walking': 5.0, 'bicycling': 15.0, 'driving': 40.0, 'transit': 25.0}  # km/h along the straight line


def cg_date(d):
    """Days since 2000-01-01, as the engine counts dates."""
    return (d - datetime.date(2000, 1, 1)).days


def cg_datetime(dt):
    return cg_date(dt.date()) * 1440 + dt.hour * 60 + dt.minute


def from_cg_datetime(v):
    return datetime.datetime(2000, 1, 1) + datetime.timedelta(minutes=v)


def distance(lat1, lon1, lat2, lon2):
    """Metres between two points in degrees * 1e6, the way the engine measures them."""
    k = math.pi / 180e6
    x = (lon2 - lon1) * k * math.cos((lat1 + lat2) / 2.0 * k)
    y = (lat2 - lat1) * k
    return int(math.sqrt(x * x + y * y) * 6371000.0 + 0.5)


def fold(text):
    """Lower case without accents, for name prefixes."""
    return ''.join(c for c in unicodedata.normalize('NFD', text.lower()) if not unicodedata.combining(c))


class Timetable:
    def __init__(self, path):
        with open(path, 'rb') as f:
            self.data = f.read()
        self.stops, self.cats, self.lines, self.trips = {}, {}, {}, []
        self.fares, self.restrictions, self.rt_lines = [], [], set()
        self.product_cats, self.products, self.notifications = {}, [], []
        self.ident = self.name = self.provider = self.combid = ''
        self.cat_id, self.cat_name, self.version = 0, '', 0
        crc, stored = 0, None
        for raw in self.data.decode('utf-8').splitlines(keepends=True):
            key, _, rest = raw.strip().partition(' ')
            rest = rest.strip()
            if key == 'crc':
                stored = int(rest, 16)
                continue
            crc = zlib.crc32(raw.encode('utf-8'), crc)
            if not key or key.startswith('#'):
                continue
            if key in ('ident', 'name', 'provider', 'combid'):
                setattr(self, key, rest)
            elif key == 'version':
                self.version = cg_datetime(datetime.datetime.strptime(rest, '%Y-%m-%d %H:%M'))
            elif key == 'valid':
                first, last = rest.split()
                self.first_day = datetime.date.fromisoformat(first)
                self.last_day = datetime.date.fromisoformat(last)
            elif key == 'category':
                cid, _, name = rest.split(None, 2)
                self.cat_id, self.cat_name = int(cid), name
            elif key == 'productcat':
                cid, _, names = rest.partition(' ')
                self.product_cats[int(cid)] = tuple(names.split('|', 1))
            elif key == 'product':
                pid, cid, order = rest.split()
                self.products.append((pid, int(cid), int(order)))
            elif key == 'notification':
                nid, priority, bg, fg, action, text = rest.split(None, 5)
                self.notifications.append({'Id': nid, 'UiType': 1, 'MsgType': 0, 'Title': '', 'Message': text, 'Tag': nid,
                                           'Flags': 0, 'Priority': int(priority), 'BgColor': argb(int(bg, 16)),
                                           'FgColor': argb(int(fg, 16)), 'Action': action})
            elif key == 'vehcat':
                cid, icon, color, name = rest.split(None, 3)
                self.cats[int(cid)] = (int(color, 16), name)
            elif key == 'stop':
                sid, lat, lon, name = rest.split(None, 3)
                self.stops[int(sid)] = (round(float(lat) * 1e6), round(float(lon) * 1e6), name)
            elif key == 'line':
                lid, cat, short, long_name = rest.split(None, 3)
                self.lines[int(lid)] = (int(cat), short, long_name)
            elif key == 'trip':
                f = rest.split()
                stops = []
                for sid, times in zip(f[1::2], f[2::2]):
                    arr, _, dep = times.partition('-')
                    stops.append((int(sid), minutes(arr), minutes(dep or arr)))
                self.trips.append((int(f[0]), stops))
            elif key == 'fare':
                tariff, base, per_km, currency = rest.split()
                self.fares.append((tariff, float(base), float(per_km), currency))
            elif key == 'restriction':
                rid, line, kind, url, title = rest.split(None, 4)
                self.restrictions.append((int(line), {'RestrictionId': rid, 'IsException': kind == 'exception',
                                                      'DetailUrl': url, 'Title': title}))
            elif key == 'realtime':
                self.rt_lines.update(int(line) for line in rest.split()[2:])
        if stored != crc:
            raise ValueError('%s: checksum differs' % path)
        # platform of a line at a stop: its place among the lines calling there
        self.platforms = {}
        for sid in self.stops:
            lines = sorted({line for line, stops in self.trips if any(s[0] == sid for s in stops)})
            for i, line in enumerate(lines):
                self.platforms[(sid, line)] = str(i + 1)

    def restrictions_of(self, lines):
        return [r for line, r in self.restrictions if line in lines]

    def ridden(self, stops, k, last):
        """Metres along a trip's stops from index k to index last."""
        points = [self.stops[s[0]] for s in stops[k:last + 1]]
        return sum(distance(a[0], a[1], b[0], b[1]) for a, b in zip(points, points[1:]))

    def runs_on(self, day):
        return self.first_day <= day <= self.last_day

    def first_run_under_way(self, route_name, now):
        """The first started (trip, day it started) of the runs of the line named route_name that have left their first
        stop and, late by the delay rule, not yet reached their last one at now; None when there is none."""
        runs = []
        for day in (now.date() - datetime.timedelta(days=1), now.date()):
            midnight = datetime.datetime.combine(day, datetime.time())
            for trip in self.trips if self.runs_on(day) else ():
                line, stops = trip
                start = midnight + datetime.timedelta(minutes=stops[0][2])
                if self.lines[line][1] == route_name and \
                        start <= now <= midnight + datetime.timedelta(minutes=stops[-1][1] + len(stops) - 1):
                    runs.append((start, trip, day))
        return min(runs, key=lambda r: r[0])[1:] if runs else None

    def find_trip(self, route_name, stop_id, when):
        """The run (trip, index of the stop, day it started) that calls at stop_id at the date-time when."""
        for trip in self.trips:
            line, stops = trip
            if route_name and self.lines[line][1] not in route_name.split():
                continue
            for k, (sid, arr, dep) in enumerate(stops):
                for minute in (dep, arr):
                    start = (when - datetime.timedelta(minutes=minute)).date()
                    if sid == stop_id and self.runs_on(start) and datetime.datetime.combine(start, datetime.time()) + datetime.timedelta(minutes=minute) == when:
                        return trip, k, start
        return None


def argb(rgb):
    """An opaque colour (0xRRGGBB) as the signed int of Android."""
    return (0xFF000000 | rgb) - (1 << 32)


def minutes(hhmm):
    h, m = hhmm.split(':')
    return int(h) * 60 + int(m)


class StandIn:
    def __init__(self, data_dir):
        self.tts = {}
        for name in sorted(os.listdir(data_dir)):
            if name.endswith('.cg'):
                tt = Timetable(os.path.join(data_dir, name))
                self.tts[tt.ident] = tt
        self.google_key = secrets.token_hex(16)
        self.reports = 0

    # ----- ServiceContractV7.svc: catalogue, versions, downloads, support reports; licences are refused

    def catalogue_version(self):
        return max([tt.version for tt in self.tts.values()] or [0])

    def ttcatalogue(self, p, host):
        idents = sorted(self.tts)
        tabs = {}
        for ident in idents:
            tt = self.tts[ident]
            tabs.setdefault((tt.cat_id, tt.cat_name), []).append(ident)
        all_idents = '$'.join(idents)
        # the licences for sale: the kinds of all timetables in one list, each product names its kind by its place there
        # and carries the timetable and the buying install (the app's id1) as its payload
        cats, cat_inds = [], {}
        for ident in idents:
            for cid, (name, btn) in sorted(self.tts[ident].product_cats.items()):
                cat_inds[(ident, cid)] = len(cats)
                cats.append({'Name': name, 'BtnText': btn, 'Flags': 0})
        buyer = ''.join(u.get('Value', '') for u in p.get('Uids', []) if u.get('Kind') == 'id1')
        return {
            'TtCatalogue': {
                'TtNodes': [{'Ident': tt.ident, 'Name': tt.name, 'Desc': tt.provider, 'LicenseTo': 0,
                             'Products': [{'Id': pid, 'ProductCatInd': cat_inds[(tt.ident, cid)],
                                           'Payload': '%s|%s' % (tt.ident, buyer), 'OrderKey': order}
                                          for pid, cid, order in tt.products],
                             'HiddenProductIds': [], 'BtnInd': 0, 'Flags': 0, 'FileSize': len(tt.data), 'Version': tt.version}
                            for tt in (self.tts[i] for i in idents)],
                'CombNodes': [], 'PackgNodex': [],
                'NodeTabs': [{'Id': 'category.%d' % cid, 'Name': name, 'Idents': tab} for (cid, name), tab in sorted(tabs.items())],
                'NodeBtns': [{'TextBuy': 'Licences for sale', 'TextDownload': 'Download', 'TextUpdate': 'Update available'}],
                'ProductCats': cats},
            'TtToLoad': {'Priorities': [all_idents], 'Version': self.catalogue_version(),
                         'Combinations': [{'Items': [all_idents], 'RescursiveUse': [1], 'LoadAll': [0]}],
                         'VaTtsToLoad': [all_idents], 'VaLoadOnlyNearbyTts': [0]},
            'CombinationsVersion': self.catalogue_version(),
            'GoogleAPIKey': self.google_key,
            'DownloadUrlWithPlaceHolder': 'http://%s/v11/{ident}.cg' % host}

    def checkversions(self, p, host):
        """The cards of the asked timetables come in the order of their data, those after LastNotificationId only."""
        infos = []
        for ident in p.get('TtIdents', []):
            tt = self.tts.get(ident)
            infos.append({'LicenseTo': 0, 'Version': tt.version if tt else 0, 'FileSize': len(tt.data) if tt else 0,
                          'DwnIfOlderThan': tt.version if tt else 0})
        cards = [n for ident in p.get('TtIdents', []) if ident in self.tts for n in self.tts[ident].notifications]
        ids = [n['Id'] for n in cards]
        if p.get('LastNotificationId') in ids:
            cards = cards[ids.index(p['LastNotificationId']) + 1:]
        return {'TvInfos': infos, 'TtToLoadVersion': self.catalogue_version(), 'CombinationsVersion': self.catalogue_version(),
                'GoogleAPIKey': self.google_key, 'Notifications': cards}

    def download(self, p, host):
        if p.get('Ident') not in self.tts:
            return error(1, 'Unknown timetable')
        return {'DownloadLinks': ['http://%s/v11/%s.cg' % (host, p['Ident'])], 'Flags': 0}

    def uploadsupportrequestdata(self, p, host):
        self.reports += 1
        print('ws_standin: support report %d received, %d characters' % (self.reports, len(p.get('Data') or '')), file=sys.stderr)
        return {}

    # ----- ServiceContract.svc: delays, platforms, trips and connections

    def stop_desc(self, tt, trip, k, start, route_name):
        line, stops = trip
        day = datetime.datetime.combine(start, datetime.time())
        return {'RouteShortName': route_name, 'StopId': stops[k][0], 'DestStopId': stops[-1][0],
                'InDateTime': cg_datetime(day + datetime.timedelta(minutes=stops[k][1])),
                'OutDateTime': cg_datetime(day + datetime.timedelta(minutes=stops[k][2]))}

    def trip_stop(self, tt, trip, k, start, route_name, coordinates, desc=None):
        line, stops = trip
        res = {'Desc': desc or self.stop_desc(tt, trip, k, start, route_name), 'Age': 0, 'MaxAge': MAX_AGE,
               'Platform': {'Platform': tt.platforms[(stops[k][0], line)], 'PlatformLegend': 'Platform'},
               'Delay': {'Delay': k, 'DelayMsg': '', 'FromTable': False}}
        if coordinates:
            ends = stops[k:k + 2]
            res['Coordinates'] = [{'LatE6': tt.stops[s[0]][0], 'LonE6': tt.stops[s[0]][1]} for s in ends]
        return res

    def locate(self, desc, stop_key):
        """The timetable and run a trip description of the app names, found by the stop and time given under stop_key."""
        tt = self.tts.get(desc.get('Ident'))
        stop = desc.get(stop_key) or {}
        if not tt or 'OutDateTime' not in stop:
            return None
        found = tt.find_trip(desc.get('RouteShortName'), stop.get('StopId'), from_cg_datetime(stop['OutDateTime']))
        if not found and 'InDateTime' in stop:
            found = tt.find_trip(desc.get('RouteShortName'), stop.get('StopId'), from_cg_datetime(stop['InDateTime']))
        return (tt,) + found if found else None

    def position(self, tt, trip, start, desc):
        """Where the run is now: the last stop it has left (or the first one before it starts), with its delay there."""
        line, stops = trip
        day = datetime.datetime.combine(start, datetime.time())
        now = datetime.datetime.now()
        k = 0
        for i, (sid, arr, dep) in enumerate(stops):
            if day + datetime.timedelta(minutes=arr + i) <= now:
                k = i
        sid, arr, dep = stops[k]
        lat, lon, name = tt.stops[sid]
        at = lambda m: cg_datetime(day + datetime.timedelta(minutes=m))
        return {'Desc': desc, 'Age': 0, 'MaxAge': MAX_AGE,
                'Position': {'Delay': k, 'DelayMsg': '', 'Location': {'LatE6': lat, 'LonE6': lon}, 'Station': name,
                             'RealArr': at(arr + k), 'RealDep': at(dep + k), 'RegularArr': at(arr), 'RegularDep': at(dep)}}

    def getdelayandplatform(self, p, host):
        res = []
        for desc in p.get('Trips', []):
            for key in ('InStop', 'OutStop'):
                found = self.locate(desc, key)
                if found:
                    tt, trip, k, start = found
                    res.append(self.trip_stop(tt, trip, k, start, desc.get('RouteShortName'), False, desc[key]))
        return {'TripStops': res}

    def gettrip(self, p, host):
        desc = p.get('Trip') or {}
        found = self.locate(desc, 'InStop') or self.locate(desc, 'FirstStop')
        if not found:
            return error(2, 'Trip not found')
        tt, trip, k, start = found
        line, stops = trip
        cat_color, cat_name = tt.cats[tt.lines[line][0]]
        order = '<p>%s %s: %s - %s</p>' % (cat_name, tt.lines[line][1], tt.stops[stops[0][0]][2], tt.stops[stops[-1][0]][2])
        return {'TripDetail': {'Age': 0, 'MaxAge': MAX_AGE, 'Restrictions': tt.restrictions_of([line]),
                               'TrainOrderHtml': order if p.get('TrainOrder') else ''},
                'Trip': self.position(tt, trip, start, desc),
                'TripStops': [self.trip_stop(tt, trip, i, start, desc.get('RouteShortName'), p.get('Coordinates'))
                              for i in range(len(stops))]}

    def journey_detail(self, comb_id, legs):
        """Price and restrictions of a journey ridden on legs (timetable, trip, index of the stop boarded and of the one
        left): the fares of the timetable known as comb_id, by the kilometres ridden, and the restrictions of its lines."""
        res = {'Age': 0, 'MaxAge': MAX_AGE, 'Restrictions': [], 'Price': '', 'PriceDetails': []}
        legs = [leg for leg in legs if leg[0].combid and leg[0].combid == comb_id]
        if legs:
            tt = legs[0][0]
            km = sum(tt.ridden(stops, k, last) for _, (line, stops), k, last in legs) / 1000.0
            details = [{'Tariff': tariff, 'Price': '%.2f %s' % (base + per_km * km, currency), 'PriceDetail': '%.1f km' % km}
                       for tariff, base, per_km, currency in tt.fares]
            board, alight = legs[0][1][1][legs[0][2]][0], legs[-1][1][1][legs[-1][3]][0]
            res['Restrictions'] = tt.restrictions_of({line for _, (line, stops), k, last in legs})
            if details:
                res['Price'] = details[0]['Price']
                res['PriceDetails'] = [{'Section': '%s - %s' % (tt.stops[board][2], tt.stops[alight][2]), 'Details': details}]
        return res

    def getconnection(self, p, host):
        positions, trip_stops, legs = [], [], []
        for desc in p.get('Trips', []):
            found = self.locate(desc, 'InStop')
            if not found:
                continue
            tt, trip, k, start = found
            end = self.locate(desc, 'OutStop')
            last = end[2] if end and end[1] is trip else len(trip[1]) - 1
            legs.append((tt, trip, k, last))
            positions.append(self.position(tt, trip, start, desc))
            trip_stops.append([self.trip_stop(tt, trip, i, start, desc.get('RouteShortName'), p.get('Coordinates'))
                               for i in range(k, last + 1)])
        return {'JourneyDetail': self.journey_detail(p.get('CombID'), legs),
                'Trips': positions, 'TripStops': trip_stops}

    # ----- ServiceContract.svc of the older generation: the request in the query (idents joined by "~"); the user's info
    # that some calls post grants nothing; a timetable category's ident is its id

    def tt_info(self, tt, q):
        """The licence for sale is the timetable's first product; its payload names the timetable and the query's uid."""
        sold = sorted(tt.products, key=lambda pr: pr[2])
        return {'Ident': tt.ident, 'Name': tt.name, 'Desc': tt.provider, 'IconIndex': -1, 'IsPackage': False,
                'Version': tt.version, 'LicenceTo': 0, 'FileSize': len(tt.data), 'ProductId': sold[0][0] if sold else '',
                'Payload': '%s|%s' % (tt.ident, q.get('uid', ''))}

    def getttcats(self, q, host):
        cats = sorted({(tt.cat_id, tt.cat_name) for tt in self.tts.values()})
        return {'TtCats': [{'Ident': str(cid), 'Name': name} for cid, name in cats]}

    def getttinfos(self, q, host):
        """The timetables of a category, the nearest first when the query has a place (lat, lon: degrees * 1e7)."""
        tts = [tt for ident, tt in sorted(self.tts.items()) if str(tt.cat_id) == q.get('ttcatident')]
        if 'lat' in q and 'lon' in q:
            lat, lon = int(q['lat']) // 10, int(q['lon']) // 10
            tts.sort(key=lambda tt: min(distance(lat, lon, s[0], s[1]) for s in tt.stops.values()))
        return {'TtIcons': [], 'TtInfos': [self.tt_info(tt, q) for tt in tts]}

    def getttinfosbyidents(self, q, host):
        return {'TtIcons': [], 'TtInfos': [self.tt_info(self.tts[i], q) for i in q.get('ttidents', '').split('~') if i in self.tts]}

    def getttversions(self, q, host):
        idents = q.get('ttidents', '').split('~')
        return {'TtVersions': [self.tts[i].version if i in self.tts else 0 for i in idents], 'TtLicencesTo': [0 for i in idents]}

    def getdelayinfo(self, q, host):
        """Per timetable and connection name (the short name of a line): where the first started of its runs under way
        now is, with its delay there; Delay -1 and no times when none is under way."""
        infos = []
        for ident, name in zip(q.get('ttidents', '').split('~'), q.get('connames', '').split('~')):
            tt = self.tts.get(ident)
            run = tt.first_run_under_way(name, datetime.datetime.now()) if tt else None
            infos.append(self.position(tt, run[0], run[1], None)['Position'] if run else
                         {'Station': '', 'Delay': -1, 'RegularArr': 0, 'RegularDep': 0, 'RealArr': 0, 'RealDep': 0})
        return {'DlInfos': infos}

    # ----- RtService.svc: the next runs with real-time info between two stops, as late as the delay rule has them when
    # asked; one record per requested section in request order (error 2 where no such run goes between them)

    def rtinfo(self, p, host):
        now = datetime.datetime.now()
        server_time = int(time.time())
        records = []
        for section in p.get('Trips', []):
            tt = self.tts.get(section.get('TtIdent'))
            dep_id, arr_id = section.get('DepStopId'), section.get('ArrStopId')
            runs = []
            for day in (now.date() + datetime.timedelta(days=d) for d in (-1, 0, 1)):
                if not tt or not tt.runs_on(day):
                    continue
                midnight = datetime.datetime.combine(day, datetime.time())
                for line, stops in tt.trips:
                    ids = [s[0] for s in stops]
                    if line in tt.rt_lines and dep_id in ids and arr_id in ids[ids.index(dep_id) + 1:]:
                        k = ids.index(dep_id)
                        est = midnight + datetime.timedelta(minutes=stops[k][2] + k)
                        if est >= now:
                            runs.append((est, line, k))
            if not runs:
                records.append({'Error': 2, 'TimeStampUtc': server_time, 'CacheTimeSecs': MAX_AGE})
                continue
            runs.sort()
            trips = []
            for est, line, k in runs[:3]:
                color, cat = tt.cats[tt.lines[line][0]]
                lat, lon, name = tt.stops[dep_id]
                trips.append({'Name': tt.lines[line][1], 'Color': argb(color), 'TextColor': -1,
                              'Flags': 16 if k > 0 else 0, 'EstTime': cg_datetime(est), 'LatE6': lat, 'LngE6': lon,
                              'Timestamp': cg_datetime(now)})
            records.append({'Error': 0, 'TimeStampUtc': server_time, 'CacheTimeSecs': MAX_AGE, 'Trips': trips})
        return {'ServerTimeUtc': server_time, 'Records': records}

    # ----- Google Maps web services over the stops of the timetables

    def places(self):
        for tt in self.tts.values():
            for sid, (lat, lon, name) in sorted(tt.stops.items()):
                yield '%s:%d' % (tt.ident, sid), lat, lon, name, tt.name

    @staticmethod
    def point(value):
        """The point (degrees * 1e6) of a "lat,lng" text in degrees; None when the text is not one."""
        try:
            lat, lng = value.split(',')
            return round(float(lat) * 1e6), round(float(lng) * 1e6)
        except ValueError:
            return None

    def google(self, path, q):
        if path.startswith('place/') and q.get('key') != self.google_key:
            return {'status': 'REQUEST_DENIED', 'error_message': 'The provided API key is invalid.'}
        if path == 'place/autocomplete':
            text = fold(q.get('input', ''))
            found = [(pid, lat, lon, '%s, %s' % (name, ttname)) for pid, lat, lon, name, ttname in self.places()
                     if any(w.startswith(text) for w in [fold(name)] + fold(name).split()) and text]
            if 'location' in q:
                lat0, lon0 = self.point(q['location'])
                found.sort(key=lambda f: distance(lat0, lon0, f[1], f[2]))
            return {'status': 'OK' if found else 'ZERO_RESULTS',
                    'predictions': [{'description': d, 'place_id': pid} for pid, lat, lon, d in found]}
        if path == 'place/details':
            for pid, lat, lon, name, ttname in self.places():
                if pid == q.get('placeid'):
                    return {'status': 'OK', 'result': {'geometry': {'location': {'lat': lat / 1e6, 'lng': lon / 1e6}}}}
            return {'status': 'NOT_FOUND'}
        speed = SPEEDS.get(q.get('mode', 'driving'), SPEEDS['driving']) / 3.6
        if path == 'directions':
            a, b = self.point(q.get('origin', '')), self.point(q.get('destination', ''))
            if not a or not b:
                return {'status': 'NOT_FOUND', 'routes': []}
            leg = self.leg(a, b, speed)
            return {'status': 'OK', 'routes': [{'legs': [leg], 'overview_polyline': {'points': encode_polyline([a, b])}}]}
        if path == 'distancematrix':
            origins = [self.point(v) for v in q.get('origins', '').split('|')]
            destinations = [self.point(v) for v in q.get('destinations', '').split('|')]
            return {'status': 'OK', 'rows': [{'elements': [dict(self.leg(a, b, speed), status='OK') if a and b else {'status': 'NOT_FOUND'}
                                                           for b in destinations]} for a in origins]}
        return None

    @staticmethod
    def leg(a, b, speed):
        metres = distance(a[0], a[1], b[0], b[1])
        seconds = int(round(metres / speed))
        return {'distance': {'value': metres, 'text': '%.1f km' % (metres / 1000.0)},
                'duration': {'value': seconds, 'text': '%d min' % ((seconds + 59) // 60)}}


def encode_polyline(points):
    """Google's encoded polyline of points in degrees * 1e6."""
    out, prev = [], (0, 0)
    for lat, lon in points:
        cur = (int(round(lat / 10.0)), int(round(lon / 10.0)))
        for v in (cur[0] - prev[0], cur[1] - prev[1]):
            v = ~(v << 1) if v < 0 else v << 1
            while v >= 0x20:
                out.append(chr((0x20 | (v & 0x1f)) + 63))
                v >>= 5
            out.append(chr(v + 63))
        prev = cur
    return ''.join(out)


def error(code, msg):
    return {'ErrorCode': code, 'ErrorMsg': msg}


SERVICES = {
    'ServiceContractV7.svc': ('ttcatalogue', 'checkversions', 'download', 'uploadsupportrequestdata'),
    'ServiceContract.svc': ('getdelayandplatform', 'gettrip', 'getconnection'),
    'RtService.svc': ('rtinfo',),
}
OLD_SERVICE = ('ServiceContract.svc', ('getttcats', 'getttinfos', 'getttinfosbyidents', 'getttversions', 'getdelayinfo'))


class Handler(BaseHTTPRequestHandler):
    standin = None

    def answer(self, code, body, ctype='application/json; charset=utf-8'):
        data = body if isinstance(body, bytes) else json.dumps(body).encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_timetable(self, tt):
        return self.answer(200, tt.data, 'application/octet-stream') if tt else self.answer(404, error(404, 'No such file'))

    def old_generation(self, parts, q):
        """Answers a call of the older generation (GET, or POST of the user's info); False when the path is none."""
        if parts == ['androidcgdownload.aspx']:
            self.send_timetable(self.standin.tts.get(q.get('ident')))
        elif len(parts) == 2 and parts[0] == OLD_SERVICE[0] and parts[1] in OLD_SERVICE[1]:
            try:
                res = getattr(self.standin, parts[1])(q, self.headers.get('Host'))
            except (KeyError, TypeError, ValueError) as e:
                res = error(3, 'Bad request: %r' % e)
            self.answer(200, dict({'ErrorMsg': ''}, **res))
        else:
            return False
        return True

    def do_GET(self):
        url = urlparse(self.path)
        parts = [p for p in url.path.split('/') if p]
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if self.old_generation(parts, q):
            return
        if len(parts) == 2 and parts[0] in ('v11', 'cgv11') and parts[1].endswith('.cg'):
            return self.send_timetable(self.standin.tts.get(parts[1][:-3]))
        if url.path.startswith('/maps/api/') and url.path.endswith('/json'):
            try:
                res = self.standin.google(url.path[len('/maps/api/'):-len('/json')], q)
            except (TypeError, ValueError) as e:
                res = {'status': 'INVALID_REQUEST', 'error_message': 'Bad request: %r' % e}
            if res is not None:
                return self.answer(200, res)
        self.answer(404, error(404, 'No such resource'))

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        url = urlparse(self.path)
        parts = [p for p in url.path.split('/') if p]
        if self.old_generation(parts, {k: v[0] for k, v in parse_qs(url.query).items()}):
            return
        if len(parts) == 2 and parts[1] in SERVICES.get(parts[0], ()):
            try:
                param = json.loads(body.decode('utf-8')).get('param') or {}
            except ValueError:
                return self.answer(400, error(400, 'Body is not JSON'))
            try:
                res = getattr(self.standin, parts[1])(param, self.headers.get('Host'))
            except (KeyError, TypeError, ValueError, AttributeError) as e:
                return self.answer(200, error(3, 'Bad request: %r' % e))
            return self.answer(200, dict({'ErrorCode': 0, 'ErrorMsg': ''}, **res))
        self.answer(404, error(404, 'No such service'))

    def log_message(self, fmt, *args):
        print('ws_standin: ' + fmt % args, file=sys.stderr)


def main():
    ap = argparse.ArgumentParser(description=__doc__.split('\n')[0])
    ap.add_argument('--port', type=int, default=8765)
    ap.add_argument('--data', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'data'))
    ap.add_argument('--exit-with-stdin', action='store_true', help='stop when standard input closes (its starter ended)')
    args = ap.parse_args()
    if args.exit_with_stdin:
        threading.Thread(target=lambda: (sys.stdin.read(), os._exit(0)), daemon=True).start()
    Handler.standin = StandIn(args.data)
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.daemon_threads = True
    print('ws_standin listening on http://127.0.0.1:%d' % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
