#!/usr/bin/env python3
# Stand-in for the remote log receiver that BelterioLogAppender posts to (an outside server).
# Usage: receiver.py PORT FILE. Accepts every POST (<base>/logs/<level>) and appends "<path> <body>" to FILE.
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Receiver(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8", "replace")
        with open(sys.argv[2], "a", encoding="utf-8") as f:
            f.write(f"{self.path} {body}\n")
        self.send_response(200)
        self.end_headers()


HTTPServer(("127.0.0.1", int(sys.argv[1])), Receiver).serve_forever()
