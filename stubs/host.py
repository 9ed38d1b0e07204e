#!/usr/bin/env python3
"""Stand-in for the acquirer's authorization host.

A small working replacement of the authorization host (the DELCO host of the
settings), written from this project's own files and nothing else: the frame
of message/MessageEncoder.kt, the LZW of transport/LzwCodec.kt, the CRC of
message/Crc16.kt, the request records of internal/request/*.kt (encode()) and
the answer records of internal/records/*.kt (parse()). Python 3 standard
library only; it listens on 127.0.0.1 only.

Frame (both ways): 0x02, 4-byte big-endian length N, N bytes of 12-bit LZW
(two codes in three bytes), 0x03, CRC-16 (reflected 0xA001, start 0, high
byte first) over 0x02..0x03. Unpacked: 4-byte length, 4-byte record count,
one 2-byte code per record, then per record: 2-byte code, 1 header byte,
4-byte length, data. Text fields are fixed width, NUL padded.

The rule (decided from the request alone):
  ECO (8) and PUP (9) requests are answered accepted and not journaled.
  Any other operation is DENIED, first match wins, with code and text:
    114 UNKNOWN COMMERCE       --commerce given and the header's commerce
                               number is not one of them
    113 INVALID AMOUNT         amount not above 0
    115 CURRENCY NOT ACCEPTED  currency other than 978, 840, 826
    116 AMOUNT OVER LIMIT      amount above --limit (minor units)
    0196 PIN REQUIRED          with --pin-limit: a contactless read above it sent
                               without a tap level (CompositeRecord level "0"),
                               so the card must be presented again with its PIN
    101 INVALID CARD           a card number (13-19 digits before '=' or 'D',
                               in the extra data) that fails Luhn
    125 ORIGINAL OPERATION NOT FOUND
                               refund, confirmation, cancellation, substitution
                               or reversal whose operation number + authorization
                               code (CompositeRecord fields) name no
                               accepted, unreversed operation of a fitting type
                               (refund: a sale or confirmation; confirmation,
                               cancellation, substitution: a preauthorization or
                               substitution; reversal: any); a refund naming
                               operation 0000 is a credit note and needs none
  else ACCEPTED. An accepted reversal marks its original reversed.
Each decided operation gets the next operation number (4 digits, 0001-9999)
and an accepted one an authorization code (6 digits); both, the reversed marks
and the counter live in memory and are rebuilt from the journal at start.

Journal (--journal PATH): one JSON object per decided operation, keys as the
library's TransactionResult serializes them, plus "originalOperation" (the
operation number a referring operation names).

The answer records (offsets in bytes; all fields sized as the parse() reads):
  0x1A HeaderRecord    0 sync data echo (only when accepted), 18 terminal
                       serial, 34 commerce number, 71 date-time yyyyMMddHHmmss,
                       92 flag 1
  0x2A TransactionRecord 0 amount, 14 type byte (echo), 15 response byte
                       (1 accepted, 0 denied), 16 reference (sale extra data echo)
  0x9F ShortResponse   0 denied code, 5 denied text
  0x4A HeaderResponse  0 bank name, 14 bank CSB code
  0x5A CardDataRecord  0 card interface, 47 masked PAN, 63 card AID,
                       83 application label, 117 account type, 122 card
                       sequence, 230 terminal type, 235 merchant code,
                       260 commerce name, 292 card brand, 317 currency
                       numeric, 463 PIN online requested byte
  0x9A DetailResponse  5 ARC as hex of its ASCII, 70 transaction number (the
                       header's trace number), 871 authorization code,
                       1168 operation number

Usage:
    python3 stubs/host.py [--port 0] [--journal PATH] [--limit 1000000]
        [--commerce NUMBER ...] [--name "COMERCIO DE PRUEBAS"]

Prints "LISTENING <port>" on stdout once listening; one log line per request
goes to stderr. Stop it with SIGINT or SIGTERM.
"""

import argparse
import datetime
import json
import re
import signal
import socketserver
import struct
import sys
import threading

CHARSET = "iso-8859-1"
TYPES = {1: "SALE", 2: "REFUND", 3: "PREAUTHORIZATION", 4: "PREAUTHORIZATION_CONFIRMATION",
         5: "PREAUTHORIZATION_SUBSTITUTION", 6: "REVERSAL", 7: "PREAUTHORIZATION_CANCELLATION"}
