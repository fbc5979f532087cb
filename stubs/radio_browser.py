# Stand-in for the radio-browser web service (not reachable here): serves stations
# by tag from stations.json, a station's stream URL by id, an ICY stream per station
# and its icon. Usage: python3 stubs/radio_browser.py [port]
import colorsys
import json
import os
import struct
import sys
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8642
BASE = f"http://127.0.0.1:{PORT}"
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "stations.json"), encoding="utf-8") as f:
    STATIONS = json.load(f)
BY_ID = {s["stationuuid"]: (i, s) for i, s in enumerate(STATIONS)}
METAINT = 8192
AUDIO = ((b"\xff\xfb\x90\x00" + bytes(413)) * 20)[:METAINT]  # filler "frames"
CHUNK = 1024


def public(s):
    d = {k: v for k, v in s.items() if k != "tracks"}
    d["url"] = d["url_resolved"] = f"{BASE}/stream/{s['stationuuid']}"
    d["favicon"] = f"{BASE}/icon/{s['stationuuid']}.png"
    return d


def png(index, size=48):
    rgb = colorsys.hls_to_rgb(index / len(STATIONS), 0.5, 0.85)
    pixel = bytes(int(c * 255) for c in rgb)
    raw = (b"\x00" + pixel * size) * size

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    ihdr = struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", ihdr)
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def meta_block(title):
    text = f"StreamTitle='{title}';StreamUrl='';".encode("utf-8")
    n = (len(text) + 15) // 16
    return bytes([n]) + text.ljust(n * 16, b"\x00")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def log_message(self, *args):
        pass

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        if length:
            self.rfile.read(length)
        self.do_GET()

    def send(self, code, body, ctype="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        parts = [unquote(p) for p in urlsplit(self.path).path.strip("/").split("/")]
        if len(parts) == 4 and parts[:3] == ["json", "stations", "bytag"]:
            tag = parts[3].strip().lower()
            found = [public(s) for s in STATIONS
                     if tag in [t.strip().lower() for t in s["tags"].split(",")]]
            return self.send(200, found)
        if len(parts) == 3 and parts[:2] == ["json", "url"]:
            if parts[2] not in BY_ID:
                return self.send(404, {"ok": False, "message": "station not found"})
            s = BY_ID[parts[2]][1]
            return self.send(200, {"ok": True, "message": "retrieved station url",
                                   "stationuuid": s["stationuuid"], "name": s["name"],
                                   "url": f"{BASE}/stream/{s['stationuuid']}"})
        if len(parts) == 2 and parts[0] == "icon" and parts[1].endswith(".png"):
            if parts[1][:-4] in BY_ID:
                return self.send(200, png(BY_ID[parts[1][:-4]][0]), "image/png")
        if len(parts) == 2 and parts[0] == "stream" and parts[1] in BY_ID:
            return self.stream(BY_ID[parts[1]][1])
        self.send(404, {"ok": False, "message": "not found"})

    def stream(self, s):
        with_meta = self.headers.get("Icy-MetaData", "").strip() == "1"
        self.send_response(200)
        self.send_header("Content-Type", "audio/mpeg")
        self.send_header("icy-name", s["name"])
        self.send_header("icy-br", str(s["bitrate"]))
        self.send_header("icy-genre", s["tags"])
        if with_meta:
            self.send_header("icy-metaint", str(METAINT))
        self.end_headers()
        rate = s["bitrate"] * 1000 / 8
        start, sent, last_title = time.monotonic(), 0, None
        try:
            while True:
                pos = sent % METAINT
                self.wfile.write(AUDIO[pos:pos + CHUNK])
                sent += CHUNK
                if with_meta and sent % METAINT == 0:
                    tracks = s["tracks"]
                    title = tracks[int((time.monotonic() - start) // 10) % len(tracks)]
                    self.wfile.write(meta_block(title) if title != last_title else b"\x00")
                    last_title = title
                self.wfile.flush()
                delay = start + sent / rate - time.monotonic()
                if delay > 0:
                    time.sleep(delay)
        except (BrokenPipeError, ConnectionResetError):
            pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    server.daemon_threads = True
    print(f"radio-browser stand-in on {BASE}/", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
