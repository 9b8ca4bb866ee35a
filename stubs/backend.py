def handle(method, host, path, query, headers, body):
    return 200, {}, {"status": "ok", "name": "stub", "version": "0"}