# Which earlier operation types each referring type may name.
ORIGINALS = {2: ("SALE", "PREAUTHORIZATION_CONFIRMATION"),
             4: ("PREAUTHORIZATION", "PREAUTHORIZATION_SUBSTITUTION"),
             5: ("PREAUTHORIZATION", "PREAUTHORIZATION_SUBSTITUTION"),
             7: ("PREAUTHORIZATION", "PREAUTHORIZATION_SUBSTITUTION"),
             6: tuple(TYPES.values())}
CONTACTLESS = ("4", "5", "6", "7")  # CardInterface codes of contactless and NFC reads
READING = ["NONE", "MAGSTRIPE", "MANUAL", "CHIP", "CONTACTLESS_CHIP",
           "CONTACTLESS_MAGSTRIPE", "NFC_CHIP", "NFC_MAGSTRIPE"]
CURRENCIES = {978: ("EUR", "\u20ac", 2, "Euro"), 840: ("USD", "$", 2, "US Dollar"),
              826: ("GBP", "\u00a3", 2, "Pound Sterling")}
BRANDS = {"3": "AMEX", "4": "VISA", "5": "MASTERCARD"}
BANK_NAME, BANK_CSB = "BANCO PRUEBAS", "9999"


def log(text):
    sys.stderr.write("host %s %s\n" % (datetime.datetime.now().strftime("%H:%M:%S"), text))
    sys.stderr.flush()


# --- frame: LZW as transport/LzwCodec.kt, CRC as message/Crc16.kt ---------------------------

def crc16(data):
    crc = 0
    for b in data:
        crc ^= b
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return crc


def lzw_encode(data):
    out, codes = bytearray(), []
    if data:
        table, next_code, current = {}, 256, data[0]
        for b in data[1:]:
            if (current, b) in table:
                current = table[(current, b)]
            else:
                codes.append(current)
                if next_code < 4096:
                    table[(current, b)] = next_code
                    next_code += 1
                current = b
        codes.append(current)
    for i in range(0, len(codes) - 1, 2):
        a, b = codes[i], codes[i + 1]
        out += bytes([a >> 4, ((a & 0xF) << 4) | (b >> 8), b & 0xFF])
    if len(codes) % 2:
        out += bytes([codes[-1] >> 4, (codes[-1] & 0xF) << 4])
    return bytes(out)


def lzw_decode(data):
    codes, i = [], 0
    while i + 1 < len(data):
        codes.append((data[i] << 4) | (data[i + 1] >> 4))
        if i + 2 < len(data):
            codes.append(((data[i + 1] & 0xF) << 8) | data[i + 2])
        i += 3
    if not codes:
        return b""
    table = {c: bytes([c]) for c in range(256)}
    old = table[codes[0]]
    out = bytearray(old)
    for code in codes[1:]:
        entry = table[code] if code in table else old + old[:1]
        out += entry
        if len(table) < 4096:
            table[len(table)] = old + entry[:1]
        old = entry
    return bytes(out)


def frame(records):
    """records: list of (code, header byte, payload) -> one answer frame."""
    order = struct.pack(">I", len(records)) + b"".join(struct.pack(">H", c) for c, _, _ in records)
    block = b"".join(struct.pack(">HBI", c, h, len(p)) + p for c, h, p in records)
    packed = lzw_encode(struct.pack(">I", len(order) + len(block)) + order + block)
    body = b"\x02" + struct.pack(">I", len(packed)) + packed + b"\x03"
    return body + struct.pack(">H", crc16(body))


def records_of(data):
    """Unpacked frame data -> {code: payload}."""
    count = struct.unpack_from(">I", data, 4)[0]
    pos, found = 8 + 2 * count, {}
    for _ in range(count):
        code, _, length = struct.unpack_from(">HBI", data, pos)
        found[code] = data[pos + 7:pos + 7 + length]
        pos += 7 + length
    return found


def text(payload, start, width):
    return payload[start:start + width].split(b"\x00")[0].decode(CHARSET, "replace").strip()


def fixed(value, width):
    raw = str(value).encode(CHARSET, "replace")[:width]
    return raw + b"\x00" * (width - len(raw))


