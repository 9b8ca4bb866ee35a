"""Stand-in for the app's own backend, for tests and local runs only (not the real service).

Replaces the backend pages the app calls on its placeholder hosts (analyzer.example,
ns.vendor.example, feedback.example, ns.example, proxy.example, meal-journal.example,
share.example, ns.updates.example, ns.statushost.example, billing.example, ...), except the AI
pages, which ai.py serves. Requests are dispatched on the page name in the path, not on the host.

Everything is kept in memory: feedback tickets and their threads, photos, meal-journal events,
shared meals, referral codes and claims. The subscription status is always the free tier, worked
out from the analyses ai.py records in state.usage; purchase verification never grants anything.
Catalogue values (app version, pack sizes, bonus bundles, AI model list) are read from the app's
own source files, so the answers follow the code.

Config (environment): STUB_FREE_LIMIT (free analyses per month, default: the smallest pack size
of the app's pack catalogue), STUB_PRICE_PER_ANALYSIS_CENTS (default 0: the app has no prices),
STUB_LATEST_VERSION (default: BuildConfig.APP_VERSION_NAME), STUB_MIN_VERSION (force-update
floor, unset by default), STUB_UPDATE_APK (APK file served as the update download),
STUB_STATUS_MESSAGE / STUB_STATUS_LEVEL / STUB_STATUS_URL (status banner; inactive when unset).
The update and status settings may also be given in stubs/run/env.json, which wins while present.
"""
import base64
import binascii
import hashlib
import json
import math
import os
import re
import secrets
import time
from datetime import datetime, timezone

import state

HERE = os.path.dirname(os.path.abspath(__file__))
SOURCE_ROOTS = [os.path.join(HERE, "..", "src", d, "java", "de", "be10", "carbcam") for d in ("main", "staging")]

# ?token= values the app sends, per page (see the repositories' TOKEN constants).
TOKENS = {
    "carbcam-feedback.html": {"FEEDBACK_TOKEN_PLACEHOLDER"},
    "carbcam-feedback-reply.html": {"FEEDBACK_TOKEN_PLACEHOLDER"},
    # JSON thread (FeedbackRepository) and the message photo URL (FeedbackScreen)
    "carbcam-feedback-thread.html": {"FEEDBACK_TOKEN_PLACEHOLDER", "YOUR_FEEDBACK_TOKEN"},
    # ids= (FeedbackRepository) and install= (SubscriptionRepository)
    "carbcam-feedback-status.html": {"FEEDBACK_TOKEN_PLACEHOLDER", "YOUR_FEEDBACK_TOKEN"},
    "carbcam-purchases.html": {"YOUR_FEEDBACK_TOKEN"},
    "carbcam-update-install.html": {"YOUR_FEEDBACK_TOKEN"},
    "carbcam-photos.html": {"YOUR_FEEDBACK_TOKEN"},
    "carbcam-referral-code.html": {"YOUR_FEEDBACK_TOKEN"},
    "carbcam-referral-claim.html": {"YOUR_FEEDBACK_TOKEN"},
    # GET (NightscoutRepository.3) and POST (NightscoutRepository.15)
    "carbcam-meal-journal.html": {"YOUR_PROXY_SECRET", "YOUR_MEAL_JOURNAL_TOKEN"},
}
PHOTOS_URL = "https://ns.example/de/carbcam-photos.html?token=YOUR_FEEDBACK_TOKEN&id="
SHARE_HIDE_AFTER_REPORTS = 3  # a shared meal reported by this many installs leaves the nearby list
STARTED = time.time()

# In-memory stores, all guarded by state.lock.
_feedback = {}        # ticket id -> {install, status, created, updated, messages:[...], fields}
_photos = {}          # filename -> {data, mime, install, eid, created, seq}
_journal = {}         # ns url -> [{ns_id, action, ts_ms, install_id}]
_shares = {}          # share id -> stored shared meal
_referral_code = {}   # install id -> code
_referral_owner = {}  # code -> install id
_referral_claims = {}  # claiming install id -> {code, ts}
_purchases = {}       # install id -> [PurchaseEntry]; nothing ever fills it: nobody pays here
_counters = {"feedback": 0, "message": 0, "photo": 0}


# ───────────── small helpers ─────────────

def _q(query, name):
    """Query value, None when missing or blank ("" counts as absent)."""
    v = (query.get(name) or [""])[0].strip()
    return v or None


def _h(headers, name):
    v = headers.get(name) if headers is not None else None
    return (v or "").strip() or None


def _now_ms():
    return int(time.time() * 1000)


