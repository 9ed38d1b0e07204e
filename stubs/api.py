#!/usr/bin/env python3
"""Stand-in for the payment gateway's web API.

This is a small working replacement of the web API that the library calls at
API_URL, written from this project's own callers (internal/api/ApiClient.kt,
internal/token/*, internal/transactions/*) and nothing else.
Python 3 standard library only. HTTP with JSON bodies, on loopback only (a
non-loopback --host is refused).

    POST <prefix>token/devices/authorize
        body {deviceSerialNumber, commerceNumber, softwareName, softwareVersion,
              deviceManufacturer, deviceModel, deviceSoftware, deviceVersion,
              timestamp, signature}
        The request is well-formed when all nine fields are strings, the serial
        number is not empty, the timestamp is a number, and signature is the hex
        HMAC-SHA256 of the nine fields concatenated in that order, keyed by the
        serial number's UTF-8 bytes (as TokenDeviceAuthorizeRequest.send signs).
        200 {"message": "OK", "data": {"token": JWT}}; otherwise 400 with
        "data": null. The JWT is HS256, signed with --secret, its three parts
        Base64url without padding, payload {iss, sub (the serial), iat, exp}
        in epoch seconds, exp = iat + --ttl.

    GET <prefix>transactions/list?max_date=yyyyMMddHHmmss&serial_number=S
        Header "Authorization: Bearer JWT". A missing, badly signed or expired
        token gets 401 with "data": null. Otherwise the journal (--journal, JSON
        lines as the host stand-in writes them, keys as TransactionResult
        serializes) is read afresh and its operations with datetime <= max_date
        and serialNumber == serial_number (each filter only when given) are
        answered with isGeneratedByAPI true:
        200 {"message": "OK", "data": {"maxDate": newest datetime returned or
        null, "transactions": [...]}}.

Usage:
    python3 stubs/api.py [--port 0] [--host 127.0.0.1] [--journal PATH]
        [--ttl 300] [--secret KEY]

Prints "LISTENING <port>" on stdout once listening; one log line per request
goes to stderr. Stop it with SIGINT or SIGTERM.
"""

import argparse
import base64
import datetime
import hashlib
import hmac
import ipaddress
import json
import signal
import socket
import sys
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FIELDS = ("deviceSerialNumber", "commerceNumber", "softwareName", "softwareVersion",
          "deviceManufacturer", "deviceModel", "deviceSoftware", "deviceVersion", "timestamp")


def log(text):
    sys.stderr.write("api.py: %s\n" % text)
    sys.stderr.flush()


def b64url(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode("ascii")


def unb64url(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4))


def hs256(secret, signing_input):
    return hmac.new(secret.encode("utf-8"), signing_input.encode("ascii"), hashlib.sha256).digest()


def make_token(secret, ttl, subject):
    now = int(time.time())
    header = b64url(json.dumps({"alg": "HS256", "typ": "JWT"}, separators=(",", ":")).encode())
    payload = b64url(json.dumps({"iss": "api.py", "sub": subject, "iat": now, "exp": now + ttl},
                                separators=(",", ":")).encode())
    return "%s.%s.%s" % (header, payload, b64url(hs256(secret, header + "." + payload)))


def token_valid(secret, authorization):
    """True for "Bearer <JWT>" with our HS256 signature and exp not yet passed."""
    if not authorization or not authorization.startswith("Bearer "):
        return False
    parts = authorization[len("Bearer "):].strip().split(".")
    if len(parts) != 3:
        return False
    try:
        header = json.loads(unb64url(parts[0]))
        payload = json.loads(unb64url(parts[1]))
        signature = unb64url(parts[2])
    except ValueError:
        return False
    if header.get("alg") != "HS256":
        return False
    if not hmac.compare_digest(signature, hs256(secret, parts[0] + "." + parts[1])):
        return False
    return isinstance(payload.get("exp"), int) and payload["exp"] >= int(time.time())


