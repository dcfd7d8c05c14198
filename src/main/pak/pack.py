#!/usr/bin/env python3
"""Packs the entries in src/main/pak/start into src/main/resources/start.pak.

Layout, as GameSaver.loadResource and getEntry read it: int text length, int data length, the
text, then the data. The text holds for each entry a 4-byte offset into the data, a 4-byte length
and the entry's name; getEntry takes the first place a name occurs, so each must be found at its
own entry. A .map entry is kept as text: its whitespace-separated numbers become signed bytes and
its last word (the '#'-ended names) is copied as it is.

Run from the project's root: python3 src/main/pak/pack.py
"""
import os
import struct

SOURCE = os.path.join("src", "main", "pak", "start")
TARGET = os.path.join("src", "main", "resources", "start.pak")


def entry_bytes(name):
    data = open(os.path.join(SOURCE, name), "rb").read()
    if name.endswith(".map"):
        words = data.split()
        data = bytes(int(w) & 0xFF for w in words[:-1]) + words[-1]
    return data


names = sorted(os.listdir(SOURCE), key=lambda n: (len(n), n))
text, data = b"", b""
for name in names:
    entry = entry_bytes(name)
    text += struct.pack(">ii", len(data), len(entry))
    own = len(text)
    text += name.encode("ascii")
    if text.find(name.encode("ascii")) != own:
        raise SystemExit("pack: %s is found before its own entry; rename it" % name)
    data += entry
with open(TARGET, "wb") as out:
    out.write(struct.pack(">ii", len(text), len(data)) + text + data)
print("%s: %d entries" % (TARGET, len(names)))