def _iso(ms):
    return datetime.fromtimestamp(ms / 1000, timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.") + f"{ms % 1000:03d}Z"


def _err(status, code, **extra):
    return status, {}, dict(error=code, **extra)


def _json(body):
    try:
        v = json.loads(body.decode("utf-8") if body else "{}")
    except (ValueError, UnicodeDecodeError):
        return None
    return v if isinstance(v, dict) else None


def _first(d, *keys):
    """First present, non-null value among the keys (the app's call sites and its classes use different names)."""
    for k in keys:
        if d.get(k) is not None:
            return d[k]
    return None


def _next(name):
    _counters[name] += 1
    return _counters[name]


def _sniff(data, fallback):
    if data[:3] == b"\xff\xd8\xff":
        return "image/jpeg"
    if data[:8] == b"\x89PNG\r\n\x1a\n":
        return "image/png"
    if data[:4] == b"RIFF" and data[8:12] == b"WEBP":
        return "image/webp"
    return fallback or "application/octet-stream"


def _decode_image(value, mime=None):
    """Base64 text or a data: URL -> (bytes, mime). Raises ValueError on bad input."""
    if not isinstance(value, str) or not value.strip():
        raise ValueError("empty image")
    value = value.strip()
    if value.startswith("data:"):
        head, _, value = value.partition(",")
        mime = head[5:].split(";")[0] or mime
    try:
        data = base64.b64decode(re.sub(r"\s+", "", value), validate=True)
    except (binascii.Error, ValueError):
        raise ValueError("invalid base64")
    if not data:
        raise ValueError("empty image")
    return data, _sniff(data, mime)


def _image(entry):
    return 200, {"Content-Type": entry["mime"], "Cache-Control": "private, max-age=86400"}, entry["data"]


# ───────────── values read from the app's source ─────────────

_source_cache = {}


def _source(relpath):
    if relpath not in _source_cache:
        for root in SOURCE_ROOTS:
            p = os.path.normpath(os.path.join(root, relpath))
            if os.path.exists(p):
                with open(p, encoding="utf-8") as f:
                    _source_cache[relpath] = f.read()
                break
        else:
            raise RuntimeError(f"app source {relpath} not found")
    return _source_cache[relpath]


def _find(pattern, text, what):
    m = re.search(pattern, text, re.S)
    if not m:
        raise RuntimeError(f"{what} not found in the app source")
    return m


def _int_list(text):
    return [int(x) for x in re.findall(r"\d+", text)]


def _app_version():
    return _find(r'APP_VERSION_NAME\s*=\s*"([^"]+)"', _source("BuildConfig.java"), "APP_VERSION_NAME").group(1)


def _catalog():
    """Pack sizes, monthly-limit formula and bonus products from shared/util/SharedPackCatalog.kt."""
    src = _source("shared/util/SharedPackCatalog.kt")
    sizes = _int_list(_find(r"sortedPackSizes\s*:\s*List<Int>\s*=\s*listOf\(([^)]*)\)", src, "sortedPackSizes").group(1))
    bonus = _int_list(_find(r"sortedBonusCredits\s*:\s*List<Int>\s*=\s*listOf\(([^)]*)\)", src, "sortedBonusCredits").group(1))
    f = _find(r"\?:\s*\(size\s*\*\s*(\d+)\s*-\s*(\d+)\)", src, "monthlyLimitForSize formula")
    mul, sub = int(f.group(1)), int(f.group(2))
    bonus_prefix = _find(r'fun bonusProductIdFor\(credits: Int\): String = "([^"$]+)\$credits"', src, "bonusProductIdFor").group(1)
    return {"sizes": sizes, "bonus": bonus, "limit": lambda s: s * mul - sub, "bonus_prefix": bonus_prefix}


def _ai_models():
    """The built-in snapshot of shared/api/SharedAiModelsDefaults.kt as AiModelsConfig JSON."""
    src = _source("shared/api/SharedAiModelsDefaults.kt")
    body = src[_find(r"val snapshot\s*=\s*AiModelsConfig\(", src, "snapshot").end():]
    providers = []
    for m in re.finditer(r"AiProviderEntry\(", body):
        depth, i = 1, m.end()
        while depth and i < len(body):
            depth += {"(": 1, ")": -1}.get(body[i], 0)
            i += 1
        entry = {}
        for k, lst, s, lit in re.findall(r'(\w+)\s*=\s*(?:listOf\(([^)]*)\)|"([^"]*)"|(true|false))', body[m.end():i - 1]):
            if lst or k in ("models", "subscriptionModels"):
                entry[k] = re.findall(r'"([^"]*)"', lst)
            elif lit:
                entry[k] = lit == "true"
            else:
                entry[k] = s
        wire = {"key": entry["key"], "label": entry["label"], "models": entry.get("models", []),
                "byokOnly": entry.get("byokOnly", False), "defaultModel": entry.get("defaultModel"),
                "subscriptionModels": entry.get("subscriptionModels", [])}
        providers.append({k: v for k, v in wire.items() if v is not None})
    if not providers:
        raise RuntimeError("no providers in SharedAiModelsDefaults.snapshot")
    return {
        "version": int(_find(r"version\s*=\s*(\d+)", body, "version").group(1)),
        "updatedAt": _find(r'updatedAt\s*=\s*"([^"]*)"', body, "updatedAt").group(1),
        "providers": providers,
        "defaultProvider": re.findall(r'defaultProvider\s*=\s*"([^"]*)"', body)[-1],
    }


# ───────────── subscription (always the free tier) ─────────────

def _month_bounds(now=None):
    d = datetime.fromtimestamp((now or _now_ms()) / 1000, timezone.utc)
    start = datetime(d.year, d.month, 1, tzinfo=timezone.utc)
    end = datetime(d.year + (d.month == 12), d.month % 12 + 1, 1, tzinfo=timezone.utc)
    return int(start.timestamp() * 1000), int(end.timestamp() * 1000)


def free_limit():
    """Free analyses per month: STUB_FREE_LIMIT, else the smallest pack size of the app's catalogue."""
    env = os.environ.get("STUB_FREE_LIMIT", "").strip()
    return int(env) if env else min(_catalog()["sizes"])


def month_usage(install_id):
    start, end = _month_bounds()
    with state.lock:
        stamps = list(state.usage.get(install_id, ()))
    return sum(1 for t in stamps if start <= t < end), len(stamps)


def _subscription(install_id):
    limit = free_limit()
    used, total = month_usage(install_id)
    start, end = _month_bounds()
    return {
        "plan": "free", "status": "active", "limit": limit, "base_limit": limit,
        "used": used, "remaining": max(0, limit - used), "bonus_credits": 0,
        "current_period_start": _iso(start), "current_period_end": _iso(end),
        "total_scans": total, "ai_models_version": _ai_models()["version"],
    }


def _feedback_status(method, query, headers, body):
    install = _q(query, "install")
    if install is not None:  # SubscriptionRepository.getSubscriptionStatusRaw (X-CarbCam-Format: v2)
        return 200, {}, {"subscription": _subscription(install)}
    ids = _q(query, "ids")
    if ids is None:
        return _err(400, "missing_ids_or_install")
    caller = _h(headers, "X-CarbCam-Install-Id")
    out = []
    with state.lock:
        for part in ids.split(","):
            t = _feedback.get(int(part)) if part.strip().isdigit() else None
            if t and (caller is None or caller == t["install"]):
                out.append(_ticket_status(t))
    return 200, {}, out


def _purchases_page(method, query, headers, body):
    install = _h(headers, "X-CarbCam-Install-Id")
    if install is None:
        return _err(400, "missing_install_id")
    try:
        limit = max(1, min(200, int(_q(query, "limit") or 50)))
        offset = max(0, int(_q(query, "offset") or 0))
    except ValueError:
        return _err(400, "invalid_paging")
    with state.lock:
        rows = list(_purchases.get(install, []))
    rows.sort(key=lambda r: r["ts"], reverse=True)
    return 200, {}, rows[offset:offset + limit]


def _check(method, query, headers, body):
    if method != "GET" or _q(query, "action") != "config":
        return _err(400, "unknown_action")
    cat = _catalog()
    sizes = sorted(cat["sizes"])
    step = 0
    for a, b in zip(sizes, sizes[1:]):
        step = math.gcd(step, b - a)
    price = int(os.environ.get("STUB_PRICE_PER_ANALYSIS_CENTS", "0") or 0)
    return 200, {}, {
        "packs": {"presets": sizes, "step": step or 1, "step_from": sizes[0], "max": sizes[-1]},
        "price_per_analysis": price,
        "bonus_bundles": [{"credits": c, "price_eur_cents": c * price, "product_id": cat["bonus_prefix"] + str(c)}
                          for c in cat["bonus"]],
    }


def _update_install(method, query, headers, body):
    old, new = _q(query, "old_install"), _q(query, "new_install")
    if method != "POST":
        return _err(405, "method_not_allowed")
    if not old or not new or old == new:
        return _err(400, "invalid_install_ids")
    if _h(headers, "X-CarbCam-Install-Id") not in (None, new):
        return _err(403, "install_id_mismatch")
    moved = {}
    with state.lock:
        moved["usage"] = len(state.usage.get(old, ()))
        if old in state.usage:
            state.usage.setdefault(new, []).extend(state.usage.pop(old))
            state.usage[new].sort()
        moved["purchases"] = len(_purchases.get(old, ()))
        if old in _purchases:
            _purchases.setdefault(new, []).extend(_purchases.pop(old))
        for store, key in ((_feedback, "install"), (_photos, "install"), (_shares, "install_id")):
            for item in store.values():
                if item[key] == old:
                    item[key] = new
        if old in _referral_code and new not in _referral_code:
            code = _referral_code.pop(old)
            _referral_code[new], _referral_owner[code] = code, new
        if old in _referral_claims and new not in _referral_claims:
            _referral_claims[new] = _referral_claims.pop(old)
    return 200, {}, {"ok": True, "old_install": old, "new_install": new, "moved": moved}


# ───────────── feedback ─────────────

def _message(sender, text, photo=None, debug_log=None, photo_ids=None):
    return {"id": _next("message"), "sender": sender, "ts": _now_ms(), "text": text or "",
            "photo": photo, "photo_ids": list(photo_ids or []), "debug_log": debug_log}


def _wire_message(m):
    return {"id": m["id"], "sender": m["sender"], "timestamp": _iso(m["ts"]), "text": m["text"],
            "has_photo": bool(m["photo"] or m["photo_ids"]), "has_debug_log": bool(m["debug_log"])}


def _ticket_status(t):
    out = {"id": t["id"], "status": t["status"], "messages": [_wire_message(m) for m in t["messages"]]}
    if t["updated"] != t["created"]:
        out["updated_at"] = _iso(t["updated"])
    return out


def _owned_ticket(tid, install):
    t = _feedback.get(tid)
    if t is None or (install is not None and install != t["install"]):
        return None
    return t


def _feedback_post(method, query, headers, body):
    if method != "POST":
        return _err(405, "method_not_allowed")
    data = _json(body)
    if data is None:
        return _err(400, "invalid_json")
    install = _first(data, "install_id") or _h(headers, "X-CarbCam-Install-Id")
    if not install:
        return _err(400, "missing_install_id")
    note = _first(data, "note", "comment") or ""
    photo = None
    raw_photo = _first(data, "photo_base64", "photo")
    if raw_photo:
        try:
            photo = dict(zip(("data", "mime"), _decode_image(raw_photo, "image/jpeg")))
        except ValueError as e:
            return _err(400, "invalid_photo", detail=str(e))
    debug_log = _first(data, "debug_log") or None
    fields = {k: v for k, v in data.items() if k not in ("photo_base64", "photo", "_token", "token")}
    update_of = _first(data, "update_of")
    now = _now_ms()
    with state.lock:
        t = _owned_ticket(int(update_of), install) if isinstance(update_of, (int, float)) else None
        if t is not None:  # update the ticket in place
            first = t["messages"][0]
            first.update(text=note, photo=photo or first["photo"], debug_log=debug_log,
                         photo_ids=list(data.get("photo_ids") or first["photo_ids"]))
            t.update(status="updated", updated=now, fields=fields)
            return 200, {}, {"id": t["id"], "updated": True}
        tid = _next("feedback")
        _feedback[tid] = {"id": tid, "install": install, "status": "open", "created": now, "updated": now,
                          "fields": fields,
                          "messages": [_message("user", note, photo, debug_log, data.get("photo_ids"))]}
    return 200, {}, {"id": tid}


def _feedback_thread(method, query, headers, body):
    tid = _q(query, "id")
    if tid is None or not tid.isdigit():
        return _err(400, "missing_id")
    photo = _q(query, "photo")
    # The photo URL is loaded without X-CarbCam headers and names the install in the query.
    install = _q(query, "install") if photo is not None else _h(headers, "X-CarbCam-Install-Id")
    with state.lock:
        t = _owned_ticket(int(tid), install)
        if t is None:
            return _err(404, "feedback_not_found")
        if photo is None:
            return 200, {}, {"id": t["id"], "status": t["status"], "created_at": _iso(t["created"]),
                             "updated_at": _iso(t["updated"]),
                             "messages": [_wire_message(m) for m in t["messages"]]}
        m = next((m for m in t["messages"] if str(m["id"]) == photo), None)
        if m is None:
            return _err(404, "message_not_found")
        if m["photo"]:
            return _image(m["photo"])
        stored = next((_photos[f] for f in m["photo_ids"] if f in _photos), None)
        if stored is None:
            return _err(404, "photo_not_found")
        return _image(stored)


def _feedback_reply(method, query, headers, body):
    if method != "POST":
        return _err(405, "method_not_allowed")
    data = _json(body)
    if data is None:
        return _err(400, "invalid_json")
    tid = _first(data, "feedback_id", "feedbackId")
    text = (_first(data, "text") or "").strip()
    if not isinstance(tid, (int, float)):
        return _err(400, "missing_feedback_id")
    if not text:
        return _err(400, "empty_text")
    photo = None
    raw_photo = _first(data, "photo_base64", "photo")
    if raw_photo:
        try:
            photo = dict(zip(("data", "mime"), _decode_image(raw_photo, "image/jpeg")))
        except ValueError as e:
            return _err(400, "invalid_photo", detail=str(e))
    with state.lock:
        t = _owned_ticket(int(tid), _h(headers, "X-CarbCam-Install-Id"))
        if t is None:
            return _err(404, "feedback_not_found")
        m = _message("user", text, photo, _first(data, "debug_log", "debugLog"))
        t["messages"].append(m)
        t["updated"] = m["ts"]
    return 200, {}, {"message_id": m["id"], "timestamp": _iso(m["ts"])}


# ───────────── photos ─────────────

def _photos_page(method, query, headers, body):
    install = _h(headers, "X-CarbCam-Install-Id")
    if method == "POST":
        return _photos_upload(install, _json(body))
    if method != "GET":
        return _err(405, "method_not_allowed")
    pid, eid = _q(query, "id"), _q(query, "eid")
    if _q(query, "action") == "delete":
        if pid is None:
            return _err(400, "missing_id")
        with state.lock:
            p = _photos.get(pid)
            if p is None:
                return 404, {}, {"success": False, "error": "photo_not_found"}
            if install is not None and install != p["install"]:
                return 403, {}, {"success": False, "error": "not_owner"}
            del _photos[pid]
        return 200, {}, {"success": True, "deleted": pid}
    if _q(query, "action") is not None:
        return _err(400, "unknown_action")
    if pid is not None:  # size=small is answered with the stored upload (already at most 900 px)
        with state.lock:
            p = _photos.get(pid)
        return _image(p) if p else _err(404, "photo_not_found")
    if eid is not None:
        eid = eid.lower()
        with state.lock:
            rows = sorted((p["seq"], name) for name, p in _photos.items()
                          if p["eid"] == eid and (install is None or p["install"] == install))
        return 200, {}, {"success": True, "filenames": [n for _, n in rows], "total_count": len(rows)}
    return _err(400, "missing_id_or_eid")


def _store_photo(install, data, mime, eid=None):
    ext = {"image/jpeg": "jpg", "image/png": "png", "image/webp": "webp"}.get(mime, "bin")
    name = f"{secrets.token_hex(10)}.{ext}"
    _photos[name] = {"data": data, "mime": mime, "install": install, "eid": eid, "created": _now_ms(),
                    "seq": _next("photo")}
    return name


def _photos_upload(install, data):
    if data is None:
        return _err(400, "invalid_json")
    if install is None:
        return _err(400, "missing_install_id")
    photos = data.get("photos")
    if not isinstance(photos, list) or not photos:
        return _err(400, "no_photos")
    eid = _first(data, "eid", "entryId", "entry_id")
    eid = eid.strip().lower() or None if isinstance(eid, str) else None
    filenames, errors = [], []
    with state.lock:
        for i, ph in enumerate(photos):
            try:
                if not isinstance(ph, dict):
                    raise ValueError("not an object")
                raw, mime = _decode_image(_first(ph, "data", "base64"), _first(ph, "mimeType", "mime_type", "media_type"))
                filenames.append(_store_photo(install, raw, mime, eid))
            except ValueError as e:
                errors.append({"index": i, "error": str(e)})
        day_start = _now_ms() - _now_ms() % 86_400_000
        mine = [p for p in _photos.values() if p["install"] == install]
        out = {"success": bool(filenames), "filenames": filenames,
               "day_count": sum(1 for p in mine if p["created"] >= day_start), "total_count": len(mine)}
    if errors:
        out["errors"] = errors
    return (200 if filenames else 400), {}, out


# ───────────── meal journal ─────────────

def _meal_journal(method, query, headers, body):
    install = _h(headers, "X-CarbCam-Install-Id")
    if method == "POST":
        data = _json(body)
        if data is None:
            return _err(400, "invalid_json")
        ns_url, ns_id, action, ts = (data.get(k) for k in ("ns_url", "ns_id", "action", "ts_ms"))
        if not all(isinstance(v, str) and v.strip() for v in (ns_url, ns_id, action)) or not isinstance(ts, int):
            return _err(400, "missing_fields")
        ev = {"ns_id": ns_id, "action": action, "ts_ms": ts, "install_id": install}
        with state.lock:
            _journal.setdefault(ns_url.strip().rstrip("/"), []).append(ev)
        return 200, {}, {"ok": True, "event": ev}
    if method != "GET":
        return _err(405, "method_not_allowed")
    ns_url = _q(query, "ns_url")
    if ns_url is None:
        return _err(400, "missing_ns_url")
    try:
        since = int(_q(query, "since") or 0)
        limit = max(1, min(1000, int(_q(query, "limit") or 200)))
    except ValueError:
        return _err(400, "invalid_since_or_limit")
    with state.lock:
        events = sorted((e for e in _journal.get(ns_url.rstrip("/"), []) if e["ts_ms"] > since),
                        key=lambda e: e["ts_ms"])[:limit]
    events = [{k: v for k, v in e.items() if v is not None} for e in events]
    return 200, {}, {"events": events, "last_ts": events[-1]["ts_ms"] if events else since, "count": len(events)}


# ───────────── shared meals (nearby) ─────────────

def _haversine_km(lat1, lng1, lat2, lng2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = (math.sin((p2 - p1) / 2) ** 2
         + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2)
    return 2 * 6371.0088 * math.asin(math.sqrt(min(1.0, a)))


def _num(v):
    return v if isinstance(v, (int, float)) and not isinstance(v, bool) else None


def _wire_share(s, distance=None):
    out = {k: s[k] for k in ("id", "foods", "ai_carbs", "user_carbs", "location_name", "comment",
                             "total_kcal", "total_fat_g", "total_protein_g", "fpe_carbs_g", "meal_id")
           if s.get(k) is not None}
    out.update(location_lat=s["lat"], location_lng=s["lng"], helpful_count=len(s["helpful"]),
               created_at=_iso(s["created"]))
    urls = [PHOTOS_URL + f for f in s["photos"]]
    if urls:
        out.update(photo_url=urls[0], photo_urls=urls)
    if distance is not None:
        out["distance_km"] = round(distance, 2)
    return {k: v for k, v in out.items() if v is not None}


def _share_post(install, data):
    if data is None:
        return _err(400, "invalid_json")
    install = _first(data, "install_id") or install
    meal_id = _first(data, "meal_id")
    if not install or not isinstance(meal_id, str) or not meal_id.strip():
        return 400, {}, {"ok": False, "error": "missing_install_or_meal_id"}
    foods = _first(data, "foods")
    if not isinstance(foods, str):  # the share sheet's payload sends items [{name, carbs}]
        foods = ", ".join(f"{i.get('name', '')} ({i['carbs']:g} g)" if _num(i.get("carbs")) is not None
                          else str(i.get("name", "")) for i in (data.get("items") or []) if isinstance(i, dict))
    ai = _num(_first(data, "ai_carbs", "ai_carbs_g"))
    user = _num(_first(data, "user_carbs", "community_carbs_g"))
    lat, lng = _num(data.get("lat")), _num(data.get("lng"))
    with state.lock:
        if any(s["install_id"] == install and s["meal_id"] == meal_id for s in _shares.values()):
            return 409, {}, {"ok": False, "error": "already_shared"}
        photos = [f for f in (data.get("photo_ids") or ([data["photo_id"]] if data.get("photo_id") else []))
                  if isinstance(f, str) and f in _photos]
        if data.get("photo_thumb"):
            try:
                raw, mime = _decode_image(data["photo_thumb"], "image/jpeg")
            except ValueError as e:
                return 400, {}, {"ok": False, "error": "invalid_photo_thumb: " + str(e)}
            photos.append(_store_photo(install, raw, mime))
        sid = secrets.token_hex(8)
        _shares[sid] = {
            "id": sid, "install_id": install, "meal_id": meal_id, "foods": foods,
            "ai_carbs": round(ai) if ai is not None else 0, "user_carbs": round(user) if user is not None else None,
            "location_name": data.get("location_name"), "lat": lat, "lng": lng,
            "comment": data.get("comment") or "", "total_kcal": round(data["total_kcal"]) if _num(data.get("total_kcal")) is not None else None,
            "total_fat_g": _num(data.get("total_fat_g")), "total_protein_g": _num(data.get("total_protein_g")),
            "fpe_carbs_g": _num(data.get("fpe_carbs_g")), "photos": photos, "created": _now_ms(),
            "helpful": set(), "reports": {},
        }
        return 200, {}, {"ok": True, "shared_meals": [_wire_share(_shares[sid])]}


def _share_page(method, query, headers, body):
    install = _h(headers, "X-CarbCam-Install-Id")
    if method == "POST":
        return _share_post(install, _json(body))
    if method == "DELETE":
        owner = _q(query, "install_id") or install
        key = _q(query, "meal_id")
        if not owner or not key:
            return 400, {}, {"ok": False, "error": "missing_install_or_meal_id"}
        with state.lock:
            gone = [sid for sid, s in _shares.items() if s["install_id"] == owner and key in (s["meal_id"], sid)]
            for sid in gone:
                del _shares[sid]
        if not gone:
            return 404, {}, {"ok": False, "error": "not_found"}
        return 200, {}, {"ok": True, "shared_meals": []}
    if method == "PUT":
        sid = _q(query, "id") or (_json(body) or {}).get("id")
        with state.lock:
            s = _shares.get(str(sid)) if sid is not None else None
            if s is None:
                return 404, {}, {"ok": False, "error": "not_found"}
            if _q(query, "helpful") == "1":
                s["helpful"].add(install or "anonymous")
            elif _q(query, "flag") == "1":
                s["reports"][install or "anonymous"] = str((_json(body) or {}).get("reason") or "")
            else:
                return 400, {}, {"ok": False, "error": "unknown_action"}
            return 200, {}, {"ok": True, "shared_meals": [_wire_share(s)]}
    if method != "GET":
        return 405, {}, {"ok": False, "error": "method_not_allowed"}
    if _q(query, "own") == "1":
        owner = _q(query, "install_id") or install
        if not owner:
            return 400, {}, {"ok": False, "error": "missing_install_id"}
        with state.lock:
            mine = sorted((s for s in _shares.values() if s["install_id"] == owner), key=lambda s: -s["created"])
            return 200, {}, {"ok": True, "shared_meals": [_wire_share(s) for s in mine]}
    try:
        lat, lng = float(_q(query, "lat")), float(_q(query, "lng"))
        radius = float(_q(query, "radius") or 25)
    except (TypeError, ValueError):
        return 400, {}, {"ok": False, "error": "missing_lat_lng"}
    if not (-90 <= lat <= 90 and -180 <= lng <= 180) or radius <= 0:
        return 400, {}, {"ok": False, "error": "invalid_lat_lng_radius"}
    with state.lock:
        found = []
        for s in _shares.values():
            if s["lat"] is None or s["lng"] is None or len(s["reports"]) >= SHARE_HIDE_AFTER_REPORTS:
                continue
            d = _haversine_km(lat, lng, s["lat"], s["lng"])
            if d <= radius:
                found.append((d, -s["created"], s))
        found.sort(key=lambda x: x[:2])
        return 200, {}, {"ok": True, "shared_meals": [_wire_share(s, d) for d, _, s in found]}


# ───────────── referral ─────────────

CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"


def _referral_code_page(method, query, headers, body):
    install = _h(headers, "X-CarbCam-Install-Id")
    if method not in ("GET", "POST"):
        return _err(405, "method_not_allowed")
    if install is None:
        return _err(400, "missing_install_id")
    with state.lock:
        code = _referral_code.get(install)
        if code is None:
            while code is None or code in _referral_owner:
                code = "".join(secrets.choice(CODE_ALPHABET) for _ in range(6))
            _referral_code[install], _referral_owner[code] = code, install
        claims = [c for c, v in _referral_claims.items() if v["code"] == code]
        activated = sum(1 for c in claims if state.usage.get(c))
    # The stand-in credits no bonus analyses (the status stays the plain free tier), so nothing is earned.
    return 200, {}, {"code": code, "total_activated": activated, "earned_credits": 0}


def _referral_claim(method, query, headers, body):
    if method != "POST":
        return _err(405, "method_not_allowed")
    install = _h(headers, "X-CarbCam-Install-Id")
    data = _json(body)
    if install is None or data is None:
        return _err(400, "missing_install_id_or_body")
    code = "".join(ch for ch in str(data.get("code") or "").upper() if ch.isalnum())
    if len(code) != 6:
        return _err(400, "invalid_code")
    with state.lock:
        prior = _referral_claims.get(install)
        if prior is not None:
            return 200, {}, {"status": "already_activated" if state.usage.get(install) else "already_pending",
                             "owner_masked": _mask(_referral_owner.get(prior["code"], ""))}
        owner = _referral_owner.get(code)
        if owner is None:
            return _err(404, "unknown_code")
        if owner == install:
            return _err(409, "own_code")
        _referral_claims[install] = {"code": code, "ts": _now_ms()}
    return 200, {}, {"status": "created", "owner_masked": _mask(owner)}


def _mask(install_id):
    return install_id[:4] + "…" if install_id else None


# ───────────── updates, status banner, AI models, billing ─────────────

_ENV_FILE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "run", "env.json")


def _env(name):
    """A setting of this section: from stubs/run/env.json while that file names it (read on each
    request, so a test can change it), else from the environment."""
    try:
        with open(_ENV_FILE) as f:
            value = json.load(f).get(name)
    except (OSError, ValueError):
        value = None
    return str(value if value is not None else os.environ.get(name, "")).strip()


def _version_code(v):
    parts = re.match(r"(\d+)\.(\d+)\.(\d+)", v)
    return int(parts.group(1)) * 100000 + int(parts.group(2)) * 1000 + int(parts.group(3)) if parts else None


def _apk_file():
    p = _env("STUB_UPDATE_APK")
    return p if p and os.path.isfile(p) else None


def _getupdate(method, query, host, path):
    latest = _env("STUB_LATEST_VERSION") or _app_version()
    cat = _catalog()
    sizes = sorted(cat["sizes"])
    info = {
        "version": latest, "versionCode": _version_code(latest),
        "url": f"https://{host}{path.rsplit('/', 1)[0]}/carbcam-{latest}.apk",
        "pack_tiers": [{"tier": s, "credits": cat["limit"](s), "abo_nr": i + 1} for i, s in enumerate(sizes)],
    }
    apk = _apk_file()
    if apk:
        info.update(size=os.path.getsize(apk), uploaded_at=_iso(int(os.path.getmtime(apk) * 1000)))
    min_v = _env("STUB_MIN_VERSION")
    if min_v:
        info.update(min_version=min_v, min_version_android=min_v)
    return 200, {}, {k: v for k, v in info.items() if v is not None}


def _apk(page):
    apk = _apk_file()
    latest = _env("STUB_LATEST_VERSION") or _app_version()
    if apk is None or page != f"carbcam-{latest}.apk":
        return _err(404, "apk_not_found")
    with open(apk, "rb") as f:
        return 200, {"Content-Type": "application/vnd.android.package-archive"}, f.read()


def _status_json():
    msg = _env("STUB_STATUS_MESSAGE")
    headers = {"Last-Modified": time.strftime("%a, %d %b %Y %H:%M:%S GMT", time.gmtime(STARTED))}
    if not msg:
        return 200, headers, {"active": False}
    level = _env("STUB_STATUS_LEVEL") or "info"
    url = _env("STUB_STATUS_URL") or None
    out = {"active": True, "message": msg, "level": level, "dismissable": True,
           "id": hashlib.sha1(f"{level}|{msg}|{url}".encode()).hexdigest()[:12]}
    if url:
        out["url"] = url
    return 200, headers, out


def _billing_verify(method, body):
    if method != "POST":
        return _err(405, "method_not_allowed")
    data = _json(body) or {}
    product = data.get("product_id")
    answer = {"ok": False, "verified": False, "error": "not_verified"}
    if product:
        answer["product_id"] = product
    if not data.get("base_plan_id"):  # bonus one-time product
        answer.update(credits_added=0, bonus_balance=0, already_credited=False)
    return 200, {}, answer


# ───────────── dispatch ─────────────

PAGES = {
    "carbcam-feedback.html": _feedback_post,
    "carbcam-feedback-status.html": _feedback_status,
    "carbcam-feedback-thread.html": _feedback_thread,
    "carbcam-feedback-reply.html": _feedback_reply,
    "carbcam-purchases.html": _purchases_page,
    "carbcam-check.html": _check,
    "carbcam-update-install.html": _update_install,
    "carbcam-photos.html": _photos_page,
    "carbcam-meal-journal.html": _meal_journal,
    "carbcam-referral-code.html": _referral_code_page,
    "carbcam-referral-claim.html": _referral_claim,
}


def handle(method, host, path, query, headers, body):
    page = path.rstrip("/").rsplit("/", 1)[-1]
    try:
        if path.endswith("/carbcam-config/ai-models.json"):
            return 200, {}, _ai_models()
        if page == "carbcam-status.json":
            return _status_json()
        if page == "getupdate.html":
            return _getupdate(method, query, host, path)
        if page.endswith(".apk"):
            return _apk(page)
        if page == "iap-google-verify.html":
            return _billing_verify(method, body)
        if page == "carbcam-share.html":
            return _share_page(method, query, headers, body)
        handler = PAGES.get(page)
        if handler is None:
            return _err(404, "not_found", path=path)
        allowed = TOKENS.get(page)
        if allowed and _q(query, "token") not in allowed:
            return _err(403, "invalid_token")
        return handler(method, query, headers, body)
    except RuntimeError as e:  # an app source file or value could not be read
        return _err(500, "stub_config", detail=str(e))
