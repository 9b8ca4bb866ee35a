#!/usr/bin/env python3
"""Stand-in servers for local runs and tests (not the real services).

Starts one HTTPS server on 127.0.0.1 (port 443, or $STUB_PORT) that answers for every host name in
stubs/hosts: the Nightscout names go to nightscout.py, all other names to backend.py, which stands
in for the app's own backend and the public food and map services. On first start it makes a
self-signed certificate for those names and a PKCS12 truststore holding it, in stubs/run/, which
the JVM is given with -Djavax.net.ssl.trustStore. Python standard library only.
"""
import json
import os
import ssl
import subprocess
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, "run")
sys.path.insert(0, HERE)

import ai  # noqa: E402
import backend  # noqa: E402
import nightscout  # noqa: E402

NIGHTSCOUT_HOSTS = {"nightscout.example", "abc.ns.nshost.example"}
FOOD_AND_MAP_HOSTS = {"world.openfoodfacts.org", "nominatim.openstreetmap.org"}
AI_PAGES = ("carbcam-analyze", "carbcam-confirm", "carbcam-preupload", "carbcam-refine",
            "carbcam-bg-curve", "carbcam-byok-verify", "carbcam-accuracy", "carbcam-usda")


def module_for(method, host, path):
    """Nightscout names -> nightscout.py; AI, food and map calls -> ai.py; the rest -> backend.py."""
    if host in NIGHTSCOUT_HOSTS:
        return nightscout
    if host in FOOD_AND_MAP_HOSTS or any(p in path for p in AI_PAGES):
        return ai
    if "carbcam-check" in path and method == "POST":
        return ai
    return backend


def host_names():
    names = []
    with open(os.path.join(HERE, "hosts")) as f:
        for line in f:
            line = line.split("#", 1)[0].split()
            names += [n for n in line[1:] if n != "localhost"]
    return names


def ensure_certificate():
    cert, key, store = (os.path.join(RUN, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    if os.path.exists(store):
        return cert, key
    os.makedirs(RUN, exist_ok=True)
    san = ",".join("DNS:" + n for n in host_names())
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "365",
                    "-subj", "/CN=carbcam-stub", "-addext", "subjectAltName=" + san,
                    "-keyout", key, "-out", cert], check=True, capture_output=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "carbcam-stub", "-file", cert,
                    "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit"],
                   check=True, capture_output=True)
    return cert, key


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def _serve(self):
        url = urlsplit(self.path)
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        query = parse_qs(url.query, keep_blank_values=True)
        module = module_for(self.command, host, url.path)
        try:
            status, headers, payload = module.handle(self.command, host, url.path, query, self.headers, body)
        except Exception as e:  # a broken request must not stop the server
            status, headers, payload = 500, {}, json.dumps({"error": str(e)})
        if isinstance(payload, (dict, list)):
            payload = json.dumps(payload)
        if isinstance(payload, str):
            payload = payload.encode()
        self.send_response(status)
        headers = dict(headers)
        headers.setdefault("Content-Type", "application/json")
        for k, v in headers.items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(payload)

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = do_HEAD = _serve

    def log_message(self, fmt, *args):
        if os.environ.get("STUB_VERBOSE"):
            super().log_message(fmt, *args)


def main():
    cert, key = ensure_certificate()
    port = int(os.environ.get("STUB_PORT", "443"))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"stubs listening on https://127.0.0.1:{port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
