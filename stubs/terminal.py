#!/usr/bin/env python3
"""Stand-in for the payment terminal (pinpad).

A plain stand-in, not a terminal: it lets the library's engine run against
something that speaks its frame protocol. It is written from this project's own
Kotlin files (transaction/FrameBuilder.kt, messages/*.kt for what the library
sends and what it reads) and nothing else. Python 3 standard
library only; it listens on loopback only and, with --pty, also on a
pseudo-terminal for DeviceSerial.

Frames, both ways: DLE STX, then (first frame of a message) the 4-character code
and a zero-padded length (4 digits; 6 for a 3000 message under protocol 184)
worth digits + 4 + payload length, then the payload with every DLE doubled,
then DLE ETX (last frame) or DLE ETB (more frames follow), then the CRC-16
(polynomial 0x1021, start 0) of everything after DLE STX up to the end marker,
high byte first.

Conversation (library -> terminal : terminal answer):
  0030 version        : 0080 "0001"
  2001 status query   : 2010 serial, codes (country and currency; 000 while
                        --unconfigured and no parameter block came), confirmation
                        key, protocol, and fields 01 vendor, 02 model,
                        03 software, 04 version
  3000 protocol       : 3010 "00"
  2000 date and time  : 2011 "00"
  4001 / 4002 params  : 4011 "00" / 4012 "00"
  2002 reference      : (nothing, kept for the next operation)
  1000 start          : amount 0 -> card read: 1013 display, then 0102 card data
                        amount > 0 -> 1013 display with the amount, then 0100
                        card data (TLV with the amount, type and date);
                        --cancel answers 1010 "0002" instead
  1002 host answer    : 0101 final decision: accepted when the host's header
                        is "00" (unless --refuse), with the authorization code
                        it sent and, with --signature, a signature image;
                        header 0195 / 0196 (card again: inserted / tapped with
                        PIN) is answered with new 0100 card data instead
  0050 end            : (nothing)
With --silent the terminal accepts the connection and never answers.
"""
import argparse
import os
import socket
import sys
import threading
import time
import tty

DLE, STX, ETX, ETB = 0x10, 0x02, 0x03, 0x17


def _table():
    table = []
    for i in range(256):
        crc = i << 8
        for _ in range(8):
            crc = ((crc << 1) ^ 0x1021) if crc & 0x8000 else crc << 1
        table.append(crc & 0xFFFF)
    return table


TABLE = _table()


def crc16(data):
    crc = 0
    for b in data:
        crc = ((crc << 8) ^ TABLE[((crc >> 8) ^ b) & 0xFF]) & 0xFFFF
    return crc


def escape(data):
    return data.replace(bytes([DLE]), bytes([DLE, DLE]))


def encode(code, payload, max_length=1024):
    """Frames a message as the library's PosMessage.toFrames and FrameBuilder do."""
    escaped = escape(payload)
    chunks, i = [], 0
    while i < len(escaped) or not chunks:
        room = max_length - 14 if not chunks else max_length - 6
        chunk = escaped[i:i + room]
        if chunk.endswith(bytes([DLE])) and not chunk.endswith(bytes([DLE, DLE])):
            chunk = chunk[:-1]
        chunks.append(chunk)
        i += len(chunk)
    out = b""
    for n, chunk in enumerate(chunks):
        body = b""
        if n == 0:
            body += code.encode("latin-1") + str(4 + 4 + len(payload)).zfill(4).encode()
        body += chunk + bytes([DLE, ETX if n == len(chunks) - 1 else ETB])
        crc = crc16(body)
        out += bytes([DLE, STX]) + body + bytes([crc >> 8, crc & 0xFF])
    return out


class Decoder:
    """Reassembles the library's frames into (code, payload) messages."""

    def __init__(self, protocol):
        self.buffer = b""
        self.parts = None
        self.protocol = protocol

    def feed(self, data):
        self.buffer += data
        messages = []
        while True:
            start = self.buffer.find(bytes([DLE, STX]))
            if start < 0:
                return messages
            i, body, end = start + 2, b"", None
            while i + 1 < len(self.buffer):
                if self.buffer[i] == DLE:
                    nxt = self.buffer[i + 1]
                    if nxt == DLE:
                        body += bytes([DLE])
                        i += 2
                        continue
                    if nxt in (ETX, ETB):
                        end = i + 2
                        break
                body += self.buffer[i:i + 1]
                i += 1
            if end is None or end + 2 > len(self.buffer):
                return messages
            raw = self.buffer[start + 2:end]
            crc = (self.buffer[end] << 8) | self.buffer[end + 1]
            last = self.buffer[end - 1] == ETX
            self.buffer = self.buffer[end + 2:]
            if crc16(raw) != crc:
                log("frame with a wrong CRC dropped")
                self.parts = None
                continue
            if self.parts is None:
                code = body[:4].decode("latin-1")
                digits = 6 if code == "3000" and self.protocol != "16" else 4
                self.parts = [code, body[4 + digits:]]
            else:
                self.parts[1] += body
            if last:
                messages.append((self.parts[0], self.parts[1]))
                self.parts = None


