"""Stand-in for the app backend's AI pages and for the public food and map services, for tests and
local runs only (not the real services; no AI model is involved).

Backend pages (any host; the page name in the path decides):
  POST carbcam-analyze.html     foods named in the request's user text, looked up in NUTRITION below
  POST carbcam-check.html       precheck: earlier analyses by image SHA-512 / phash
  POST carbcam-confirm.html     confirms a cached analysis by image SHA-512
  POST carbcam-preupload.html   stores a JPEG/PNG, answers a token that analyze accepts as image source
  GET  carbcam-refine.html      refine session made by analyze (id in response header X-CarbCam-Refine)
  POST carbcam-bg-curve.html    plain-text summary of the glucose samples sent
  POST carbcam-byok-verify.html plausibility check of a user's own provider key
  POST carbcam-accuracy.html    stores the AI-vs-user carbs report
  GET  <lang>/carbcam-usda.html FDC-style food search over NUTRITION and PACKAGED
Public services: world.openfoodfacts.org (cgi/search.pl, api/v2/product/<code>.json and a computed
front image) and nominatim.openstreetmap.org (/reverse over PLACES).

Analyze answers like the app's AnalyzeProxyResponse: content[0].text holds the AnalysisPayload JSON;
response headers X-CarbCam-Subscription (SubscriptionHeaderSnapshot JSON), X-CarbCam-Cache-Hit (1/0),
X-CarbCam-Cache-Source (image/text, on a hit) and X-CarbCam-Refine (refine session id). Each non-BYOK
analyze call is counted in state.usage[install id] (epoch ms); once the free monthly limit is used up
the answer is HTTP 429 {"error":"quota_exceeded", used, limit, message}.

Config (env, with defaults):
  STUB_AI_TOKEN        "PROXY_APP_KEY_PLACEHOLDER"  accepted ?token= values (comma list) on analyze,
                                                    bg-curve, check, preupload, refine, byok-verify
  STUB_GATE_TOKEN      "YOUR_GATE_TOKEN"            X-CarbCam-Token required on carbcam-usda.html
  STUB_FREE_LIMIT      15 (backend.free_limit())    analyses per calendar month (UTC) on the free tier
  STUB_PREUPLOAD_TTL   600                          seconds a preupload token lives
  STUB_REFINE_DELAY_MS 0                            a refine session answers "pending" this long
"""
import base64
import hashlib
import json
import math
import os
import re
import secrets
import struct
import time
import zlib
from datetime import datetime, timezone

import state

AI_TOKENS = {t.strip() for t in os.environ.get("STUB_AI_TOKEN", "PROXY_APP_KEY_PLACEHOLDER").split(",") if t.strip()}
GATE_TOKEN = os.environ.get("STUB_GATE_TOKEN", "YOUR_GATE_TOKEN")
# Fallback only: the free limit is asked of backend.py (free_limit()), which reads the same env var and
# otherwise takes the smallest pack size of the app's SharedPackCatalog (15); the app has no free-tier number.
FREE_LIMIT = int(os.environ.get("STUB_FREE_LIMIT", "15"))
PREUPLOAD_TTL = int(os.environ.get("STUB_PREUPLOAD_TTL", "600"))
REFINE_DELAY_MS = int(os.environ.get("STUB_REFINE_DELAY_MS", "0"))
MAX_IMAGES = 200

images = {}      # preupload token -> {sha512, width, height, size, media_type, bytes, expires_ms, install}
analyses = {}    # cache key -> {payload, source, created_ms}
image_index = {}  # image SHA-512 or phash -> cache key of the latest analysis of that image
confirmed = {}   # image SHA-512 -> list of (install id, epoch ms)
refines = {}     # session id -> {foods, created_ms, install, lang}
bg_cache = {}    # request hash -> (text, created_ms)
accuracy = []    # stored accuracy reports

