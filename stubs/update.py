#!/usr/bin/env python3
"""Stand-in for the acquirer's parameter download server.

This is a small working replacement of the parameter download server of the
acquirer, written from this project's own HostConnector
(internal/hostupdate/HostConnector.kt) and nothing else: it speaks the
ECOTCG/SRVTCG text protocol exactly as the library does. Python 3 standard
library only. It listens on loopback only (a non-loopback --host is refused).

Protocol, as HostConnector speaks it (every message is ISO-8859-1 text and is
sent in one write; the server answers only after the client's message):

    client  ECOTCG#<serialNumber>#<softwareVersion>#<manufacturerCode>|<modelCode>#FINANPUP#E#0##<force>#
            (FINANEMV instead of FINANPUP outside PUP mode; force is "1" when
            the terminal is unconfigured or an update is forced, else "0")
    server  SRVTCG#LOCK#                     serial given with --lock
            SRVTCG#DATE#ddMMyyHHmmss#        force "0": nothing to download
            SRVTCG#FILE#<count>#             force "1": <count> files follow
    per file:
    client  ECOTCG#OK#
    server  SRVTCG#<name>#<size>#<MD5 HEX>#  (uppercase MD5 of the bytes served)
    client  ECOTCG#OK#
    server  <size> bytes of file content (the client reads until it has them)
    after the last file, or right after DATE:
    client  ECOTCG#FIN#
    server  SRVTCG#FIN#

After LOCK, or after a file whose MD5 does not match, the client just closes
the connection without FIN; the server handles that.

The package is stubs/data/CONFIG.INI and stubs/data/EMVPARAM.ECO (or --data
DIR). CONFIG.INI is a template: {DELCO_HOST} and {DELCO_PORT} are replaced by
--delco-ip and --delco-port, {UPDATE_HOST} and {UPDATE_PORT} by this server's
own address, before serving, and the MD5 is computed over the bytes actually
served. With --zip the two files are served as one file
PARAMS.ZIP instead.

Usage:
    python3 stubs/update.py [--port 0] [--host 127.0.0.1] [--data DIR]
        [--delco-ip 127.0.0.1] [--delco-port PORT] [--lock SERIAL ...]
        [--corrupt NAME] [--zip] [--timeout SECONDS]

Prints "LISTENING <port>" on stdout once listening; one log line per request
goes to stderr. Stop it with SIGINT or SIGTERM.
"""

import argparse
import datetime
import hashlib
import io
import ipaddress
import os
import signal
import socket
import socketserver
import sys
import threading
import zipfile

CHARSET = "iso-8859-1"
PACKAGE_FILES = ("CONFIG.INI", "EMVPARAM.ECO")
ZIP_NAME = "PARAMS.ZIP"

MSG_OK = "ECOTCG#OK#"
MSG_FIN = "ECOTCG#FIN#"
SRV_FIN = "SRVTCG#FIN#"
SRV_LOCK = "SRVTCG#LOCK#"

_log_lock = threading.Lock()


def log(text):
    stamp = datetime.datetime.now().strftime("%H:%M:%S.%f")[:-3]
    with _log_lock:
        sys.stderr.write("update %s %s\n" % (stamp, text))
        sys.stderr.flush()


def show(data, limit=160):
    """Printable form of a message for the log."""
    text = data.decode(CHARSET) if isinstance(data, bytes) else data
    text = text.replace("\r", "\\r").replace("\n", "\\n")
    return text if len(text) <= limit else text[:limit] + "..."


class ServedFile:
    def __init__(self, name, data, corrupt=False):
        self.name = name
        self.data = data
        self.md5 = hashlib.md5(data).hexdigest().upper()
        # A wrong hash for tests: the MD5 of slightly different bytes.
        self.announced_md5 = (hashlib.md5(data + b"\x00").hexdigest().upper()
                              if corrupt else self.md5)

    def header(self):
        return "SRVTCG#%s#%d#%s#" % (self.name, len(self.data), self.announced_md5)


