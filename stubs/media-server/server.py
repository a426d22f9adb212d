#!/usr/bin/env python3
"""Stand-in for the podcast host and the Shoutcast radio that the app's sample playlist names.

It serves the files of its folder (the remote song, the feed and its episodes), an endless live
stream at /live, and the Shoutcast v1 status page /7.html, computed from its own state:
current listeners (the /live connections open now), stream status, peak, max and unique
listeners, bitrate and song title.

    python3 stubs/media-server/server.py [--port 8765] [--dir FOLDER] [--title TEXT]
                                         [--seven-status CODE]

--seven-status makes /7.html answer with that HTTP status instead.
"""
import argparse
import functools
import http.server
import math
import os
import threading
import time

RATE = 8000  # 8-bit mono samples a second: 64 kbps


class Radio:
    def __init__(self, title, max_listeners=32):
        self.lock = threading.Lock()
        self.title = title
        self.max_listeners = max_listeners
        self.listeners = 0
        self.peak = 0
        self.unique = set()

    def tune_in(self, address):
        with self.lock:
            self.listeners += 1
            self.peak = max(self.peak, self.listeners)
            self.unique.add(address)

    def tune_out(self):
        with self.lock:
            self.listeners -= 1

    def seven_html(self):
        with self.lock:
            fields = [self.listeners, 1, self.peak, self.max_listeners, len(self.unique), RATE * 8 // 1000, self.title]
        return "<html><body>%s</body></html>" % ",".join(str(field) for field in fields)


class Handler(http.server.SimpleHTTPRequestHandler):
    radio = None
    seven_status = 200

    def log_message(self, format, *args):
        pass

    def do_GET(self):
        path = self.path.split("?")[0]
        if path == "/7.html":
            self.send_seven()
        elif path == "/live":
            self.send_live()
        else:
            super().do_GET()

    def send_seven(self):
        ok = self.seven_status == 200
        body = (self.radio.seven_html() if ok else "<html><body>Stream unavailable</body></html>").encode()
        self.send_response(self.seven_status)
        self.send_header("Content-Type", "text/html")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def send_live(self):
        self.send_response(200)
        self.send_header("Content-Type", "audio/wav")
        self.end_headers()
        self.radio.tune_in(self.client_address[0])
        try:
            # A WAV header with the largest length, then a tone in tenths of a second.
            header = b"RIFF\xff\xff\xff\xffWAVEfmt " + (16).to_bytes(4, "little") + (1).to_bytes(2, "little") \
                + (1).to_bytes(2, "little") + RATE.to_bytes(4, "little") + RATE.to_bytes(4, "little") \
                + (1).to_bytes(2, "little") + (8).to_bytes(2, "little") + b"data\xff\xff\xff\xff"
            self.wfile.write(header)
            tenth = bytes(int(128 + 50 * math.sin(2 * math.pi * 440 * i / RATE)) for i in range(RATE // 10))
            while True:
                self.wfile.write(tenth)
                self.wfile.flush()
                time.sleep(0.1)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            self.radio.tune_out()


def main():
    parser = argparse.ArgumentParser(description="Media server stand-in")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--dir", default=os.path.dirname(os.path.abspath(__file__)))
    parser.add_argument("--title", default="Stub FM - Test Tone")
    parser.add_argument("--seven-status", type=int, default=200)
    args = parser.parse_args()
    Handler.radio = Radio(args.title)
    Handler.seven_status = args.seven_status
    handler = functools.partial(Handler, directory=args.dir)
    server = http.server.ThreadingHTTPServer(("127.0.0.1", args.port), handler)
    server.daemon_threads = True
    print("Serving %s on port %d" % (args.dir, args.port), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