# ---------------------------------------------------------------- nutrition data (per 100 g)
# (de name, en name, aliases, carbs, fat, protein, typical portion g, GI, category, countable)
NUTRITION = [
    ("Reis", "Rice", ["reis", "rice", "basmatireis", "basmati", "basmati rice"], 28, 0.3, 2.7, 150, 70, "beilage", False),
    ("Nudeln", "Pasta", ["nudeln", "nudel", "pasta", "spaghetti", "penne"], 25, 1.1, 5.0, 200, 50, "beilage", False),
    ("Kartoffeln", "Potatoes", ["kartoffel", "kartoffeln", "potato", "potatoes", "salzkartoffeln", "boiled potatoes"], 15, 0.1, 2.0, 200, 78, "beilage", False),
    ("Pommes frites", "French fries", ["pommes frites", "pommes", "french fries", "fries"], 35, 15, 3.4, 150, 75, "beilage", False),
    ("Kartoffelpüree", "Mashed potatoes", ["kartoffelpüree", "püree", "mashed potatoes", "mashed potato"], 14, 4.0, 2.0, 200, 85, "beilage", False),
    ("Haferflocken", "Oats", ["haferflocken", "oats", "oatmeal", "porridge"], 59, 7.0, 13.5, 50, 55, "beilage", False),
    ("Müsli", "Muesli", ["müsli", "muesli", "granola"], 63, 6.0, 9.0, 60, 57, "beilage", False),
    ("Weißbrot", "White bread", ["weißbrot", "toastbrot", "toast", "white bread", "scheibe toast", "scheiben toast"], 49, 3.2, 9.0, 30, 75, "brot", True),
    ("Vollkornbrot", "Wholegrain bread", ["vollkornbrot", "wholegrain bread", "whole wheat bread", "brot", "brote", "bread", "scheibe brot", "scheiben brot"], 41, 3.4, 8.5, 50, 55, "brot", True),
    ("Brötchen", "Bread roll", ["brötchen", "semmel", "semmeln", "bread roll", "bread rolls", "roll", "rolls"], 52, 2.0, 9.0, 60, 73, "brot", True),
    ("Brezel", "Pretzel", ["brezel", "brezeln", "breze", "brezn", "pretzel", "pretzels"], 58, 3.0, 10, 90, 80, "brot", True),
    ("Croissant", "Croissant", ["croissant", "croissants"], 43, 21, 8.0, 60, 67, "brot", True),
    ("Pizza Margherita", "Pizza margherita", ["pizza margherita", "pizza", "pizzas", "pizzen"], 30, 9.0, 11, 300, 60, "hauptgericht", False),
    ("Döner Kebab", "Doner kebab", ["döner kebab", "döner", "doner kebab", "doner", "kebab"], 22, 10, 12, 350, 55, "hauptgericht", True),
    ("Burger", "Burger", ["hamburger", "hamburgers", "cheeseburger", "cheeseburgers", "burger", "burgers"], 24, 12, 13, 220, 66, "hauptgericht", True),
    ("Lasagne", "Lasagna", ["lasagne", "lasagna"], 13, 7.0, 8.0, 350, 47, "hauptgericht", False),
    ("Spaghetti Bolognese", "Spaghetti bolognese", ["spaghetti bolognese", "spaghetti bolognaise", "bolognese"], 15, 5.0, 7.0, 400, 52, "hauptgericht", False),
    ("Hähnchenbrust", "Chicken breast", ["hähnchenbrust", "hähnchen", "hühnchen", "chicken breast", "chicken"], 0, 3.6, 31, 150, 0, "eiweiss", False),
    ("Schnitzel", "Breaded schnitzel", ["wiener schnitzel", "schnitzel", "breaded schnitzel"], 11, 13, 20, 180, 50, "eiweiss", True),
    ("Bratwurst", "Sausage", ["bratwurst", "bratwürste", "würstchen", "sausage", "sausages"], 1.0, 28, 14, 120, 0, "eiweiss", True),
    ("Lachs", "Salmon", ["lachs", "lachsfilet", "salmon"], 0, 13, 20, 150, 0, "eiweiss", False),
    ("Ei", "Egg", ["spiegelei", "rührei", "ei", "eier", "egg", "eggs", "scrambled eggs"], 1.1, 10, 13, 60, 0, "eiweiss", True),
    ("Käse", "Cheese", ["käse", "cheese", "gouda"], 0.1, 28, 25, 30, 0, "eiweiss", False),
    ("Tofu", "Tofu", ["tofu"], 1.9, 4.8, 8.0, 150, 15, "eiweiss", False),
    ("Gemischter Salat", "Mixed salad", ["gemischter salat", "salat", "salate", "mixed salad", "salad", "salads"], 3.0, 0.2, 1.3, 100, 15, "gemuese", False),
    ("Brokkoli", "Broccoli", ["brokkoli", "broccoli"], 2.7, 0.4, 2.8, 150, 15, "gemuese", False),
    ("Karotten", "Carrots", ["karotte", "karotten", "möhre", "möhren", "carrot", "carrots"], 7.0, 0.2, 0.9, 100, 39, "gemuese", False),
    ("Tomaten", "Tomatoes", ["tomate", "tomaten", "tomato", "tomatoes"], 3.0, 0.2, 0.9, 100, 15, "gemuese", False),
    ("Mais", "Sweet corn", ["mais", "sweet corn", "corn"], 16, 1.2, 3.3, 100, 52, "gemuese", False),
    ("Erbsen", "Peas", ["erbsen", "erbse", "peas"], 10, 0.4, 5.4, 100, 48, "gemuese", False),
    ("Apfel", "Apple", ["apfel", "äpfel", "apple", "apples"], 11.4, 0.2, 0.3, 150, 38, "obst", True),
    ("Banane", "Banana", ["banane", "bananen", "banana", "bananas"], 20, 0.2, 1.1, 120, 51, "obst", True),
    ("Orange", "Orange", ["orange", "orangen", "oranges", "apfelsine"], 8.5, 0.2, 0.9, 150, 43, "obst", True),
    ("Erdbeeren", "Strawberries", ["erdbeere", "erdbeeren", "strawberry", "strawberries"], 5.5, 0.4, 0.7, 150, 40, "obst", False),
    ("Weintrauben", "Grapes", ["weintrauben", "trauben", "grapes"], 16, 0.2, 0.7, 100, 53, "obst", False),
    ("Kartoffelchips", "Potato crisps", ["kartoffelchips", "chips", "crisps", "potato crisps", "potato chips"], 50, 34, 6.0, 30, 56, "snack", False),
    ("Nüsse", "Nuts", ["nüsse", "nuss", "nuts", "walnüsse", "mandeln", "almonds"], 10, 55, 20, 30, 15, "snack", False),
    ("Müsliriegel", "Granola bar", ["müsliriegel", "granola bar", "granola bars", "cereal bar", "cereal bars"], 62, 15, 7.0, 25, 60, "snack", True),
    ("Apfelsaft", "Apple juice", ["apfelsaft", "apple juice"], 11, 0.0, 0.1, 250, 41, "getraenk", False),
    ("Orangensaft", "Orange juice", ["orangensaft", "orange juice", "o-saft"], 9.0, 0.2, 0.7, 250, 50, "getraenk", False),
    ("Cola", "Cola", ["cola"], 10.6, 0.0, 0.0, 330, 63, "getraenk", False),
    ("Milch", "Milk", ["milch", "milk"], 4.8, 3.5, 3.4, 250, 31, "getraenk", False),
    ("Bier", "Beer", ["bier", "beer"], 3.0, 0.0, 0.5, 500, 66, "getraenk", False),
    ("Schokolade", "Chocolate", ["schokolade", "chocolate"], 55, 31, 6.0, 25, 40, "dessert", False),
    ("Speiseeis", "Ice cream", ["speiseeis", "eiscreme", "eis", "ice cream"], 24, 11, 3.5, 100, 51, "dessert", False),
    ("Apfelkuchen", "Apple pie", ["apfelkuchen", "apple pie", "kuchen", "cake", "stück kuchen"], 33, 12, 3.0, 120, 50, "dessert", True),
    ("Naturjoghurt", "Plain yogurt", ["joghurt", "jogurt", "yogurt", "yoghurt"], 4.7, 3.5, 3.5, 150, 35, "dessert", False),
    ("Ketchup", "Ketchup", ["ketchup"], 24, 0.1, 1.2, 20, 55, "saucen", False),
    ("Mayonnaise", "Mayonnaise", ["mayonnaise", "mayo"], 1.5, 75, 1.0, 15, 0, "saucen", False),
    ("Tomatensauce", "Tomato sauce", ["tomatensauce", "tomatensoße", "tomato sauce"], 7.0, 1.5, 1.5, 100, 35, "saucen", False),
]


def _ean(base12):
    """EAN-13 from 12 digits: appends the check digit."""
    s = sum(int(d) * (3 if i % 2 else 1) for i, d in enumerate(base12))
    return base12 + str((10 - s % 10) % 10)


# Packaged products: (barcode, name, brand, quantity, carbs, sugars, fat, protein, kcal, sources).
# sources: "off" = in the food-facts database, "usda" = in the FDC-style search; carbs None = the
# food-facts entry lacks a carbohydrate value.
PACKAGED = [
    (_ean("400123400001"), "Vollmilch Schokolade", "Alpenhof", "100 g", 57, 56, 31, 6.3, 535, {"off"}),
    (_ean("400123400002"), "Cola Classic", "Brausewerk", "330 ml", 10.6, 10.6, 0, 0, 42, {"off", "usda"}),
    (_ean("400123400003"), "Fruchtjoghurt Erdbeere", "Talmolkerei", "150 g", 14, 13, 2.9, 3.4, 97, {"off"}),
    (_ean("400123400004"), "Müsliriegel Haselnuss", "Kornkraft", "6 x 25 g", 62, 28, 15, 7, 430, {"off"}),
    (_ean("400123400005"), "Toastbrot", "Backstube Nord", "500 g", 48, 5, 4, 8.5, 265, {"off"}),
    (_ean("400123400006"), "Orangensaft", "Sonnenhain", "1 l", 9, 8.5, 0.2, 0.7, 43, {"off"}),
    (_ean("400123400007"), "Kartoffelchips Paprika", "Knusperland", "175 g", 50, 3, 33, 6, 535, {"off"}),
    (_ean("400123400008"), "Kräutertee Apfel-Zimt", "Teegarten", "20 x 2 g", None, None, None, None, None, {"off"}),
    (_ean("400123400009"), "Apfelschorle", "Sonnenhain", "1,5 l", 6, 6, 0, 0, 26, {"off"}),
    (_ean("003600000001")[1:], "Peanut Butter Cups", "Maple Ridge Foods", "42 g", 56, 48, 30, 10, 520, {"usda"}),
    (_ean("003600000002")[1:], "Blueberry Muffin", "Harbor Bakery", "113 g", 50, 28, 19, 5, 390, {"usda"}),
]
# the tea's FDC entry has the carbs the food-facts entry lacks
USDA_CARBS_FILL = {PACKAGED[7][0]: (0.5, 0, 0, 2)}