def luhn(number):
    digits = [int(d) for d in reversed(number)]
    return sum(d if i % 2 == 0 else (d * 2 - 9 if d > 4 else d * 2) for i, d in enumerate(digits)) % 10 == 0


# --- the host ----------------------------------------------------------------------------------

class Host:
    def __init__(self, args):
        self.args = args
        self.lock = threading.Lock()
        self.operations = {}  # operation number -> journal entry
        self.reversed = set()
        self.counter = 0
        if args.journal:
            try:
                with open(args.journal, encoding="utf-8") as f:
                    for line in f:
                        if line.strip():
                            self.remember(json.loads(line))
            except FileNotFoundError:
                pass

    def remember(self, entry):
        if entry["operationNumber"]:
            self.counter = int(entry["operationNumber"])
            self.operations[entry["operationNumber"]] = entry
        if entry["type"] == "REVERSAL" and entry["result"] == "ACCEPTED":
            self.reversed.add(entry.get("originalOperation", ""))

    def decide(self, req):
        """req: {code: payload} of one request -> list of answer records."""
        head, sale = req.get(0xA1, b""), req.get(0xA2, b"")
        comp, extra, emv = req.get(0xA5, b""), req.get(0xB7, b""), req.get(0xA9, b"")
        kind = sale[18] if len(sale) > 18 else 0
        amount_text, currency_text, reading = text(sale, 5, 13), text(sale, 0, 5), text(comp, 0, 1)
        amount = int(amount_text) if amount_text.isdigit() else 0
        currency = int(currency_text) if currency_text.isdigit() else 0
        commerce, serial = text(head, 34, 22), text(head, 18, 16)
        original_op, original_auth = text(comp, 179, 5), text(comp, 184, 7)
        card = re.search(r"(\d{13,19})[=D]", text(extra, 1, 7) + " " + text(extra, 264, 1024))
        pan = card.group(1) if card else ""
        masked = "*" * 12 + pan[-4:] if pan else ""
        now = datetime.datetime.now().replace(microsecond=0)
        with self.lock:
            denial = None
            if kind in TYPES:
                original = self.operations.get(original_op)
                if self.args.commerce and commerce not in self.args.commerce:
                    denial = ("114", "UNKNOWN COMMERCE")
                elif amount <= 0:
                    denial = ("113", "INVALID AMOUNT")
                elif currency not in CURRENCIES:
                    denial = ("115", "CURRENCY NOT ACCEPTED")
                elif amount > self.args.limit:
                    denial = ("116", "AMOUNT OVER LIMIT")
                elif (self.args.pin_limit is not None and reading in CONTACTLESS and amount > self.args.pin_limit
                        and text(comp, 381, 1) in ("", "0")):
                    denial = ("0196", "PIN REQUIRED")
                elif pan and not luhn(pan):
                    denial = ("101", "INVALID CARD")
                elif kind in ORIGINALS and not (kind == 2 and original_op == "0000") and not (
                        original and original_auth and original["authorizationCode"] == original_auth
                        and original["result"] == "ACCEPTED" and original_op not in self.reversed
                        and original["type"] in ORIGINALS[kind]):
                    denial = ("125", "ORIGINAL OPERATION NOT FOUND")
                self.counter = self.counter % 9999 + 1
                operation = "%04d" % self.counter
                auth = "" if denial else "%06d" % ((self.counter * 7919 + amount) % 1000000)
                alpha, symbol, digits, description = CURRENCIES.get(currency, CURRENCIES[978])
                entry = {
                    "result": "DENIED" if denial else "ACCEPTED", "type": TYPES[kind],
                    "readingType": READING[int(reading)] if reading.isdigit() and int(reading) < 8 else "NONE",
                    "merchantCode": commerce, "commerceName": self.args.name, "commerceNumber": commerce,
                    "serialNumber": serial, "datetime": now.isoformat(),
                    "cardPAN": masked, "amount": amount,
                    "currency": {"alpha": alpha, "code": currency or 978, "symbol": symbol,
                                 "fractionDigits": digits, "description": description},
                    "authorizationCode": auth, "operationNumber": operation,
                    "deniedCode": denial[0] if denial else None,
                    "deniedDescription": denial[1] if denial else None,
                    "originalOperation": original_op if kind in ORIGINALS else "",
                }
                self.remember(entry)
                if self.args.journal:
                    with open(self.args.journal, "a", encoding="utf-8") as f:
                        f.write(json.dumps(entry, ensure_ascii=False) + "\n")
            else:
                operation, auth = "", ""
        log("type %s amount %d commerce %s -> %s %s %s" % (
            TYPES.get(kind, kind), amount, commerce, denial or "ACCEPTED", operation, auth))
        accepted = denial is None
        header = (fixed(text(head, 0, 18) if accepted else "", 18) + fixed(serial, 16) + fixed(commerce, 22)
                  + fixed("", 15) + fixed(now.strftime("%Y%m%d%H%M%S"), 15) + fixed("", 6) + b"\x01" + fixed("", 5))
        record = fixed(amount, 14) + bytes([kind or 1, 1 if accepted else 0]) + fixed(text(sale, 20, 33), 33)
        short = fixed(denial[0] if denial else "", 5) + fixed(denial[1] if denial else "", 100)
        bank = fixed(BANK_NAME, 14) + fixed(BANK_CSB, 4) + fixed("", 2048)
        card_data = (fixed(reading or "0", 1) + fixed("", 46) + fixed(masked, 16) + fixed(text(emv, 165, 33)[:20], 20)
                     + fixed(text(emv, 198, 21), 27) + fixed("", 7) + fixed("C" if pan else "", 5)
                     + fixed(text(emv, 0, 3)[-1:], 1) + fixed("", 21) + fixed("", 86) + fixed(text(emv, 138, 3), 5)
                     + fixed(commerce, 25) + fixed(self.args.name, 25) + fixed("", 7)
                     + fixed(BRANDS.get(pan[:1], "") if pan else "", 25) + fixed(currency or 978, 25)
                     + fixed("", 121) + bytes([1 if text(extra, 0, 1) == "1" else 0, 0]))
        detail = (fixed("", 5) + fixed(("00" if accepted else "05").encode().hex().upper(), 65)
                  + fixed(text(head, 113, 8), 257) + fixed("", 511 + 33) + fixed(auth, 21) + fixed("", 276)
                  + fixed(operation, 6) + fixed("", 91))
        return [(0x1A, 4, header), (0x2A, 4, record), (0x9F, 1, short), (0x4A, 2, bank),
                (0x5A, 19, card_data), (0x9A, 8, detail)]


