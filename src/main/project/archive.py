#!/usr/bin/env python3
"""Builds project archives from text sources (see the README's project format).

usage: archive.py SOURCE_DIR OUTPUT_DIR

For each CODE.KPR.sql in SOURCE_DIR: CODE.KPR is made from it (and CODE.KDB from CODE.KDB.sql when
there is one), and both are zipped, flat, into OUTPUT_DIR/CODE.KZP, together with the archives
that CODE.entries names (one file name a line, built first). CODE.KDF.sql gives the data file
OUTPUT_DIR/CODE.KDF; CODE.KPT is copied as it is.
"""
import os
import shutil
import sqlite3
import sys
import tempfile
import zipfile


def database(script, path):
    if os.path.exists(path):
        os.remove(path)
    with open(script, encoding="utf-8") as f:
        con = sqlite3.connect(path)
        con.executescript(f.read())
        con.commit()
        con.close()


def main(source, output):
    os.makedirs(output, exist_ok=True)
    work = tempfile.mkdtemp()
    codes = sorted(n[:-len(".KPR.sql")] for n in os.listdir(source) if n.endswith(".KPR.sql"))
    entries = {}
    for code in codes:
        listed = os.path.join(source, code + ".entries")
        entries[code] = open(listed).read().split() if os.path.exists(listed) else []
    done = set()
    while len(done) < len(codes):
        for code in codes:
            if code in done or any(e[:-4] in codes and e[:-4] not in done for e in entries[code]):
                continue
            files = [os.path.join(work, code + ".KPR")]
            database(os.path.join(source, code + ".KPR.sql"), files[0])
            if os.path.exists(os.path.join(source, code + ".KDB.sql")):
                files.append(os.path.join(work, code + ".KDB"))
                database(os.path.join(source, code + ".KDB.sql"), files[1])
            files += [os.path.join(output, e) if os.path.exists(os.path.join(output, e)) else os.path.join(source, e) for e in entries[code]]
            with zipfile.ZipFile(os.path.join(output, code + ".KZP"), "w", zipfile.ZIP_DEFLATED) as z:
                for f in files:
                    z.write(f, os.path.basename(f))
            if os.path.exists(os.path.join(source, code + ".KDF.sql")):
                database(os.path.join(source, code + ".KDF.sql"), os.path.join(output, code + ".KDF"))
            if os.path.exists(os.path.join(source, code + ".KPT")):
                shutil.copy(os.path.join(source, code + ".KPT"), os.path.join(output, code + ".KPT"))
            done.add(code)
    shutil.rmtree(work)


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