def log(text):
    print("terminal: " + text, file=sys.stderr, flush=True)


def hexlen(value_hex):
    return "%02X" % (len(value_hex) // 2)


def tlv(tags):
    return "".join(tag + hexlen(value) + value for tag, value in tags)


LENGTH_DIGITS = {"PX04": 3, "PX05": 3, "PX06": 2}


def fields(text):
    """The proprietary '@' fields of a library message: {tag: value} (PAX tags)."""
    result = {}
    at = text.find("@")
    if at < 0:
        return result
    data = text[at + 4:at + 4 + int(text[at + 1:at + 4])]
    i = 0
    while i + 4 < len(data):
        tag = data[i:i + 4]
        digits = LENGTH_DIGITS.get(tag, 3)
        size = int(data[i + 4:i + 4 + digits])
        result[tag] = data[i + 4 + digits:i + 4 + digits + size]
        i += 4 + digits + size
    return result


ENTRY = {"magstripe": "0", "chip": "1", "manual": "2", "contactless": "3"}


class Terminal:
    def __init__(self, args):
        self.args = args
        self.amount = 0
        self.donation_offered = False
        self.configured = not args.unconfigured

    def card_block(self, code, amount, entry=None, cvm=None):
        a = self.args
        tags = [("56", a.track1.encode("latin-1").hex().upper()), ("57", a.track2), ("5F30", a.service_code),
                ("5F24", a.expiry), ("9F34", cvm or a.cvm), ("82", "3900"), ("95", "0000008000"),
                ("9A", time.strftime("%y%m%d")), ("9C", "00"), ("9F02", str(amount).zfill(12)),
                ("5F2A", "0978"), ("9F26", "1122334455667788"), ("9F27", "80"), ("9F36", "0001"),
                ("9F37", "A1B2C3D4"), ("4F", a.aid), ("50", a.label.encode("latin-1").hex().upper()), ("5F34", "01")]
        track = tlv(tags)
        pan = a.pan if code == "0100" else a.pan[:6]
        return (ENTRY[entry or a.entry] + str(len(pan)).zfill(2) + pan + "001" + "0" + "1"
                + str(len(track)).zfill(4) + track + "0000" + a.cardholder.ljust(30)[:30])

    def answer(self, code, payload):
        """The terminal's answers to one library message, as (code, payload) pairs."""
        a, text = self.args, payload.decode("latin-1")
        if code == "0030":
            return [("0080", "0001")]
        if code == "2001":
            items = [("01", a.vendor), ("02", a.model), ("03", a.software), ("04", a.software_version)]
            body = "".join(n + str(len(v)).zfill(3) + v for n, v in items)
            codes = ("724", "978") if self.configured else ("000", "000")
            return [("2010", a.serial.ljust(11)[:11] + "00000001" + codes[0] + "000" + codes[1] + "00" + "00"
                     + "0000" + a.key + time.strftime("%H%M") + a.protocol + str(len(items)).zfill(2) + body + "\x03")]
        if code == "4002":
            self.configured = True
        if code in ("3000", "2000", "4001", "4002"):
            return [({"3000": "3010", "2000": "2011", "4001": "4011", "4002": "4012"}[code], "00")]
        if code == "1000":
            if a.cancel:
                return [("1013", "INSERTE TARJETA"), ("1010", "0002OPERACION CANCELADA")]
            self.amount = int(text[:10])
            self.donation_offered = "PX04" in fields(text)
            if self.amount == 0:
                return [("1013", "INSERTE TARJETA"), ("0102", self.card_block("0102", 0))]
            shown = "%d,%02d EUR" % (self.amount // 100, self.amount % 100)
            block = self.card_block("0100", self.amount) + "000000" + ("@@000" if a.protocol == "184" else "")
            if self.donation_offered and a.donation == "accept":
                block += "@008PX050011"
            return [("1013", "IMPORTE " + shown), ("1014", "AUTORIZANDO"), ("0100", block)]
        if code == "1002":
            header = text[2:2 + int(text[:2])]
            if header in ("0195", "0196"):
                # The host wants the card again: inserted (0195) or tapped with its PIN (0196).
                entry, cvm, prompt = ("chip", None, "INSERTE TARJETA") if header == "0195" else (None, "420300", "INTRODUZCA PIN")
                block = self.card_block("0100", self.amount, entry, cvm) + "000000" + ("@@000" if a.protocol == "184" else "")
                return [("1013", prompt), ("0100", block)]
            data_length = int(text[2 + len(header):5 + len(header)])
            auth = bytes.fromhex(text[5 + len(header):5 + len(header) + data_length]).decode("latin-1")
            accepted = header == "00" and not a.refuse
            track = tlv([("8A", "3030" if accepted else "3035"), ("9F27", "40" if accepted else "00")])
            body = ("0" + "1" + str(len(track)).zfill(4) + track + ("0000" if accepted else "0001")
                    + a.cardholder.ljust(30)[:30] + (auth.ljust(6)[:6] if accepted else ""))
            if accepted and a.signature:
                image = signature_image().hex().upper()
                body += "@0001" + str(len(image) + 2).zfill(4) + "01" + image + "@"
            return [("0101", "02" + str(len(body)).zfill(2)[-2:] + body)]
        return []


def signature_image():
    """A 2x1 pixel 24-bit BMP, the kind of image a terminal's signature pad gives."""
    pixels = bytes([0, 0, 0, 255, 255, 255, 0, 0])
    header = b"BM" + (54 + len(pixels)).to_bytes(4, "little") + bytes(4) + (54).to_bytes(4, "little")
    info = (40).to_bytes(4, "little") + (2).to_bytes(4, "little") + (1).to_bytes(4, "little") + (1).to_bytes(2, "little") \
        + (24).to_bytes(2, "little") + bytes(4) + len(pixels).to_bytes(4, "little") + bytes(16)
    return header + info + pixels


def serve(args, read, write, name):
    terminal, decoder = Terminal(args), Decoder(args.protocol)
    log("%s connected" % name)
    while True:
        data = read()
        if not data:
            log("%s closed" % name)
            return
        if args.silent:
            continue
        for code, payload in decoder.feed(data):
            log("<= %s %r" % (code, payload[:60]))
            for out_code, out_payload in terminal.answer(code, payload):
                log("=> %s %r" % (out_code, out_payload[:60]))
                write(encode(out_code, out_payload.encode("latin-1")))


def serve_pty(args):
    master, slave = os.openpty()
    tty.setraw(slave)
    print("PTY %s" % os.ttyname(slave), flush=True)

    def read():
        while True:
            try:
                data = os.read(master, 4096)
                if data:
                    return data
            except OSError:
                pass
            time.sleep(0.05)
    serve(args, read, lambda data: os.write(master, data), "pty")


def main():
    p = argparse.ArgumentParser(description="Payment terminal stand-in")
    p.add_argument("--host", default="127.0.0.1")
    p.add_argument("--port", type=int, default=0)
    p.add_argument("--pty", action="store_true", help="also serve a pseudo-terminal and print its path")
    p.add_argument("--serial", default="12345678")
    p.add_argument("--vendor", default="80")
    p.add_argument("--model", default="B3")
    p.add_argument("--software", default="PUPSTUB")
    p.add_argument("--software-version", default="1.0.4")
    p.add_argument("--protocol", default="184", choices=["16", "184"])
    p.add_argument("--key", default="K0000001", help="8-character confirmation key")
    p.add_argument("--pan", default="4761739001010119")
    p.add_argument("--track1", default="B4761739001010119^CLIENTE/PRUEBA^28122011000000000000")
    p.add_argument("--track2", default="4761739001010119D28122011000000000")
    p.add_argument("--expiry", default="281231", help="YYMMDD")
    p.add_argument("--service-code", default="0201")
    p.add_argument("--cvm", default="1F0002", help="EMV tag 9F34")
    p.add_argument("--aid", default="A0000000031010")
    p.add_argument("--label", default="VISA CREDITO")
    p.add_argument("--cardholder", default="CLIENTE/PRUEBA")
    p.add_argument("--entry", default="chip", choices=sorted(ENTRY))
    p.add_argument("--unconfigured", action="store_true", help="report no parameters until a block arrives")
    p.add_argument("--cancel", action="store_true", help="cancel every card read and operation")
    p.add_argument("--silent", action="store_true", help="never answer")
    p.add_argument("--refuse", action="store_true", help="decline on the card after a host approval")
    p.add_argument("--signature", action="store_true", help="capture the signature on the terminal")
    p.add_argument("--donation", default="accept", choices=["accept", "refuse"])
    args = p.parse_args()
    if args.host not in ("127.0.0.1", "localhost", "::1"):
        p.error("loopback only")

    server = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind((args.host, args.port))
    server.listen(4)
    if args.pty:
        threading.Thread(target=serve_pty, args=(args,), daemon=True).start()
        time.sleep(0.1)
    print("LISTENING %d" % server.getsockname()[1], flush=True)
    while True:
        conn, _ = server.accept()
        threading.Thread(target=serve, args=(args, lambda c=conn: c.recv(4096), conn.sendall, "tcp"),
                         daemon=True).start()


if __name__ == "__main__":
    main()