class Handler(socketserver.BaseRequestHandler):
    def read(self, size):
        data = b""
        while len(data) < size:
            chunk = self.request.recv(size - len(data))
            if not chunk:
                return None
            data += chunk
        return data

    def handle(self):
        # One answer frame per request frame, as long as the client keeps the connection.
        while True:
            head = self.read(5)
            if head is None:
                return
            length = struct.unpack_from(">I", head, 1)[0]
            rest = self.read(length + 3)
            if rest is None:
                return
            whole = head + rest
            if head[0] != 2 or whole[-3] != 3 or crc16(whole[:-2]) != struct.unpack(">H", whole[-2:])[0]:
                log("frame refused: bad markers or CRC")
                return
            self.request.sendall(frame(self.server.host.decide(records_of(lzw_decode(whole[5:5 + length])))))


class Server(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


def main(argv=None):
    p = argparse.ArgumentParser(description="Stand-in for the acquirer's authorization host.")
    p.add_argument("--port", type=int, default=0, help="TCP port on 127.0.0.1 (0 = a free one)")
    p.add_argument("--journal", help="append each decided operation to this JSON-lines file")
    p.add_argument("--limit", type=int, default=1000000, help="highest amount accepted, minor units")
    p.add_argument("--pin-limit", type=int, help="highest contactless amount without PIN (0196 above it)")
    p.add_argument("--commerce", action="append", help="a known commerce number (default: any)")
    p.add_argument("--name", default="COMERCIO DE PRUEBAS", help="commerce name in the answers")
    args = p.parse_args(argv)
    server = Server(("127.0.0.1", args.port), Handler)
    server.host = Host(args)
    signal.signal(signal.SIGTERM, lambda *_: threading.Thread(target=server.shutdown).start())
    sys.stdout.write("LISTENING %d\n" % server.server_address[1])
    sys.stdout.flush()
    try:
        server.serve_forever(poll_interval=0.2)
    except KeyboardInterrupt:
        pass
    server.server_close()


if __name__ == "__main__":
    main()
