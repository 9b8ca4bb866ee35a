"""In-memory state shared by the stand-in servers (ai.py records usage, backend.py reports it)."""
import threading

lock = threading.RLock()

# install id -> list of epoch-ms timestamps of counted AI analyses
usage = {}