# Named places for reverse geocoding: (name, amenity, road, house number, city, postcode, lat, lon)
PLACES = [
    ("Trattoria Lupo", "restaurant", "Torstraße", "96", "Berlin", "10119", 52.52911, 13.40121),
    ("Curry Eck", "fast_food", "Schönhauser Allee", "36", "Berlin", "10435", 52.54061, 13.41252),
    ("Gasthaus Zum Anker", "restaurant", "Große Elbstraße", "12", "Hamburg", "22767", 53.54452, 9.94138),
    ("Bäckerei Sonnenkorn", "cafe", "Sendlinger Straße", "40", "München", "80331", 48.13458, 11.56948),
    ("Sushi Kaze", "restaurant", "Leopoldstraße", "77", "München", "80802", 48.16002, 11.58571),
    ("Brauhaus am Dom", "restaurant", "Am Hof", "8", "Köln", "50667", 50.93957, 6.95876),
    ("Pho Saigon", "restaurant", "Berger Straße", "150", "Frankfurt am Main", "60385", 50.12530, 8.69812),
]
CITIES = [("Berlin", 52.5200, 13.4050), ("Hamburg", 53.5511, 9.9937), ("München", 48.1372, 11.5756),
          ("Köln", 50.9375, 6.9603), ("Frankfurt am Main", 50.1109, 8.6821)]

# ---------------------------------------------------------------- helpers


def now_ms():
    return int(time.time() * 1000)


def _h(headers, name):
    """Header value, with "" treated as absent (None)."""
    v = headers.get(name) if headers is not None else None
    v = (v or "").strip()
    return v or None


def _q(query, name):
    v = (query.get(name) or [""])[0].strip()
    return v or None


def _json_body(body):
    try:
        return json.loads(body.decode("utf-8") or "null")
    except (UnicodeDecodeError, ValueError):
        return None


def _num(v):
    if isinstance(v, bool):
        return None
    if isinstance(v, (int, float)):
        return v
    if isinstance(v, str):
        m = re.search(r"-?\d+(?:[.,]\d+)?", v)
        if m:
            return float(m.group(0).replace(",", "."))
    return None


def _list(v):
    return v if isinstance(v, list) else []


def _install(headers, fallback=None):
    return _h(headers, "X-CarbCam-Install-Id") or (fallback or "").strip() or "anon"


def _token_ok(query):
    return _q(query, "token") in AI_TOKENS


def _month_bounds(ms):
    d = datetime.fromtimestamp(ms / 1000, timezone.utc)
    start = datetime(d.year, d.month, 1, tzinfo=timezone.utc)
    end = datetime(d.year + (d.month == 12), d.month % 12 + 1, 1, tzinfo=timezone.utc)
    return int(start.timestamp() * 1000), int(end.timestamp() * 1000)


