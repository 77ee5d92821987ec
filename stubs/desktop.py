#!/usr/bin/env python3
"""Stand-in for the desktop program, as CncDiscoveryPlugin expects it: answers the discovery query on
UDP 4211 with its own HTTP port, and serves GET /api/health on ADDRESS:PORT. Prints "ready" once it listens."""
import argparse
import socket
import socketserver
import threading
from http.server import BaseHTTPRequestHandler

parser = argparse.ArgumentParser()
parser.add_argument("address")
parser.add_argument("port", type=int)
parser.add_argument("--no-broadcast", action="store_true", help="drop the discovery query, as behind a firewall")
parser.add_argument("--no-pairing", action="store_true", help="report remote pairing as off")
args = parser.parse_args()


class Health(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path != "/api/health":
            self.send_error(404)
            return
        pairing = "false" if args.no_pairing else "true"
        body = ('{"ok":true,"service":"cnc-studio-desktop","remote_pairing":%s}\n' % pairing).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def answer_queries(queries, answers):
    while True:
        query, sender = queries.recvfrom(128)
        if query.strip() == b"CNC_STUDIO_DISCOVER_V1":
            answers.sendto(b"CNC_STUDIO_HERE_V1 %d" % args.port, sender)


socketserver.ThreadingTCPServer.allow_reuse_address = True
server = socketserver.ThreadingTCPServer((args.address, args.port), Health)
if not args.no_broadcast:
    queries = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    queries.bind(("", 4211))
    answers = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    answers.bind((args.address, 0))
    threading.Thread(target=answer_queries, args=(queries, answers), daemon=True).start()
print("ready", flush=True)
server.serve_forever()
