"""Stand-in for the user's Nightscout server, for tests and local runs only (not the real service).

Answers for nightscout.example and abc.ns.nshost.example, with one shared store: treatments that the
app posts (v1 `_id` and v3 `identifier` name the same document), CGM entries (seeded from
seed/entries.json so the last reading is at server start, plus whatever is POSTed to
/api/v1/entries) and one profile built at start.

Auth (env, with defaults):
  STUB_NS_SECRET  "carbcam-stub-secret"       v1 header `api-secret: <sha1 hex of it>`
  STUB_NS_TOKEN   "carbcam-0123456789abcdef"  v1 `?token=<it>`; v3 via /api/v2/authorization/request/<it>
  STUB_NS_JWT_TTL 28800                       lifetime in seconds of the HS256 JWT for /api/v3/*
  STUB_NS_UNITS   "mg/dl"                     units in status.json and in the profile
Wrong or missing credentials get 401.
"""
import base64
import hashlib
import hmac
import json
import os
import re
import time
from datetime import datetime, timezone

import state

HERE = os.path.dirname(os.path.abspath(__file__))
SECRET = os.environ.get("STUB_NS_SECRET", "carbcam-stub-secret")
TOKEN = os.environ.get("STUB_NS_TOKEN", "carbcam-0123456789abcdef")
JWT_TTL = int(os.environ.get("STUB_NS_JWT_TTL", "28800"))
UNITS = os.environ.get("STUB_NS_UNITS", "mg/dl")
SECRET_SHA1 = hashlib.sha1(SECRET.encode()).hexdigest()
JWT_KEY = hashlib.sha256(("jwt|" + SECRET).encode()).digest()

treatments = {}  # id -> doc (both _id and identifier set to id)
entries = {}     # id -> doc
entry_ids = {}   # (date, type) -> id, so a reading posted again replaces the old one
profiles = {}    # id -> doc


# ---------------------------------------------------------------- time and ids

def now_ms():
    return int(time.time() * 1000)