def _iso(ms):
    return datetime.fromtimestamp(ms / 1000, timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.") + "%03dZ" % (ms % 1000)


def free_limit():
    """The backend stand-in's number when it can say (same env var and default), else FREE_LIMIT."""
    try:
        import backend
        return int(backend.free_limit())
    except Exception:  # backend stand-in absent or its app-source lookup failed
        return FREE_LIMIT


def account(install):
    """Quota view of an install for this calendar month (UTC): plan, limit, used, period."""
    limit = free_limit()
    start, end = _month_bounds(now_ms())
    with state.lock:
        used = sum(1 for t in state.usage.get(install, []) if start <= t < end)
    return {"plan": "free", "status": "active", "limit": limit, "used": used, "remaining": max(0, limit - used),
            "base_limit": limit, "bonus_credits": 0, "period_start": _iso(start), "period_end": _iso(end)}


def _snapshot_header(install):
    return json.dumps(account(install), separators=(",", ":"))


# ---------------------------------------------------------------- images


def _image_info(data):
    """(media type, width, height) of JPEG or PNG bytes, else None."""
    if data[:8] == b"\x89PNG\r\n\x1a\n" and len(data) >= 24:
        w, h = struct.unpack(">II", data[16:24])
        return "image/png", w, h
    if data[:2] != b"\xff\xd8":
        return None
    i = 2
    while i + 9 < len(data):
        if data[i] != 0xFF:
            i += 1
            continue
        marker = data[i + 1]
        if marker in (0xD8, 0x01) or 0xD0 <= marker <= 0xD7 or marker == 0xFF:
            i += 1 if marker == 0xFF else 2
            continue
        seg_len = struct.unpack(">H", data[i + 2:i + 4])[0]
        if 0xC0 <= marker <= 0xCF and marker not in (0xC4, 0xC8, 0xCC):
            h, w = struct.unpack(">HH", data[i + 5:i + 9])
            return "image/jpeg", w, h
        i += 2 + seg_len
    return "image/jpeg", 0, 0


def _store_image(data, install):
    info = _image_info(data)
    if info is None:
        return None
    token = "pu_" + secrets.token_urlsafe(18)
    rec = {"sha512": hashlib.sha512(data).hexdigest(), "media_type": info[0], "width": info[1],
           "height": info[2], "size": len(data), "bytes": data, "install": install,
           "expires_ms": now_ms() + PREUPLOAD_TTL * 1000}
    with state.lock:
        images[token] = rec
        while len(images) > MAX_IMAGES:
            images.pop(next(iter(images)))
    return token, rec


# ---------------------------------------------------------------- food recognition

_LETTER = r"[^\W\d_]"
_ASCII = str.maketrans({"ä": "ae", "ö": "oe", "ü": "ue", "ß": "ss"})
_ALIAS_TO_FOOD = {}
for _i, _f in enumerate(NUTRITION):
    for _a in [_f[0].lower(), _f[1].lower()] + _f[2]:
        _ALIAS_TO_FOOD.setdefault(_a, _i)
        _ALIAS_TO_FOOD.setdefault(_a.translate(_ASCII), _i)
del _i, _f, _a
# longest first, so "spaghetti bolognese" wins over "spaghetti" at the same place
_FOOD_RE = re.compile(r"(?<!%s)(%s)(?!%s)" % (
    _LETTER, "|".join(re.escape(a) for a in sorted(_ALIAS_TO_FOOD, key=len, reverse=True)), _LETTER), re.IGNORECASE)
_UNIT = r"(kg|gramm|grams|gram|gr|g|ml|cl|liter|litre|l)"
_AMOUNT_BEFORE = re.compile(r"(\d+(?:[.,]\d+)?)\s*" + _UNIT + r"\.?\s*(?:of\s+|von\s+|an\s+)?$", re.IGNORECASE)
_AMOUNT_AFTER = re.compile(r"^\s*[(:]?\s*(\d+(?:[.,]\d+)?)\s*" + _UNIT + r"(?![a-z])", re.IGNORECASE)
_NUMBER_WORDS = {"ein": 1, "eine": 1, "einen": 1, "one": 1, "a": 1, "an": 1, "zwei": 2, "two": 2, "drei": 3,
                 "three": 3, "vier": 4, "four": 4, "fünf": 5, "five": 5, "sechs": 6, "six": 6}
_COUNT_BEFORE = re.compile(r"(?<![\d.,\w])(\d{1,2}|%s)\s*(?:x\s*|stück\s+|stk\.?\s+|pieces?\s+(?:of\s+)?)?$"
                           % "|".join(_NUMBER_WORDS), re.IGNORECASE)
# the app's correction hint: "<name> <portion>g (<carbs>g KH|carbs)"
_CORRECTION = re.compile(r"([^,:;()\n\"]+?)\s+(\d+(?:[.,]\d+)?)\s*g\s*\(\s*(\d+(?:[.,]\d+)?)\s*g\s*(?:kh|carbs)\s*\)",
                         re.IGNORECASE)
_GRAMS = {"kg": 1000, "l": 1000, "liter": 1000, "litre": 1000, "cl": 10}


def _grams(value, unit):
    return float(value.replace(",", ".")) * _GRAMS.get(unit.lower(), 1)


def lookup_food(name):
    """Index into NUTRITION of the first food named in `name`, else None."""
    name = (name or "").strip().lower()
    if name in _ALIAS_TO_FOOD:
        return _ALIAS_TO_FOOD[name]
    m = _FOOD_RE.search(name)
    return _ALIAS_TO_FOOD[m.group(1).lower()] if m else None


def _food_entry(idx, lang, portion, count, explicit_amount, explicit_count, name=None, carbs=None):
    de, en, _, c100, f100, p100, _, gi, cat, countable = NUTRITION[idx] if idx is not None else (
        None, None, None, None, None, None, None, None, None, False)
    food = {"name": name or (de if lang == "de" else en), "portion_g": round(portion)}
    if carbs is None:
        carbs = c100 * portion / 100
    food["carbs_g"] = round(carbs)
    if idx is not None:
        food["fat_g"] = round(f100 * portion / 100)
        food["protein_g"] = round(p100 * portion / 100)
        food["gi"] = gi
        food["category"] = cat
    food["kcal"] = round(4 * carbs + 9 * food.get("fat_g", 0) + 4 * food.get("protein_g", 0))
    food["count"] = count
    food["count_certain"] = bool(explicit_count or explicit_amount or not countable)
    food["confidence"] = "high" if explicit_amount else ("medium" if idx is not None else "low")
    if idx is None:
        food["notes"] = "Werte vom Benutzer" if lang == "de" else "values given by the user"
    elif lang == "de":
        food["notes"] = "je 100 g: %s g KH; %s" % (_fmt(c100), "Menge aus dem Text" if explicit_amount else "übliche Portion")
    else:
        food["notes"] = "per 100 g: %s g carbs; %s" % (_fmt(c100), "amount from the text" if explicit_amount else "typical portion")
    return food


def _fmt(x):
    return ("%.1f" % x).rstrip("0").rstrip(".")


def foods_from_text(text, lang):
    """Foods named in a piece of user text, with amounts next to them ("200g Reis", "2 Brötchen")."""
    foods, seen = [], set()
    # 1. the app's own correction list: the user's numbers are taken as they are
    for m in _CORRECTION.finditer(text):
        name = m.group(1).strip()
        idx = lookup_food(name)
        foods.append(_food_entry(idx, lang, _grams(m.group(2), "g"), 1, True, True, name=name,
                                 carbs=_grams(m.group(3), "g")))
        foods[-1]["source"] = "user"
        seen.add(idx if idx is not None else name.lower())
    text = _CORRECTION.sub(lambda m: " " * len(m.group(0)), text)
    # 2. names from the table, with amounts or counts beside them
    for m in _FOOD_RE.finditer(text):
        idx = _ALIAS_TO_FOOD[m.group(1).lower()]
        if idx in seen:
            continue
        seen.add(idx)
        before, after = text[max(0, m.start() - 24):m.start()], text[m.end():m.end() + 24]
        amount = _AMOUNT_BEFORE.search(before) or _AMOUNT_AFTER.search(after)
        count_m = None if _AMOUNT_BEFORE.search(before) else _COUNT_BEFORE.search(before)
        n = count_m.group(1).lower() if count_m else "1"
        count = max(1, min(20, _NUMBER_WORDS[n] if n in _NUMBER_WORDS else int(n)))
        portion = _grams(amount.group(1), amount.group(2)) if amount else NUTRITION[idx][6]
        if amount and count > 1:
            portion /= count
        foods.append(_food_entry(idx, lang, portion, count, bool(amount), bool(count_m)))
    return foods


def fpe_of(fat, protein, lang):
    kcal = 9 * fat + 4 * protein
    units = kcal / 100.0
    if units < 1:
        carbs, delay = 0, 0
    else:
        carbs = round(0.9 * fat + 0.4 * protein)
        delay = 180 if units < 2 else 240 if units < 3 else 300 if units < 4 else 480
    if lang == "de":
        note = ("ca. %d g KH verzögert nach %d min (%d g Fett, %d g Eiweiß)" % (carbs, delay, fat, protein)
                if carbs else "kein nennenswerter Fett-Protein-Effekt")
    else:
        note = ("about %d g carbs delayed by %d min (%d g fat, %d g protein)" % (carbs, delay, fat, protein)
                if carbs else "no notable fat-protein effect")
    return {"carbs_g": carbs, "delay_min": delay, "confidence": "medium" if carbs else "high", "note": note}


def build_payload(foods, lang, warnings, provider, model):
    total_c = sum(f["carbs_g"] * f["count"] for f in foods)
    total_f = sum(f.get("fat_g", 0) * f["count"] for f in foods)
    total_p = sum(f.get("protein_g", 0) * f["count"] for f in foods)
    gi_carbs = [(f["gi"], f["carbs_g"] * f["count"]) for f in foods if f.get("gi") is not None]
    gi_base = sum(c for _, c in gi_carbs)
    order = {"low": 0, "medium": 1, "high": 2}
    conf = min((f["confidence"] for f in foods), key=order.get) if foods else "low"
    if foods:
        parts = ", ".join("%s%s (%d g)" % ("%d× " % f["count"] if f["count"] > 1 else "", f["name"], f["portion_g"])
                          for f in foods)
        desc = ("Erkannt: %s. Zusammen %d g Kohlenhydrate." if lang == "de"
                else "Recognised: %s. %d g carbohydrates in total.") % (parts, total_c)
    else:
        desc = warnings[0] if warnings else ""
    payload = {
        "foods": [{k: v for k, v in f.items() if k != "source"} for f in foods],
        "total_carbs_g": total_c, "total_fat_g": total_f, "total_protein_g": total_p,
        "total_kcal": round(4 * total_c + 9 * total_f + 4 * total_p),
        "confidence": conf, "description": desc, "warnings": warnings,
        "has_scale_reference": False, "is_packaged_product": False, "packaging_hint": "", "portion_basis": "",
        "fpe": fpe_of(total_f, total_p, lang), "used_provider": provider, "used_model": model,
    }
    if gi_base > 0:
        payload["total_gi_weighted"] = round(sum(g * c for g, c in gi_carbs) / gi_base)
    return payload


# ---------------------------------------------------------------- analyze request parsing

PROMPT_MARK = "Antworte NUR mit JSON"


def _quoted_after(text, marker, end_marker=None):
    i = text.find(marker)
    if i < 0:
        return None
    a = text.find('"', i)
    if a < 0:
        return None
    b = text.find(end_marker, a + 1) if end_marker else -1
    if b < 0:
        b = text.find('"', a + 1)
    return text[a + 1:b].strip().strip('"').strip() if b > a else None


def user_texts(req):
    """The user's own words in an analyze request: prompt_params, or the quoted parts of the app's
    prompt, or a text block that is not the app's prompt."""
    out = []
    pp = req.get("prompt_params") if isinstance(req.get("prompt_params"), dict) else {}
    for k in ("meal_text", "hint", "user_pre_prompt"):
        if isinstance(pp.get(k), str) and pp[k].strip():
            out.append(pp[k].strip())
    for msg in req.get("messages") or []:
        if not isinstance(msg, dict) or msg.get("role", "user") != "user":
            continue
        for block in msg.get("content") or []:
            if not isinstance(block, dict) or block.get("type") != "text" or not isinstance(block.get("text"), str):
                continue
            t = block["text"]
            if PROMPT_MARK in t:
                for found in (_quoted_after(t, "Korrektur vom Benutzer", '"\n\nIdentifiziere'),
                              _quoted_after(t, "Hinweis vom Benutzer")):
                    if found:
                        out.append(found)
            elif t.strip():
                out.append(t.strip())
    uniq = []
    for t in out:
        if t not in uniq:
            uniq.append(t)
    return uniq


def request_lang(req):
    pp = req.get("prompt_params") if isinstance(req.get("prompt_params"), dict) else {}
    if isinstance(pp.get("lang"), str) and pp["lang"].strip():
        return "de" if pp["lang"].strip().lower().startswith("de") else "en"
    for msg in req.get("messages") or []:
        for block in (msg.get("content") or []) if isinstance(msg, dict) else []:
            t = block.get("text") if isinstance(block, dict) else None
            if isinstance(t, str) and PROMPT_MARK in t:
                return "de" if "ausschließlich in German" in t else "en"
    return "de"


def request_images(req):
    """[(sha512, width, height, size)] of the request's images, or a str error."""
    out = []
    for msg in req.get("messages") or []:
        for block in (msg.get("content") or []) if isinstance(msg, dict) else []:
            if not isinstance(block, dict) or block.get("type") != "image":
                continue
            src = block.get("source") if isinstance(block.get("source"), dict) else {}
            if src.get("token"):
                with state.lock:
                    rec = images.get(src["token"])
                if rec is None or rec["expires_ms"] < now_ms():
                    return "image token unknown or expired"
                out.append((rec["sha512"], rec["width"], rec["height"], rec["size"]))
            elif src.get("data"):
                try:
                    data = base64.b64decode(src["data"], validate=False)
                except ValueError:
                    return "image data is not base64"
                info = _image_info(data)
                if info is None:
                    return "image data is not a JPEG or PNG"
                out.append((hashlib.sha512(data).hexdigest(), info[1], info[2], len(data)))
            else:
                return "image block without data or token"
    return out


# ---------------------------------------------------------------- backend AI pages


def _analyze_error(status, kind, message):
    return status, {}, {"error": {"type": kind, "message": message}}


def analyze(query, headers, body):
    if not _token_ok(query):
        return _analyze_error(401, "authentication_error", "bad or missing token")
    req = _json_body(body)
    if not isinstance(req, dict):
        return _analyze_error(400, "invalid_request_error", "body is not a JSON object")
    missing = [k for k in ("model", "max_tokens", "messages", "cc_install", "cc_tier", "cc_version") if k not in req]
    if missing or not isinstance(req["messages"], list):
        return _analyze_error(400, "invalid_request_error", "missing fields: " + ", ".join(missing or ["messages"]))
    install = _install(headers, req.get("cc_install"))
    byok_key = _h(headers, "X-CarbCam-Api-Key")
    provider = _h(headers, "X-CarbCam-Provider")
    if byok_key:
        verdict = verify_key(provider, byok_key)
        if verdict["valid"] is False:
            return _analyze_error(401, "authentication_error", "own API key rejected: " + verdict["reason"])
        provider = verdict.get("provider") or provider
    else:
        acct = account(install)
        if acct["used"] >= acct["limit"]:
            return 429, {"X-CarbCam-Subscription": _snapshot_header(install)}, {
                "error": "quota_exceeded", "used": acct["used"], "limit": acct["limit"],
                "message": "monthly analysis limit reached (%d of %d)" % (acct["used"], acct["limit"])}
    imgs = request_images(req)
    if isinstance(imgs, str):
        return _analyze_error(400, "invalid_request_error", imgs)
    texts = user_texts(req)
    if not imgs and not texts:
        return _analyze_error(400, "invalid_request_error", "no image and no text to analyse")
    lang = request_lang(req)
    model = _h(headers, "X-CarbCam-Model") or str(req.get("model") or "")
    provider = provider or "carbcam"
    given = [req.get("image_only_sha512")] + _list(req.get("image_only_sha512s"))
    shas = sorted({s for s, *_ in imgs} | {s for s in given if isinstance(s, str) and s})
    key = hashlib.sha256(json.dumps([shas, [t.lower() for t in texts], lang]).encode()).hexdigest()
    no_cache = (_h(headers, "X-CarbCam-No-Cache") or "").lower() in ("1", "true", "yes")
    with state.lock:
        cached = None if no_cache else analyses.get(key)
    if cached:
        payload, cache_src = cached["payload"], cached["source"]
    else:
        foods, seen = [], set()
        for t in texts:
            for f in foods_from_text(t, lang):
                if f["name"].lower() not in seen:
                    seen.add(f["name"].lower())
                    foods.append(f)
        warnings = []
        if not foods:
            if imgs and not texts:
                w = ", ".join("%d×%d px, %d KB" % (i[1], i[2], (i[3] + 1023) // 1024) for i in imgs)
                warnings.append(("Auf dem Foto (%s) wurden keine Lebensmittel erkannt. Bitte beschreibe die Mahlzeit im Textfeld."
                                 if lang == "de" else "No food was recognised in the photo (%s). Please describe the meal in the text field.") % w)
            else:
                warnings.append("Im Text wurde kein bekanntes Lebensmittel gefunden." if lang == "de"
                                else "No known food was found in the text.")
        payload = build_payload(foods, lang, warnings, provider, model)
        cache_src = "image" if imgs else "text"
        with state.lock:
            analyses[key] = {"payload": payload, "source": cache_src, "created_ms": now_ms(), "foods": foods}
            for s in shas + [p for p in [req.get("phash")] + _list(req.get("phashes")) if isinstance(p, str) and p]:
                image_index[s] = key
    if not byok_key:
        with state.lock:
            state.usage.setdefault(install, []).append(now_ms())
    out_headers = {"X-CarbCam-Subscription": _snapshot_header(install),
                   "X-CarbCam-Cache-Hit": "1" if cached else "0"}
    if cached:
        out_headers["X-CarbCam-Cache-Source"] = cache_src
    if payload["foods"]:
        sid = "rf_" + secrets.token_hex(12)
        with state.lock:
            refines[sid] = {"foods": (cached or analyses[key])["foods"], "created_ms": now_ms(),
                            "install": install, "lang": lang}
        out_headers["X-CarbCam-Refine"] = sid
    text = json.dumps(payload, ensure_ascii=False)
    return 200, out_headers, {
        "id": "msg_" + key[:24], "model": model, "stop_reason": "end_turn",
        "content": [{"type": "text", "text": text}],
        "usage": {"input_tokens": sum(len(t) for t in texts) // 4 + 1000 * len(imgs), "output_tokens": len(text) // 4,
                  "cache_read_input_tokens": 0, "cache_creation_input_tokens": 0},
    }


def precheck(query, headers, body):
    if not _token_ok(query):
        return 401, {}, {"error": "unauthorized"}
    req = _json_body(body)
    if not isinstance(req, dict) or not all(k in req for k in ("key", "phash", "keys", "phashes")):
        return 400, {}, {"error": "body needs key, phash, keys and phashes"}
    wanted = [req.get("key"), req.get("phash")] + _list(req.get("keys")) + _list(req.get("phashes"))
    with state.lock:
        hit = next((analyses[image_index[k]] for k in wanted if isinstance(k, str) and k in image_index), None)
    if hit is None:
        return 200, {}, {"hit": False}
    p = hit["payload"]
    out = {"hit": True, "source": hit["source"], "cached": True,
           "provider": p.get("used_provider"), "model": p.get("used_model")}
    for k in ("foods", "description", "notes", "fpe", "total_carbs_g", "total_gi_weighted", "total_fat_g",
              "total_protein_g", "total_kcal", "confidence", "warnings", "has_scale_reference",
              "is_packaged_product", "packaging_hint"):
        if k in p:
            out[k] = p[k]
    return 200, {}, out


def confirm(query, headers):
    sha = _q(query, "image_only_sha512")
    if not sha:
        return 400, {}, {"error": "image_only_sha512 missing"}
    with state.lock:
        if sha not in image_index:
            return 404, {}, {"error": "no analysis for this image"}
        confirmed.setdefault(sha, []).append((_install(headers), now_ms()))
        n = len(confirmed[sha])
    return 200, {}, {"ok": True, "confirmations": n}


def preupload(query, headers, body):
    if not _token_ok(query):
        return 401, {}, {"error": "unauthorized"}
    data = body
    if data and _image_info(data) is None:  # also take base64 text, with or without a data: prefix
        try:
            data = base64.b64decode(re.sub(rb"^data:[^,]*,", b"", data.strip()), validate=True)
        except ValueError:
            data = b""
    if not data or _image_info(data) is None:
        return 415, {}, {"error": "body must be JPEG or PNG bytes"}
    token, rec = _store_image(data, _install(headers))
    return 200, {}, {"token": token, "expires_in": PREUPLOAD_TTL, "width": rec["width"],
                     "height": rec["height"], "sha512": rec["sha512"]}


def refine(query, headers):
    if not _token_ok(query):
        return 401, {}, {"error": "unauthorized"}
    sid = _q(query, "session")
    with state.lock:
        sess = refines.get(sid or "")
    if sess is None:
        return 404, {}, {"status": "not_found", "message": "unknown refine session"}
    age = now_ms() - sess["created_ms"]
    if age < REFINE_DELAY_MS:
        return 200, {}, {"status": "pending", "duration_ms": age}
    out, corrections = [], 0
    for f in sess["foods"]:
        idx = lookup_food(f["name"])
        r = {"name": f["name"], "carbs_g": f["carbs_g"], "portion_g": f["portion_g"], "refined": False}
        if idx is not None:
            table = round(NUTRITION[idx][3] * f["portion_g"] / 100)
            differs = abs(table - f["carbs_g"]) > max(2, 0.1 * table)
            if differs and f.get("source") == "user":
                r.update(suggested_carbs_g=table, suggested_source="nutrition_table", needs_user_choice=True)
            elif differs:
                r.update(carbs_g=table, refined=True, refined_source="nutrition_table")
                corrections += 1
            else:
                r.update(refined_source="nutrition_table")
        out.append(r)
    return 200, {}, {"status": "done", "foods": out, "corrections": corrections, "duration_ms": age}


# provider -> (required prefix or None, minimum length, other check)
KEY_RULES = {
    "anthropic": ("sk-ant-", 40), "claude": ("sk-ant-", 40), "openai": ("sk-", 40), "gemini": ("AIza", 39),
    "xai": ("xai-", 40), "openrouter": ("sk-or-", 40), "mistral": (None, 32), "azure": (None, 32),
    "zhipu": (None, 32), "qwen": ("sk-", 30), "moonshot": ("sk-", 40),
}


def verify_key(provider, key):
    """Plausibility of a user's own key for a provider ("auto"/absent: guessed from the key)."""
    provider = (provider or "auto").strip().lower()
    key = (key or "").strip()
    if not key:
        return {"valid": False, "reason": "empty_key", "provider": provider}
    if provider == "auto":
        guess = next((p for p, pre in (("anthropic", "sk-ant-"), ("openrouter", "sk-or-"), ("xai", "xai-"),
                                       ("gemini", "AIza"), ("openai", "sk-")) if key.startswith(pre)), None)
        if guess is None:
            return {"valid": None, "reason": "provider_unknown_for_key", "provider": provider}
        provider = guess
    rule = KEY_RULES.get(provider)
    if rule is None:
        return {"valid": None, "reason": "unknown_provider", "provider": provider}
    prefix, min_len = rule
    if re.search(r"\s", key) or not re.fullmatch(r"[A-Za-z0-9_.\-]+", key):
        return {"valid": False, "reason": "bad_characters", "provider": provider}
    if prefix and not key.startswith(prefix):
        return {"valid": False, "reason": "wrong_prefix", "provider": provider}
    if provider == "openai" and key.startswith(("sk-ant-", "sk-or-")):
        return {"valid": False, "reason": "wrong_prefix", "provider": provider}
    if len(key) < min_len:
        return {"valid": False, "reason": "too_short", "provider": provider}
    return {"valid": True, "reason": "ok", "provider": provider}


def byok_verify(query, headers):
    if not _token_ok(query):
        return 401, {}, {"error": "unauthorized"}
    return 200, {}, verify_key(_h(headers, "X-CarbCam-Provider"), _h(headers, "X-CarbCam-Api-Key"))


def post_accuracy(headers, body):
    req = _json_body(body)
    if not isinstance(req, dict) or not all(isinstance(req.get(k), int) and not isinstance(req.get(k), bool)
                                            for k in ("ai_carbs", "user_carbs")):
        return 400, {}, {"error": "ai_carbs and user_carbs (integers) are required"}
    rec = {"install": _install(headers), "ts": now_ms(), "model": req.get("model"), "provider": req.get("provider"),
           "ai_carbs": req["ai_carbs"], "user_carbs": req["user_carbs"]}
    with state.lock:
        accuracy.append(rec)
        n = sum(1 for r in accuracy if r["install"] == rec["install"])
    return 200, {}, {"ok": True, "reports": n}


# ---------------------------------------------------------------- bg curve


def _bg(v, mmol, sign=""):
    return (("%" + sign + ".1f mmol/l") % (v / 18.0)) if mmol else (("%" + sign + "d mg/dl") % round(v))


def curve_stats(samples):
    pts = sorted((int(s["rel_min"]), float(s["bg_mg_dl"])) for s in samples)
    before = [p for p in pts if p[0] <= 0]
    base_t, base = before[-1] if before else pts[0]
    peak_t, peak = max(pts, key=lambda p: (p[1], -p[0]))
    end_t, end = pts[-1]
    above = 0.0
    for (t1, v1), (t2, v2) in zip(pts, pts[1:]):
        if v1 > 180 and v2 > 180:
            above += t2 - t1
        elif (v1 > 180) != (v2 > 180):
            above += (t2 - t1) * (max(v1, v2) - 180) / abs(v2 - v1)
    return {"baseline": base, "peak": peak, "peak_min": peak_t, "rise": peak - base, "end": end,
            "end_min": end_t, "above_180_min": round(above), "low": min(v for _, v in pts)}


def bg_text(req):
    lang = "de" if str(req.get("lang") or "de").lower().startswith("de") else "en"
    prof = req.get("ns_profile") if isinstance(req.get("ns_profile"), dict) else {}
    mmol = str(prof.get("units") or "").lower().startswith("mmol")
    ctx = req.get("context") if isinstance(req.get("context"), dict) else {}
    samples = [s for s in req.get("bg_samples") or [] if isinstance(s, dict)
               and isinstance(_num(s.get("rel_min")), (int, float)) and isinstance(_num(s.get("bg_mg_dl")), (int, float))]
    samples = [{"rel_min": _num(s["rel_min"]), "bg_mg_dl": _num(s["bg_mg_dl"])} for s in samples]
    lines = []
    meal = ctx.get("meal_description")
    carbs = ctx.get("user_carbs_g") if ctx.get("user_carbs_g") is not None else ctx.get("total_carbs_g")
    parts = [str(meal)] if meal else []
    if carbs is not None:
        parts.append(("%s g KH" if lang == "de" else "%s g carbs") % carbs)
    if parts:
        lines.append(("Mahlzeit: %s." if lang == "de" else "Meal: %s.") % ", ".join(parts))
    if not samples:
        if not req.get("scan_prediction"):
            return None
        fpe = ctx.get("fpe_carbs_g")
        lines.append("Noch keine Messwerte vorhanden." if lang == "de" else "No readings yet.")
        if ctx.get("gi_weighted") is not None:
            lines.append(("Glykämischer Index der Mahlzeit: %s." if lang == "de" else "Meal glycaemic index: %s.") % ctx["gi_weighted"])
        if fpe:
            lines.append(("Fett-Protein-Effekt: %s g KH nach %s min." if lang == "de" else "Fat-protein effect: %s g carbs after %s min.")
                         % (fpe, ctx.get("fpe_delay_min") or 180))
        return " ".join(lines)
    s = curve_stats(samples)
    hi, lo = _bg(180, mmol), _bg(70, mmol)
    if lang == "de":
        if req.get("period_mode"):
            pf = req.get("period_findings") if isinstance(req.get("period_findings"), dict) else {}
            lines.append("Zeitraum: %s Tage, %s Mahlzeiten." % (pf.get("days", "?"), pf.get("total_meals", "?")))
        elif req.get("day_mode"):
            lines.append("Tagesverlauf.")
        lines.append("Ausgangswert %s, Höchstwert %s nach %d min (Anstieg %s)." % (
            _bg(s["baseline"], mmol), _bg(s["peak"], mmol), s["peak_min"], _bg(s["rise"], mmol, "+")))
        lines.append("Am Ende (%d min) %s." % (s["end_min"], _bg(s["end"], mmol)))
        lines.append("Zeit über %s: %d min." % (hi, s["above_180_min"]) if s["above_180_min"] else "Kein Wert über %s." % hi)
        if s["low"] < 70:
            lines.append("Tiefster Wert %s (unter %s)." % (_bg(s["low"], mmol), lo))
    else:
        if req.get("period_mode"):
            pf = req.get("period_findings") if isinstance(req.get("period_findings"), dict) else {}
            lines.append("Period: %s days, %s meals." % (pf.get("days", "?"), pf.get("total_meals", "?")))
        elif req.get("day_mode"):
            lines.append("Daily curve.")
        lines.append("Baseline %s, peak %s after %d min (rise %s)." % (
            _bg(s["baseline"], mmol), _bg(s["peak"], mmol), s["peak_min"], _bg(s["rise"], mmol, "+")))
        lines.append("At the end (%d min) %s." % (s["end_min"], _bg(s["end"], mmol)))
        lines.append("Time above %s: %d min." % (hi, s["above_180_min"]) if s["above_180_min"] else "No reading above %s." % hi)
        if s["low"] < 70:
            lines.append("Lowest reading %s (below %s)." % (_bg(s["low"], mmol), lo))
    return " ".join(lines)


def bg_curve(query, headers, body):
    if not _token_ok(query):
        return 401, {}, {"ok": False, "error": "unauthorized"}
    req = _json_body(body)
    if not isinstance(req, dict) or not all(k in req for k in ("install_id", "meal_created_at_ms", "bg_samples", "context")):
        return 400, {}, {"ok": False, "error": "body needs install_id, meal_created_at_ms, bg_samples and context"}
    started = now_ms()
    key = hashlib.sha256(json.dumps(req, sort_keys=True).encode()).hexdigest()
    no_cache = (_h(headers, "X-CarbCam-No-Cache") or "").lower() in ("1", "true", "yes")
    with state.lock:
        cached = None if no_cache else bg_cache.get(key)
    text = cached[0] if cached else bg_text(req)
    if text is None:
        return 400, {}, {"ok": False, "error": "no_bg_samples"}
    if not cached:
        with state.lock:
            bg_cache[key] = (text, started)
    out = {"ok": True, "text": text, "cache_hit": bool(cached), "model": _h(headers, "X-CarbCam-Model") or "carbcam-stub",
           "provider": _h(headers, "X-CarbCam-Provider") or "carbcam", "input_tokens": len(body) // 4,
           "output_tokens": len(text) // 4, "duration_ms": now_ms() - started}
    if cached:
        out["cached_at_ms"] = cached[1]
    if (_h(headers, "X-CarbCam-Format") or "v2") != "v2":
        out = {"ok": True, "content": [{"type": "text", "text": text}]}
    return 200, {}, out


# ---------------------------------------------------------------- food search (FDC-style and food facts)


def _match_score(terms, *names):
    """2 when every word of the search phrase starts a word of the names, else 0."""
    words = re.findall(r"[^\W_]+", terms.lower())
    hay = re.findall(r"[^\W_]+", " ".join(n.lower() for n in names if n))
    return 2 if words and all(any(h.startswith(w) for h in hay) for w in words) else 0


def search_foods(terms):
    """[(score, kind, record)] best first: packaged products and NUTRITION rows matching terms; a
    barcode (8 to 14 digits) finds only the packaged product with that code."""
    terms = terms.strip()
    if re.fullmatch(r"\d{8,14}", terms):
        return [(3, "packaged", p) for p in PACKAGED if p[0].lstrip("0") == terms.lstrip("0")]
    hits = [(_match_score(terms, p[1], p[2]), "packaged", p) for p in PACKAGED]
    idx = lookup_food(terms)
    hits += [(_match_score(terms, f[0], f[1], *f[2]) + (1.5 if i == idx else 0), "table", f)
             for i, f in enumerate(NUTRITION)]
    return sorted((h for h in hits if h[0] > 0), key=lambda h: -h[0])


def usda(path, query, headers):
    if _h(headers, "X-CarbCam-Token") != GATE_TOKEN:
        return 403, {}, {"error": "forbidden"}
    terms = _q(query, "query")
    if not terms:
        return 400, {}, {"error": "query missing"}
    lang = "de" if path.strip("/").split("/")[0].lower() == "de" else "en"
    try:
        page_size = max(1, min(200, int(_q(query, "pageSize") or "50")))
    except ValueError:
        return 400, {}, {"error": "pageSize must be a number"}
    want_type = _q(query, "dataType")
    foods = []
    for _, kind, r in search_foods(terms):
        if kind == "packaged":
            if "usda" not in r[9] and r[0] not in USDA_CARBS_FILL:
                continue
            c, f, p, kcal = (r[4], r[6], r[7], r[8]) if r[4] is not None else USDA_CARBS_FILL[r[0]]
            qty = re.search(r"(\d+)\s*(g|ml)", r[3])
            foods.append({"fdcId": 9000000 + int(r[0][-6:]), "description": r[1].upper(), "dataType": "Branded",
                          "gtinUpc": r[0], "brandOwner": r[2], "servingSize": float(qty.group(1)) if qty else 100.0,
                          "servingSizeUnit": qty.group(2) if qty else "g", "nutrients": (c, f, p, kcal)})
        else:
            c, f, p = r[3], r[4], r[5]
            foods.append({"fdcId": 1000000 + NUTRITION.index(r), "description": r[0] if lang == "de" else r[1],
                          "dataType": "Survey (FNDDS)", "servingSize": float(r[6]), "servingSizeUnit": "g",
                          "nutrients": (c, f, p, round(4 * c + 9 * f + 4 * p))})
    if want_type:
        foods.sort(key=lambda x: x["dataType"].lower() != want_type.lower())  # stable: wanted type first
    for x in foods:
        c, f, p, kcal = x.pop("nutrients")
        x["foodNutrients"] = [
            {"nutrientId": 1005, "nutrientName": "Carbohydrate, by difference", "unitName": "G", "value": c},
            {"nutrientId": 1004, "nutrientName": "Total lipid (fat)", "unitName": "G", "value": f},
            {"nutrientId": 1003, "nutrientName": "Protein", "unitName": "G", "value": p},
            {"nutrientId": 1008, "nutrientName": "Energy", "unitName": "KCAL", "value": kcal},
        ]
    total = len(foods)
    return 200, {}, {"totalHits": total, "currentPage": 1, "totalPages": max(1, math.ceil(total / page_size)),
                     "foods": foods[:page_size]}


def _off_product(r, kind):
    if kind == "packaged":
        code, name, brand, qty, c, sug, f, p, kcal, _ = r
        nutr = {} if c is None else {"carbohydrates_100g": c, "sugars_100g": sug, "fat_100g": f, "proteins_100g": p,
                                     "energy-kcal_100g": kcal, "energy_100g": round(kcal * 4.184)}
        return {"code": code, "product_name": name, "brands": brand, "quantity": qty, "nutriments": nutr,
                "image_front_url": "https://world.openfoodfacts.org/images/products/%s/front.png" % code}
    de, en, _, c, f, p, portion, *_ = r
    return {"product_name": de, "quantity": "%d g" % portion,
            "nutriments": {"carbohydrates_100g": c, "fat_100g": f, "proteins_100g": p,
                           "energy-kcal_100g": round(4 * c + 9 * f + 4 * p)}}


def _fields(prod, query):
    fields = _q(query, "fields")
    if not fields:
        return prod
    keep = {x.strip() for x in fields.split(",")}
    return {k: v for k, v in prod.items() if k in keep}


def off(method, path, query):
    if method not in ("GET", "HEAD"):
        return 405, {}, {"error": "method not allowed"}
    if path == "/cgi/search.pl":
        terms = _q(query, "search_terms") or ""
        try:
            size = max(1, min(100, int(_q(query, "page_size") or "24")))
            page = max(1, int(_q(query, "page") or "1"))
        except ValueError:
            return 400, {}, {"error": "page_size and page must be numbers"}
        hits = [h for h in search_foods(terms) if h[1] == "table" or "off" in h[2][9]] if terms.strip() else []
        prods = [_fields(_off_product(r, kind), query) for _, kind, r in hits]
        return 200, {}, {"count": len(prods), "page": page, "page_size": size,
                         "products": prods[(page - 1) * size:page * size]}
    m = re.fullmatch(r"/api/v2/product/([^/]+)\.json", path)
    if m:
        code = m.group(1)
        prod = next((p for p in PACKAGED if "off" in p[9] and p[0] == code), None)
        if prod is None:
            return 404, {}, {"code": code, "status": 0, "status_verbose": "product not found"}
        return 200, {}, {"code": code, "status": 1, "status_verbose": "product found",
                         "product": _fields(_off_product(prod, "packaged"), query)}
    m = re.fullmatch(r"/images/products/(\d+)/front\.png", path)
    if m and any(p[0] == m.group(1) for p in PACKAGED):
        return 200, {"Content-Type": "image/png"}, _png(m.group(1))
    return 404, {}, {"error": "not found"}


def _png(seed, size=64):
    """A solid-colour PNG whose colour comes from the seed."""
    rgb = hashlib.sha256(seed.encode()).digest()[:3]
    raw = b"".join(b"\x00" + rgb * size for _ in range(size))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


# ---------------------------------------------------------------- reverse geocoding


def _dist_m(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(a))


def reverse(method, path, query, headers):
    if method not in ("GET", "HEAD"):
        return 405, {}, {"error": "method not allowed"}
    if path not in ("/reverse", "/reverse.php"):
        return 404, {}, {"error": "not found"}
    if not _h(headers, "User-Agent"):
        return 403, {}, {"error": "a User-Agent is required"}
    fmt = _q(query, "format") or "xml"
    if fmt not in ("json", "jsonv2"):
        return 400, {}, {"error": {"code": 400, "message": "only format=json or jsonv2 is served"}}
    try:
        lat, lon = float(_q(query, "lat")), float(_q(query, "lon"))
    except (TypeError, ValueError):
        return 400, {}, {"error": {"code": 400, "message": "lat and lon must be numbers"}}
    if not (-90 <= lat <= 90 and -180 <= lon <= 180):
        return 400, {}, {"error": {"code": 400, "message": "coordinates out of range"}}
    details = (_q(query, "addressdetails") or "1") != "0"
    place = min(PLACES, key=lambda p: _dist_m(lat, lon, p[6], p[7]))
    city = min(CITIES, key=lambda c: _dist_m(lat, lon, c[1], c[2]))
    city_name = city[0] if _dist_m(lat, lon, city[1], city[2]) <= 25000 else None
    coords = "%.5f, %.5f" % (lat, lon)
    if _dist_m(lat, lon, place[6], place[7]) <= 200:
        name, amenity, road, house, pcity, postcode, plat, plon = place
        out = {"place_id": 100000 + PLACES.index(place), "lat": "%.7f" % plat, "lon": "%.7f" % plon,
               "name": name, "display_name": "%s, %s %s, %s %s, Deutschland" % (name, road, house, postcode, pcity),
               "type": amenity, "class": "amenity"}
        addr = {"amenity": name, "house_number": house, "road": road, "city": pcity, "postcode": postcode,
                "country": "Deutschland", "country_code": "de"}
    else:
        out = {"place_id": int(abs(lat * 1e5)) * 1000 + int(abs(lon * 1e2)) % 1000, "lat": "%.7f" % lat,
               "lon": "%.7f" % lon, "name": "", "display_name": coords + (", " + city_name if city_name else ""),
               "type": "yes", "class": "place"}
        addr = {"city": city_name, "country": "Deutschland", "country_code": "de"} if city_name else {}
    if fmt == "jsonv2":
        out["category"] = out.pop("class")
    if details:
        out["address"] = addr
    return 200, {}, out


# ---------------------------------------------------------------- dispatch

PAGES = {
    "carbcam-analyze": ("POST", lambda q, h, b, p: analyze(q, h, b)),
    "carbcam-check": ("POST", lambda q, h, b, p: precheck(q, h, b)),
    "carbcam-confirm": ("POST", lambda q, h, b, p: confirm(q, h)),
    "carbcam-preupload": ("POST", lambda q, h, b, p: preupload(q, h, b)),
    "carbcam-refine": ("GET", lambda q, h, b, p: refine(q, h)),
    "carbcam-bg-curve": ("POST", lambda q, h, b, p: bg_curve(q, h, b)),
    "carbcam-byok-verify": ("POST", lambda q, h, b, p: byok_verify(q, h)),
    "carbcam-accuracy": ("POST", lambda q, h, b, p: post_accuracy(h, b)),
    "carbcam-usda": ("GET", lambda q, h, b, p: usda(p, q, h)),
}


def handle(method, host, path, query, headers, body):
    if host == "world.openfoodfacts.org":
        return off(method, path, query)
    if host == "nominatim.openstreetmap.org":
        return reverse(method, path, query, headers)
    for page, (verb, fn) in PAGES.items():
        if page in path:
            if method != verb and not (verb == "GET" and method == "HEAD"):
                return 405, {"Allow": verb}, {"error": "method not allowed"}
            return fn(query, headers, body, path)
    return 404, {}, {"error": "not found"}
