#!/usr/bin/env python3
"""Stand-in for the three web services behind the app's strings ip_api, api_autocomplete and
api_conditions_general: an IP-to-place lookup, a place search and a 10-day weather forecast.
Every answer is computed from the request and places.csv (name,country,lat,lon,tz,networks);
nothing is canned. Python 3 standard library only.

  python3 server.py [PORT | --port PORT] [--home NAME]   else $WEBSERVICES_PORT, else 8765

  GET /ip                        place of the caller's address: loopback -> the --home place (default
                                 Paris); else the places.csv networks column; else {"status":"fail"}
                                 (a loopback caller may name an address in X-Forwarded-For)
  GET /autocomplete?query=TEXT   {"RESULTS":[{"name":"Paris, France","lat":..,"lon":..,"tz":..}]}
  GET /api/KEY/conditions/forecast10day/hourly/lang:LL/q/LAT,LON.json
                                 current_observation, forecast.simpleforecast.forecastday (10 days),
                                 hourly_forecast (36 hours), sun_phase; English texts whatever LL.
"""
import argparse, csv, hashlib, ipaddress, json, math, os, re, signal, sys
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit
from zoneinfo import ZoneInfo

HERE = os.path.dirname(os.path.abspath(__file__))
WEATHER_PATH = re.compile(r"^/api/([^/]*)/conditions/forecast10day/hourly/lang:([^/]+)/q/([^/,]+),([^/]+)\.json$")
DAYS = ["Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"]
DIRS = ["N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"]
# icon: (text, fctcode, sky %, pop %, humidity %, rain mm/day, pressure offset mb, diurnal half-range °C)
CONDITIONS = {
    "clear": ("Clear", 1, 5, 0, 50, 0, 8, 6),
    "partlycloudy": ("Partly Cloudy", 2, 35, 5, 58, 0, 4, 5),
    "mostlycloudy": ("Mostly Cloudy", 3, 70, 10, 65, 0, 0, 4),
    "cloudy": ("Cloudy", 4, 95, 20, 72, 0, -3, 3),
    "fog": ("Fog", 6, 100, 10, 97, 0, 2, 2),
    "chancerain": ("Chance of Rain", 12, 75, 40, 80, 2, -6, 3.5),
    "rain": ("Rain", 13, 95, 90, 90, 10, -10, 2.5),
    "snow": ("Snow", 21, 95, 80, 88, 6, -8, 2),
    "tstorms": ("Thunderstorm", 15, 85, 70, 85, 15, -14, 4),
}
# The day's weather is drawn from this list (snow comes from rain on cold days).
DRAWS = ["clear", "clear", "partlycloudy", "partlycloudy", "mostlycloudy", "cloudy", "fog",
         "chancerain", "rain", "tstorms"]
WET = ("chancerain", "rain", "tstorms", "snow")


def load_places():
    with open(os.path.join(HERE, "places.csv"), newline="", encoding="utf-8") as f:
        return list(csv.DictReader(f))


def unit(key, *parts):
    """Deterministic pseudo-random number in [0, 1) from the parts."""
    digest = hashlib.sha256(repr((key,) + parts).encode()).hexdigest()
    return int(digest[:8], 16) / 2.0 ** 32


def rnd(x, digits=0):
    """Round half up (Python's round() rounds half to even)."""
    scale = 10 ** digits
    v = math.floor(x * scale + 0.5) / scale
    return int(v) if digits == 0 else v


def c_to_f(c, digits=0):
    return rnd(c * 9 / 5 + 32, digits)


def nearest_place(lat, lon):
    def dist(p):
        dlon = (float(p["lon"]) - lon + 180) % 360 - 180
        return (float(p["lat"]) - lat) ** 2 + (dlon * math.cos(math.radians(lat))) ** 2
    return min(PLACES, key=dist)