def well_formed(body):
    if not isinstance(body, dict) or not all(isinstance(body.get(f), str) for f in FIELDS):
        return False
    if not body["deviceSerialNumber"] or not body["timestamp"].isdigit():
        return False
    expected = hmac.new(body["deviceSerialNumber"].encode("utf-8"),
                        "".join(body[f] for f in FIELDS).encode("utf-8"), hashlib.sha256).hexdigest()
    return isinstance(body.get("signature"), str) and hmac.compare_digest(body["signature"].lower(), expected)


def read_journal(path):
    if not path:
        return []
    try:
        with open(path, encoding="utf-8") as f:
            return [json.loads(line) for line in f if line.strip()]
    except FileNotFoundError:
        return []


def list_transactions(path, max_date, serial_number):
    chosen = []
    for entry in read_journal(path):
        when = datetime.datetime.fromisoformat(entry["datetime"])
        if max_date is not None and when > max_date:
            continue
        if serial_number is not None and entry.get("serialNumber") != serial_number:
            continue
        entry["isGeneratedByAPI"] = True
        chosen.append((when, entry))
    newest = max(chosen, key=lambda c: c[0])[1]["datetime"] if chosen else None
    return {"maxDate": newest, "transactions": [entry for _, entry in chosen]}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        log("%s %s" % (self.address_string(), fmt % args))

    def answer(self, status, message, data=None):
        body = json.dumps({"message": message, "data": data}).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        path = urllib.parse.urlsplit(self.path).path
        if not path.endswith("/token/devices/authorize"):
            return self.answer(404, "Not found")
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", "0"))) or b"null")
        except ValueError:
            body = None
        if not well_formed(body):
            return self.answer(400, "Malformed or badly signed request")
        opts = self.server.options
        log("device %s registered" % body["deviceSerialNumber"])
        return self.answer(200, "OK", {"token": make_token(opts.secret, opts.ttl, body["deviceSerialNumber"])})

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        if not url.path.endswith("/transactions/list"):
            return self.answer(404, "Not found")
        opts = self.server.options
        if not token_valid(opts.secret, self.headers.get("Authorization")):
            return self.answer(401, "Unauthorized")
        query = urllib.parse.parse_qs(url.query)
        try:
            max_date = query.get("max_date", [None])[0]
            max_date = datetime.datetime.strptime(max_date, "%Y%m%d%H%M%S") if max_date else None
        except ValueError:
            return self.answer(400, "Bad max_date")
        serial_number = query.get("serial_number", [None])[0]
        return self.answer(200, "OK", list_transactions(opts.journal, max_date, serial_number))


def is_loopback(host):
    try:
        return ipaddress.ip_address(host).is_loopback
    except ValueError:
        return host == "localhost"


def main(argv=None):
    p = argparse.ArgumentParser(description="Loopback stand-in for the gateway's web API "
                                            "(device token and transaction list of ApiClient).")
    p.add_argument("--port", type=int, default=0, help="TCP port (default 0 = pick a free port)")
    p.add_argument("--host", default="127.0.0.1", help="loopback address to bind (default 127.0.0.1)")
    p.add_argument("--journal", default=None, help="journal of the host stand-in (JSON lines)")
    p.add_argument("--ttl", type=int, default=300, help="token lifetime in seconds (default 300)")
    p.add_argument("--secret", default="api-stand-in-secret", help="HS256 key of the tokens")
    args = p.parse_args(argv)
    if not is_loopback(args.host):
        p.error("--host must be a loopback address, not %r" % args.host)

    ThreadingHTTPServer.address_family = socket.AF_INET6 if ":" in args.host else socket.AF_INET
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    server.options = args

    def stop(signum, frame):
        raise KeyboardInterrupt

    signal.signal(signal.SIGTERM, stop)
    port = server.server_address[1]
    log("listening on %s:%d, journal %s, token ttl %d s" % (args.host, port, args.journal, args.ttl))
    sys.stdout.write("LISTENING %d\n" % port)
    sys.stdout.flush()
    try:
        server.serve_forever(poll_interval=0.2)
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
        log("stopped")
    return 0


if __name__ == "__main__":
    sys.exit(main())