def build_package(args, port):
    data_dir = args.data
    contents = {}
    for name in PACKAGE_FILES:
        path = os.path.join(data_dir, name)
        with open(path, "rb") as fh:
            contents[name] = fh.read()

    # CONFIG.INI is a template: name the host stand-in's loopback address.
    text = contents["CONFIG.INI"].decode(CHARSET)
    text = text.replace("{DELCO_HOST}", args.delco_ip)
    text = text.replace("{DELCO_PORT}", str(args.delco_port))
    # ... and this server's own address for the next download.
    text = text.replace("{UPDATE_HOST}", args.host).replace("{UPDATE_PORT}", str(port))
    contents["CONFIG.INI"] = text.encode(CHARSET)

    corrupt = set(args.corrupt or [])
    if args.zip:
        buf = io.BytesIO()
        with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as zf:
            for name in PACKAGE_FILES:
                info = zipfile.ZipInfo(name, date_time=(2024, 1, 1, 0, 0, 0))
                info.compress_type = zipfile.ZIP_DEFLATED
                zf.writestr(info, contents[name])
        files = [ServedFile(ZIP_NAME, buf.getvalue(), ZIP_NAME in corrupt)]
        known = {ZIP_NAME}
    else:
        files = [ServedFile(n, contents[n], n in corrupt) for n in PACKAGE_FILES]
        known = set(PACKAGE_FILES)
    unknown = corrupt - known
    if unknown:
        raise SystemExit("update.py: --corrupt names no served file: %s (served: %s)"
                         % (", ".join(sorted(unknown)), ", ".join(sorted(known))))
    return files


class ClientGone(Exception):
    pass


class Handler(socketserver.BaseRequestHandler):
    def setup(self):
        self.peer = "%s:%d" % self.client_address[:2]
        self.request.settimeout(self.server.options.timeout)
        self.request.setsockopt(socket.IPPROTO_TCP, socket.TCP_NODELAY, 1)

    def receive(self):
        """One client message. The client sends each message in one write and
        every message ends with '#'; keep reading only if a read stopped short."""
        buf = b""
        while True:
            try:
                chunk = self.request.recv(4096)
            except socket.timeout:
                raise ClientGone("timed out after %ss waiting for the client"
                                 % self.server.options.timeout)
            except OSError as ex:
                raise ClientGone("read failed: %s" % ex)
            if not chunk:
                if buf:
                    return buf.decode(CHARSET)
                raise ClientGone("client closed the connection")
            buf += chunk
            if buf.endswith(b"#"):
                return buf.decode(CHARSET)

    def send(self, data):
        if isinstance(data, str):
            data = data.encode(CHARSET)
        try:
            self.request.sendall(data)
        except OSError as ex:
            raise ClientGone("write failed: %s" % ex)

    def answer(self, request, reply):
        self.send(reply)
        log("%s %s -> %s" % (self.peer, show(request), show(reply)))

    def handle(self):
        log("%s connected" % self.peer)
        try:
            self.dialog()
        except ClientGone as ex:
            log("%s %s" % (self.peer, ex))
        except Exception as ex:  # keep serving other clients
            log("%s error: %r" % (self.peer, ex))

    def finish_or_close(self, request):
        """Answer FIN when the client asks for it; anything else ends the dialog."""
        if request == MSG_FIN:
            self.answer(request, SRV_FIN)
            return True
        log("%s %s -> (unexpected, closing)" % (self.peer, show(request)))
        return False

    def dialog(self):
        opts = self.server.options
        hello = self.receive()
        fields = hello.split("#")
        if fields[0] != "ECOTCG" or len(fields) < 9:
            if hello == MSG_FIN:
                self.finish_or_close(hello)
                return
            log("%s %s -> (not a handshake, closing)" % (self.peer, show(hello)))
            return

        # ECOTCG#<serialNumber>#<softwareVersion>#<manufacturerCode>|<modelCode>#<reason>#E#0##<force>#
        serial = fields[3].split("|", 1)[1] if "|" in fields[3] else fields[3]
        force = fields[8]
        locked = opts.lock_set & {serial, fields[1], fields[2], fields[3]}

        if locked:
            self.answer(hello, SRV_LOCK)
            # The client closes without FIN after LOCK; answer FIN if it asks anyway.
            self.finish_or_close(self.receive())
            return

        if force != "1":
            now = datetime.datetime.now().strftime("%d%m%y%H%M%S")
            self.answer(hello, "SRVTCG#DATE#%s#" % now)
            self.finish_or_close(self.receive())
            return

        files = self.server.files
        self.answer(hello, "SRVTCG#FILE#%d#" % len(files))
        for f in files:
            request = self.receive()
            if request != MSG_OK:
                self.finish_or_close(request)
                return
            self.answer(request, f.header())
            request = self.receive()
            if request != MSG_OK:
                self.finish_or_close(request)
                return
            self.send(f.data)
            log("%s %s -> <%s: %d bytes, md5 %s%s>" % (
                self.peer, show(request), f.name, len(f.data), f.md5,
                "" if f.announced_md5 == f.md5 else ", announced " + f.announced_md5))
        # After the last file the client sends FIN (or closes on a bad MD5).
        self.finish_or_close(self.receive())