class Model:
    """Weather at (lat, lon) as a function of the local date and hour."""

    def __init__(self, lat, lon):
        self.lat, self.lon = lat, lon
        self.key = (round(lat, 1), round(lon, 1))

    def day(self, d):
        """(icon drawn for the day, mean temperature °C, base wind kph, wind dir index, pressure mb)."""
        k = self.key + (d.isoformat(),)
        season = -math.cos(2 * math.pi * (d.timetuple().tm_yday - 20) / 365.25)
        mean = 28 - 0.33 * abs(self.lat) + 0.2 * abs(self.lat) * season * (1 if self.lat >= 0 else -1)
        mean += (unit("temp", *k) - 0.5) * 4
        icon = DRAWS[int(unit("cond", *k) * len(DRAWS))]
        if icon == "tstorms" and mean < 10:
            icon = "rain"
        wind = 5 + 20 * unit("wind", *k) + (15 if icon == "tstorms" else 0)
        pressure = 1013 + CONDITIONS[icon][6] + (unit("press", *k) - 0.5) * 10
        return icon, mean, wind, int(unit("dir", *k) * 16), pressure

    def at(self, d, hour):
        """Conditions at local date d and hour (float, 0-24)."""
        # Mean, wind and pressure glide between the days' values (anchored at noon) so hours join up.
        today, other = self.day(d), self.day(d + timedelta(days=1 if hour >= 12 else -1))
        w = abs(hour - 12) / 24
        icon, dir_i = today[0], today[3]
        mean, wind, pressure = [today[i] * (1 - w) + other[i] * w for i in (1, 2, 4)]
        cycle = math.cos(2 * math.pi * (hour - 15) / 24)  # 1 at 15:00, -1 at 03:00
        t = mean + CONDITIONS[icon][7] * cycle
        if icon in WET and t <= 1:
            icon = "snow"
        rh = min(100, max(15, CONDITIONS[icon][4] - (0 if icon == "fog" else 8 * cycle)))
        g = math.log(rh / 100) + 17.62 * t / (243.12 + t)  # Magnus formula for the dew point
        kph = wind + 4 * cycle
        chill = t
        if t <= 10 and kph > 4.8:
            v = kph ** 0.16
            chill = 13.12 + 0.6215 * t - 11.37 * v + 0.3965 * t * v
        return dict(icon=icon, t=t, rh=rh, dew=243.12 * g / (17.62 - g), kph=kph,
                    dir=DIRS[dir_i], deg=dir_i * 45 // 2, mb=pressure, chill=chill)

    def rain_mm(self, d):
        icon = self.at(d, 15)["icon"]
        return rnd(CONDITIONS[icon][5] * (0.5 + unit("qpf", *self.key, d.isoformat())), 1)


def icon_fields(icon, port):
    return {"icon": icon, "icon_url": "http://127.0.0.1:%d/icons/%s.gif" % (port, icon)}


def sun_times(lat, lon, d, offset_min):
    """NOAA sunrise equation: local sunrise and sunset in minutes after midnight."""
    g = 2 * math.pi / 365 * (d.timetuple().tm_yday - 1)
    eqtime = 229.18 * (0.000075 + 0.001868 * math.cos(g) - 0.032077 * math.sin(g)
                       - 0.014615 * math.cos(2 * g) - 0.040849 * math.sin(2 * g))
    decl = (0.006918 - 0.399912 * math.cos(g) + 0.070257 * math.sin(g) - 0.006758 * math.cos(2 * g)
            + 0.000907 * math.sin(2 * g) - 0.002697 * math.cos(3 * g) + 0.00148 * math.sin(3 * g))
    la = math.radians(lat)
    x = math.cos(math.radians(90.833)) / (math.cos(la) * math.cos(decl)) - math.tan(la) * math.tan(decl)
    if x < -1:  # midnight sun
        return 0, 1439
    ha = math.degrees(math.acos(min(1.0, x)))  # x > 1: polar night, rise = set = solar noon
    noon = 720 - 4 * lon - eqtime + offset_min
    return rnd(noon - 4 * ha) % 1440, rnd(noon + 4 * ha) % 1440


def hm(minutes):
    return {"hour": str(minutes // 60), "minute": "%02d" % (minutes % 60)}


def weather(lat, lon, port):
    tz = nearest_place(lat, lon)["tz"]
    zone = ZoneInfo(tz)
    now = datetime.now(zone)
    today = now.date()
    m = Model(lat, lon)

    cur = m.at(today, now.hour + now.minute / 60)
    t = rnd(cur["t"], 1)
    rain_so_far = m.rain_mm(today) * (now.hour * 60 + now.minute) / 1440
    current = dict(icon_fields(cur["icon"], port), weather=CONDITIONS[cur["icon"]][0],
                   temp_c=t, temp_f=c_to_f(t, 1), relative_humidity="%d%%" % rnd(cur["rh"]),
                   wind_dir=cur["dir"], wind_degrees=cur["deg"],
                   wind_kph=rnd(cur["kph"], 1), wind_mph=rnd(rnd(cur["kph"], 1) * 0.621371, 1),
                   pressure_mb=rnd(cur["mb"]), pressure_in="%.2f" % (rnd(cur["mb"]) * 0.02953),
                   dewpoint_c=rnd(cur["dew"]), dewpoint_f=c_to_f(rnd(cur["dew"])),
                   windchill_c=rnd(cur["chill"]), windchill_f=c_to_f(rnd(cur["chill"])),
                   precip_today_metric=rnd(rain_so_far, 1),
                   precip_today_in="%.2f" % (rnd(rain_so_far, 1) / 25.4), local_tz_long=tz)

    days = []
    for i in range(10):
        d = today + timedelta(days=i)
        high, low = m.at(d, 15), m.at(d, 3)
        hi, lo, mm = rnd(high["t"]), rnd(low["t"]), m.rain_mm(d)
        icon, wind = high["icon"], m.day(d)[2]
        days.append(dict(icon_fields(icon, port), period=i + 1, conditions=CONDITIONS[icon][0],
                         date=dict(day=d.day, month=d.month, year=d.year, yday=d.timetuple().tm_yday - 1,
                                   weekday=DAYS[d.weekday()], weekday_short=DAYS[d.weekday()][:3], tz_long=tz),
                         high=dict(celsius=hi, fahrenheit=c_to_f(hi)),
                         low=dict(celsius=lo, fahrenheit=c_to_f(lo)),
                         pop=CONDITIONS[icon][3], avehumidity=rnd((high["rh"] + low["rh"]) / 2),
                         qpf_allday={"mm": mm, "in": rnd(mm / 25.4, 2)},
                         avewind=dict(kph=rnd(wind), mph=rnd(rnd(wind) * 0.621371),
                                      dir=high["dir"], degrees=high["deg"])))

    hourly = []
    start = now.replace(minute=0, second=0, microsecond=0).astimezone(timezone.utc) + timedelta(hours=1)
    for i in range(36):
        local = (start + timedelta(hours=i)).astimezone(zone)
        w = m.at(local.date(), local.hour)
        c, dew, chill, mb = rnd(w["t"]), rnd(w["dew"]), rnd(w["chill"]), rnd(w["mb"])
        text, code, sky, pop = CONDITIONS[w["icon"]][:4]
        hourly.append(dict(icon_fields(w["icon"], port), condition=text, fctcode=code,
                           sky=sky, pop=pop, humidity=rnd(w["rh"]),
                           FCTTIME=dict(hour=local.hour, min="00", mday=local.day, mon=local.month),
                           temp=dict(metric=c, english=c_to_f(c)),
                           dewpoint=dict(metric=dew, english=c_to_f(dew)),
                           windchill=dict(metric=chill, english=c_to_f(chill)),
                           mslp=dict(metric=mb, english="%.2f" % (mb * 0.02953)),
                           wdir=dict(dir=w["dir"], degrees=w["deg"]),
                           wspd=dict(metric=rnd(w["kph"]), english=rnd(rnd(w["kph"]) * 0.621371))))

    offset = int(now.utcoffset().total_seconds() // 60)
    rise, sset = sun_times(lat, lon, today, offset)
    return as_strings({"current_observation": current, "forecast": {"simpleforecast": {"forecastday": days}},
                       "hourly_forecast": hourly, "sun_phase": {"sunrise": hm(rise), "sunset": hm(sset)}})


def as_strings(node):
    """Every leaf value as a string: the app reads them all with getString."""
    if isinstance(node, dict):
        return {k: as_strings(v) for k, v in node.items()}
    if isinstance(node, list):
        return [as_strings(v) for v in node]
    return str(node)


def place_of_address(addr):
    ip = ipaddress.ip_address(addr)
    if ip.is_loopback:
        return HOME
    for p in PLACES:
        if any(ip in ipaddress.ip_network(n) for n in p["networks"].split()):
            return p
    return None


def search(text):
    text = text.strip().lower()
    if not text:
        return []
    full = lambda p: "%s, %s" % (p["name"], p["country"])
    hits = [p for p in PLACES if p["name"].lower().startswith(text)]
    hits += [p for p in PLACES if p not in hits and text in full(p).lower()]
    return [{"name": full(p), "lat": p["lat"], "lon": p["lon"], "tz": p["tz"]} for p in hits]


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/ip":
            addr = self.client_address[0]
            forwarded = self.headers.get("X-Forwarded-For")
            if forwarded and ipaddress.ip_address(addr).is_loopback:
                addr = forwarded.split(",")[0].strip()
            try:
                p = place_of_address(addr)
            except ValueError:
                p = None
            if p is None:
                return self.reply(200, {"status": "fail", "query": addr})
            return self.reply(200, {"status": "success", "city": p["name"], "country": p["country"],
                                    "lat": float(p["lat"]), "lon": float(p["lon"]),
                                    "timezone": p["tz"], "query": addr})
        if url.path == "/autocomplete":
            query = parse_qs(url.query).get("query", [""])[0]
            return self.reply(200, {"RESULTS": search(query)})
        match = WEATHER_PATH.match(unquote(url.path))
        if match:
            key, _lang, lat, lon = match.groups()
            if not key:
                return self.reply(401, {"error": "missing api key"})
            try:
                lat, lon = float(lat), float(lon)
            except ValueError:
                lat = lon = float("nan")
            if -90 <= lat <= 90 and -180 <= lon <= 180:
                return self.reply(200, weather(lat, lon, self.server.server_address[1]))
        self.reply(404, {"error": "not found", "path": self.path})


def main():
    global PLACES, HOME
    ap = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    ap.add_argument("port", nargs="?", type=int, default=int(os.environ.get("WEBSERVICES_PORT", 8765)))
    ap.add_argument("--port", dest="port_option", type=int, help="same as the positional PORT")
    ap.add_argument("--home", default="Paris", help="place (a name in places.csv) of loopback callers")
    args = ap.parse_args()
    PLACES = load_places()
    HOME = next((p for p in PLACES if p["name"].lower() == args.home.lower()), None)
    if HOME is None:
        ap.error("--home %r is not in places.csv" % args.home)
    port = args.port if args.port_option is None else args.port_option
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print("web services stand-in on http://127.0.0.1:%d (home %s)" % (server.server_address[1], HOME["name"]),
          file=sys.stderr, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