def iso_from_ms(ms):
    return datetime.fromtimestamp(ms / 1000, timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.") + "%03dZ" % (ms % 1000)


ISO_RE = re.compile(r"^\d{4}-\d{2}-\d{2}([T ]\d{2}:\d{2}(:\d{2}(\.\d+)?)?)?(Z|[+-]\d{2}:?\d{2})?$")


def ms_from_iso(s):
    """Epoch ms of an ISO timestamp (with or without millis or zone; no zone = UTC), else None."""
    if not isinstance(s, str) or not ISO_RE.match(s.strip()):
        return None
    s = s.strip().replace(" ", "T")
    if s.endswith("Z"):
        s = s[:-1] + "+00:00"
    try:
        d = datetime.fromisoformat(s)
    except ValueError:
        return None
    if d.tzinfo is None:
        d = d.replace(tzinfo=timezone.utc)
    return int(round(d.timestamp() * 1000))


def new_id():
    return os.urandom(12).hex()


# ---------------------------------------------------------------- seed data

def _seed():
    start = now_ms()
    with open(os.path.join(HERE, "seed", "entries.json")) as f:
        for r in json.load(f):
            _store_entry({"date": start + int(r["offset_min"]) * 60_000, "sgv": r["sgv"],
                          "direction": r.get("direction"), "type": "sgv", "device": "stub-cgm"})
    pid = new_id()
    profiles[pid] = {
        "_id": pid, "identifier": pid, "defaultProfile": "Default", "date": start,
        "created_at": iso_from_ms(start), "startDate": iso_from_ms(start - 86_400_000),
        "units": UNITS, "app": "stub",
        "store": {"Default": {
            "units": UNITS, "dia": 5.0, "timezone": "Europe/Berlin", "delay": 20,
            "carbratio": _table([("00:00", 10), ("06:00", 8), ("11:00", 10), ("17:00", 9)]),
            "sens": _table([("00:00", 45), ("06:00", 40), ("22:00", 50)]),
            "basal": _table([("00:00", 0.8), ("04:00", 1.0), ("09:00", 0.9), ("22:00", 0.7)]),
            "target_low": _table([("00:00", 90)]),
            "target_high": _table([("00:00", 130)]),
        }},
    }


def _table(rows):
    return [{"time": t, "value": v, "timeAsSeconds": int(t[:2]) * 3600 + int(t[3:]) * 60} for t, v in rows]


def _store_entry(e):
    """Stores one entry; one with the same date and type replaces the old one. Caller holds the lock."""
    date = e.get("date")
    if isinstance(date, str) and date.strip().isdigit():
        date = int(date)
    if not isinstance(date, (int, float)) or isinstance(date, bool):
        date = ms_from_iso(date) or ms_from_iso(e.get("dateString")) or now_ms()
    e["date"] = date
    e["date"] = int(e["date"])
    e["dateString"] = iso_from_ms(e["date"])
    e.setdefault("type", "sgv")
    entries.pop(entry_ids.pop((e["date"], e["type"]), None), None)
    eid = e.get("_id") or e.get("identifier") or new_id()
    old = entries.pop(eid, None)
    if old is not None:
        entry_ids.pop((old["date"], old["type"]), None)
    e["_id"] = e["identifier"] = eid
    entries[eid] = e
    entry_ids[(e["date"], e["type"])] = eid
    return e


# ---------------------------------------------------------------- queries

def _compare(doc_val, op, q):
    """Mongo-like comparison of a stored value with a query string (or list for in/nin)."""
    if op in ("in", "nin"):
        hit = any(_compare(doc_val, "eq", v) for v in q)
        return hit if op == "in" else not hit
    if doc_val is None:
        return op == "ne"
    if isinstance(doc_val, bool):
        a, b = doc_val, q.strip().lower() == "true"
    elif isinstance(doc_val, (int, float)):
        try:
            a, b = doc_val, float(q)
        except ValueError:
            a, b = doc_val, ms_from_iso(q)
            if b is None:
                return op == "ne"
    else:
        a, b = str(doc_val), q
        da = ms_from_iso(a)
        if da is not None:  # timestamps compare by time, an epoch-ms query value included
            db = int(q) if q.strip().isdigit() else ms_from_iso(q)
            if db is not None:
                a, b = da, db
    return {"eq": a == b, "ne": a != b, "gt": a > b, "gte": a >= b, "lt": a < b, "lte": a <= b}.get(op, False)


def _sort_key(doc, field):
    v = doc.get(field)
    if isinstance(v, str) and ms_from_iso(v) is not None:
        v = ms_from_iso(v)
    if isinstance(v, bool) or v is None:
        return (0, 0, "")
    if isinstance(v, (int, float)):
        return (1, v, "")
    return (1, 0, str(v))


def _search(store, filters, sort_field, desc, limit, skip=0):
    with state.lock:
        docs = [dict(d) for d in store.values()]
    docs = [d for d in docs if all(_compare(d.get(f), op, v) for f, op, v in filters)]
    docs.sort(key=lambda d: _sort_key(d, sort_field), reverse=desc)
    return docs[skip:skip + limit] if limit is not None else docs[skip:]


V1_FIND = re.compile(r"^find\[([^\]]+)\](?:\[\$(\w+)\])?(\[\])?$")


def _v1_filters(query):
    out = []
    for key, vals in query.items():
        m = V1_FIND.match(key)
        if not m:
            continue
        field, op = m.group(1), m.group(2) or "eq"
        out.append((field, op, vals if op in ("in", "nin") else vals[-1]))
    return out


def _int_param(query, name, default):
    v = (query.get(name) or [""])[-1].strip()
    try:
        return int(v) if v else default
    except ValueError:
        return default


V3_RESERVED = {"sort", "sort$desc", "limit", "skip", "fields", "now", "token"}


def _v3_search(store, query):
    filters = []
    for key, vals in query.items():
        if key in V3_RESERVED:
            continue
        field, _, op = key.partition("$")
        op = op or "eq"
        v = vals[-1]
        filters.append((field, op, v.split("|") if op in ("in", "nin") else v))
    if query.get("sort$desc"):
        sort_field, desc = query["sort$desc"][-1], True
    elif query.get("sort"):
        sort_field, desc = query["sort"][-1], False
    else:
        sort_field, desc = "date", True
    docs = _search(store, filters, sort_field, desc, _int_param(query, "limit", 1000),
                   _int_param(query, "skip", 0))
    fields = (query.get("fields") or [""])[-1].strip()
    if fields and fields != "_all":
        keep = [f.strip() for f in fields.split(",") if f.strip()]
        docs = [{k: d[k] for k in keep if k in d} for d in docs]
    return {"status": 200, "result": docs}


# ---------------------------------------------------------------- auth

def _b64(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def _unb64(s):
    return base64.urlsafe_b64decode(s + "=" * (-len(s) % 4))


def make_jwt(sub):
    iat = int(time.time())
    head = _b64(json.dumps({"alg": "HS256", "typ": "JWT"}, separators=(",", ":")).encode())
    body = _b64(json.dumps({"accessToken": TOKEN, "sub": sub, "iat": iat, "exp": iat + JWT_TTL},
                           separators=(",", ":")).encode())
    sig = _b64(hmac.new(JWT_KEY, f"{head}.{body}".encode(), hashlib.sha256).digest())
    return f"{head}.{body}.{sig}", iat, iat + JWT_TTL


def jwt_ok(headers):
    auth = (headers.get("Authorization") or "").strip()
    if not auth.lower().startswith("bearer "):
        return False
    parts = auth[7:].strip().split(".")
    if len(parts) != 3:
        return False
    want = _b64(hmac.new(JWT_KEY, f"{parts[0]}.{parts[1]}".encode(), hashlib.sha256).digest())
    if not hmac.compare_digest(want, parts[2]):
        return False
    try:
        claims = json.loads(_unb64(parts[1]))
    except ValueError:
        return False
    return claims.get("accessToken") == TOKEN and int(claims.get("exp", 0)) > time.time()


def v1_ok(query, headers):
    hashed = (headers.get("api-secret") or "").strip().lower()
    if hashed and hmac.compare_digest(hashed, SECRET_SHA1):
        return True
    token = (query.get("token") or [""])[-1].strip()
    return bool(token) and hmac.compare_digest(token, TOKEN)


def _err(status, message):
    return status, {}, {"status": status, "message": message}


# ---------------------------------------------------------------- treatments

def _normalize_treatment(doc, tid):
    """Gives a treatment both ids, created_at and date (epoch ms), each derived from the other."""
    doc["_id"] = doc["identifier"] = tid
    date = doc.get("date")
    if not isinstance(date, (int, float)) or isinstance(date, bool):
        date = ms_from_iso(doc.get("created_at")) or ms_from_iso(date if isinstance(date, str) else None)
    if date is None:
        date = now_ms()
    doc["date"] = int(date)
    if ms_from_iso(doc.get("created_at")) is None:
        doc["created_at"] = iso_from_ms(doc["date"])
    return doc


def _find_treatment_id(tid):
    """Id under which a treatment is stored, looked up by _id or identifier. Caller holds the lock."""
    if tid in treatments:
        return tid
    for k, d in treatments.items():
        if d.get("_id") == tid or d.get("identifier") == tid:
            return k
    return None


def _parse_body(body):
    try:
        return json.loads(body.decode() or "null")
    except (ValueError, UnicodeDecodeError):
        return None


def _v3_doc_invalid(doc):
    if not isinstance(doc, dict):
        return "Bad or missing request body"
    if not isinstance(doc.get("date"), (int, float)) and ms_from_iso(doc.get("date")) is None:
        return "Bad or missing date field"
    if not isinstance(doc.get("app"), str) or not doc["app"].strip():
        return "Bad or missing app field"
    return None


def _v1(method, path, query, headers, body):
    if not v1_ok(query, headers):
        return _err(401, "Unauthorized")
    parts = [p for p in path.split("/") if p]  # api, v1, collection[, id]
    coll = parts[2][:-5] if parts[2].endswith(".json") else parts[2]
    ident = parts[3] if len(parts) > 3 else None

    if coll == "status" and method == "GET" and ident is None:
        t = now_ms()
        return 200, {}, {"status": "ok", "name": "nightscout", "version": "stub", "serverTime": iso_from_ms(t),
                         "serverTimeEpoch": t, "apiEnabled": True, "careportalEnabled": True,
                         "units": UNITS, "settings": {"units": UNITS}}

    if coll == "entries" and ident is None:
        if method == "GET":
            return 200, {}, _search(entries, _v1_filters(query), "date", True, _int_param(query, "count", 10))
        if method == "POST":
            data = _parse_body(body)
            items = data if isinstance(data, list) else [data]
            if not items or not all(isinstance(i, dict) for i in items):
                return _err(400, "Bad request body")
            with state.lock:
                return 200, {}, [dict(_store_entry(dict(i))) for i in items]

    if coll == "treatments":
        if method == "GET" and ident is None:
            return 200, {}, _search(treatments, _v1_filters(query), "created_at", True,
                                    _int_param(query, "count", 100))
        if method == "POST" and ident is None:
            data = _parse_body(body)
            items = data if isinstance(data, list) else [data]
            if not items or not all(isinstance(i, dict) for i in items):
                return _err(400, "Bad request body")
            out = []
            with state.lock:
                for i in items:
                    doc = _normalize_treatment(dict(i), new_id())
                    treatments[doc["_id"]] = doc
                    out.append(dict(doc))
            return 200, {}, out
        if method == "PUT" and ident is None:
            doc = _parse_body(body)
            if not isinstance(doc, dict):
                return _err(400, "Bad request body")
            with state.lock:
                key = _find_treatment_id(str(doc.get("_id") or "")) or str(doc.get("_id") or "") or new_id()
                doc = _normalize_treatment(dict(doc), key)
                treatments[key] = doc  # replaces the stored document (or creates it)
                return 200, {}, dict(doc)
        if method == "DELETE" and ident is not None:
            with state.lock:
                key = _find_treatment_id(ident)
                if key is not None:
                    del treatments[key]
            return 200, {}, {"n": 1 if key is not None else 0, "ok": 1}

    return _err(404, "Not found")


def _v3(method, path, query, headers, body):
    if not jwt_ok(headers):
        return _err(401, "Missing or bad access token or JWT")
    parts = [p for p in path.split("/") if p]  # api, v3, collection[, id]
    coll = parts[2] if len(parts) > 2 else ""
    ident = parts[3] if len(parts) > 3 else None
    if coll == "status" and method == "GET" and ident is None:
        return 200, {}, {"status": 200, "result": {"version": "stub", "apiVersion": "3.0.0",
                                                   "srvDate": now_ms(), "units": UNITS}}
    store = {"treatments": treatments, "entries": entries, "profile": profiles}.get(coll)
    if store is None:
        return _err(404, "Not found")
    if method == "GET" and ident is None:
        return 200, {}, _v3_search(store, query)
    if coll != "treatments":
        return _err(405, "Method not allowed")

    if method == "POST" and ident is None:
        doc = _parse_body(body)
        bad = _v3_doc_invalid(doc)
        if bad:
            return _err(400, bad)
        with state.lock:
            key = _find_treatment_id(str(doc.get("identifier") or ""))
            status = 200 if key else 201
            doc = _normalize_treatment(dict(doc), key or new_id())
            treatments[doc["_id"]] = doc
        return status, {"Location": f"{path.rstrip('/')}/{doc['_id']}"}, {
            "status": status, "identifier": doc["_id"], "lastModified": now_ms()}
    if method == "PUT" and ident is not None:
        doc = _parse_body(body)
        bad = _v3_doc_invalid(doc)
        if bad:
            return _err(400, bad)
        with state.lock:
            key = _find_treatment_id(ident)
            status = 200 if key else 201
            doc = _normalize_treatment(dict(doc), key or ident)
            treatments[doc["_id"]] = doc
        return status, {}, {"status": status, "identifier": doc["_id"]}
    if method == "DELETE" and ident is not None:
        with state.lock:
            key = _find_treatment_id(ident)
            if key is not None:
                del treatments[key]
        return (200, {}, {"status": 200}) if key else _err(404, "Not found")
    return _err(405, "Method not allowed")


def handle(method, host, path, query, headers, body):
    if path.startswith("/api/v2/authorization/request/") and method == "GET":
        token = path[len("/api/v2/authorization/request/"):].strip("/")
        if not token or not hmac.compare_digest(token, TOKEN):
            return _err(401, "Unauthorized")
        sub = TOKEN.rsplit("-", 1)[0]
        jwt, iat, exp = make_jwt(sub)
        return 200, {}, {"token": jwt, "sub": sub, "permissionGroups": [["*"]], "iat": iat, "exp": exp}
    if path.startswith("/api/v1/") and len([p for p in path.split("/") if p]) >= 3:
        return _v1(method, path, query, headers, body)
    if path.startswith("/api/v3/"):
        return _v3(method, path, query, headers, body)
    return _err(404, "Not found")


with state.lock:
    _seed()