class Server(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


def is_loopback(host):
    if host == "localhost":
        return True
    try:
        return ipaddress.ip_address(host).is_loopback
    except ValueError:
        return False


def main(argv=None):
    here = os.path.dirname(os.path.abspath(__file__))
    p = argparse.ArgumentParser(
        description="Loopback stand-in for the acquirer's parameter download "
                    "server (ECOTCG/SRVTCG protocol of HostConnector).")
    p.add_argument("--port", type=int, default=0,
                   help="TCP port to listen on (default 0 = pick a free port)")
    p.add_argument("--host", default="127.0.0.1",
                   help="loopback address to bind (default 127.0.0.1)")
    p.add_argument("--data", default=os.path.join(here, "data"),
                   help="directory with CONFIG.INI and EMVPARAM.ECO "
                        "(default: data/ next to this script)")
    p.add_argument("--lock", action="append", default=[], metavar="SERIAL",
                   help="serial answered with SRVTCG#LOCK# (repeatable)")
    p.add_argument("--corrupt", action="append", default=[], metavar="NAME",
                   help="announce a wrong MD5 for this file, e.g. CONFIG.INI "
                        "(or PARAMS.ZIP with --zip); repeatable")
    p.add_argument("--delco-ip", default="127.0.0.1",
                   help="value for {DELCO_HOST} in CONFIG.INI (default 127.0.0.1)")
    p.add_argument("--delco-port", type=int, default=0,
                   help="value for {DELCO_PORT} in CONFIG.INI (default 0)")
    p.add_argument("--zip", action="store_true",
                   help="serve one file PARAMS.ZIP (CONFIG.INI + EMVPARAM.ECO)")
    p.add_argument("--timeout", type=float, default=60.0,
                   help="seconds to wait for a client message before closing (default 60)")
    args = p.parse_args(argv)

    if not is_loopback(args.host):
        p.error("--host must be a loopback address, not %r" % args.host)

    family = socket.AF_INET6 if ":" in args.host else socket.AF_INET
    Server.address_family = family
    server = Server((args.host, args.port), Handler)
    server.options = args
    args.lock_set = set(args.lock)
    files = build_package(args, server.server_address[1])
    server.files = files

    def stop(signum, frame):
        raise KeyboardInterrupt

    signal.signal(signal.SIGTERM, stop)

    port = server.server_address[1]
    for f in files:
        log("serving %s: %d bytes, md5 %s%s" % (
            f.name, len(f.data), f.md5,
            "" if f.announced_md5 == f.md5 else " (announced as " + f.announced_md5 + ")"))
    if args.lock:
        log("locked serials: %s" % ", ".join(args.lock))
    log("listening on %s:%d" % (args.host, port))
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
