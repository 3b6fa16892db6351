#!/usr/bin/env python3
"""Builds the sample Calibre library in stubs/library (run from anywhere: python3 stubs/make-library.py).

stubs/library stands for the root of a cloud account; it holds one library folder with a
metadata.db in Calibre's table layout (plain SQL, no triggers: Android's SQLite lacks Calibre's
own SQL functions), a cover.jpg per book with a cover (solid colour, written by Java's ImageIO)
and one small file per listed format.
"""
import json
import os
import shutil
import sqlite3
import subprocess
import tempfile

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "library")
LIBRARY = os.path.join(ROOT, "Calibre Library")

SCHEMA = """
CREATE TABLE books (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL DEFAULT 'Unknown' COLLATE NOCASE,
    sort TEXT COLLATE NOCASE, timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP, pubdate TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    series_index REAL NOT NULL DEFAULT 1.0, author_sort TEXT COLLATE NOCASE, isbn TEXT DEFAULT '' COLLATE NOCASE,
    lccn TEXT DEFAULT '' COLLATE NOCASE, path TEXT NOT NULL DEFAULT '', flags INTEGER NOT NULL DEFAULT 1, uuid TEXT,
    has_cover BOOL DEFAULT 0, last_modified TIMESTAMP NOT NULL DEFAULT '2000-01-01 00:00:00+00:00');
CREATE TABLE authors (id INTEGER PRIMARY KEY, name TEXT NOT NULL COLLATE NOCASE, sort TEXT COLLATE NOCASE,
    link TEXT NOT NULL DEFAULT '', UNIQUE(name));
CREATE TABLE books_authors_link (id INTEGER PRIMARY KEY, book INTEGER NOT NULL, author INTEGER NOT NULL, UNIQUE(book, author));
CREATE TABLE series (id INTEGER PRIMARY KEY, name TEXT NOT NULL COLLATE NOCASE, sort TEXT COLLATE NOCASE,
    link TEXT NOT NULL DEFAULT '', UNIQUE(name));
CREATE TABLE books_series_link (id INTEGER PRIMARY KEY, book INTEGER NOT NULL, series INTEGER NOT NULL, UNIQUE(book));
CREATE TABLE ratings (id INTEGER PRIMARY KEY, rating INTEGER CHECK(rating > -1 AND rating < 11),
    link TEXT NOT NULL DEFAULT '', UNIQUE(rating));
CREATE TABLE books_ratings_link (id INTEGER PRIMARY KEY, book INTEGER NOT NULL, rating INTEGER NOT NULL, UNIQUE(book, rating));
CREATE TABLE tags (id INTEGER PRIMARY KEY, name TEXT NOT NULL COLLATE NOCASE, link TEXT NOT NULL DEFAULT '', UNIQUE(name));
CREATE TABLE books_tags_link (id INTEGER PRIMARY KEY, book INTEGER NOT NULL, tag INTEGER NOT NULL, UNIQUE(book, tag));
CREATE TABLE publishers (id INTEGER PRIMARY KEY, name TEXT NOT NULL COLLATE NOCASE, sort TEXT COLLATE NOCASE,
    link TEXT NOT NULL DEFAULT '', UNIQUE(name));
CREATE TABLE books_publishers_link (id INTEGER PRIMARY KEY, book INTEGER NOT NULL, publisher INTEGER NOT NULL, UNIQUE(book));
CREATE TABLE comments (id INTEGER PRIMARY KEY, book INTEGER NOT NULL, text TEXT NOT NULL COLLATE NOCASE, UNIQUE(book));
CREATE TABLE identifiers (id INTEGER PRIMARY KEY, book INTEGER NOT NULL, type TEXT NOT NULL DEFAULT 'isbn' COLLATE NOCASE,
    val TEXT NOT NULL COLLATE NOCASE, UNIQUE(book, type));
CREATE TABLE data (id INTEGER PRIMARY KEY, book INTEGER NOT NULL, format TEXT NOT NULL COLLATE NOCASE,
    uncompressed_size INTEGER NOT NULL, name TEXT NOT NULL, UNIQUE(book, format));
CREATE TABLE preferences (id INTEGER PRIMARY KEY, key TEXT NOT NULL, val TEXT NOT NULL, UNIQUE(key));
CREATE TABLE custom_columns (id INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT NOT NULL, name TEXT NOT NULL,
    datatype TEXT NOT NULL, mark_for_delete BOOL DEFAULT 0 NOT NULL, editable BOOL DEFAULT 1 NOT NULL,
    display TEXT DEFAULT '{}' NOT NULL, is_multiple BOOL DEFAULT 0 NOT NULL, normalized BOOL NOT NULL, UNIQUE(label));
"""

# id, title, sort, authors, series (name, index), rating 0-10, publisher, pubdate, added, modified,
# formats, cover colour (None: no cover), tags, comment
BOOKS = [
    (1, "Pride and Prejudice", "Pride and Prejudice", ["Jane Austen"], None, 10, "T. Egerton",
     "1813-01-28", "2023-02-01 09:00:00", "2023-02-01 09:05:00", ["EPUB", "PDF"], "7a1f2b",
     ["Classics", "Romance"], "<p>Elizabeth Bennet meets the proud Mr. Darcy.</p>"),
    (2, "Emma", "Emma", ["Jane Austen"], None, 7, "John Murray",
     "1815-12-23", "2023-02-01 09:10:00", "2023-06-12 18:30:00", ["EPUB"], "c98a2e",
     ["Classics", "Romance"], "<p>A young matchmaker in Highbury meddles in the lives of her friends.</p>"),
    (3, "Moby Dick", "Moby Dick", ["Herman Melville"], None, 8, "Harper & Brothers",
     "1851-10-18", "2023-03-15 12:00:00", "2023-03-15 12:00:00", ["EPUB", "MOBI"], "1c4e80",
     ["Classics", "Sea"], "<p>Captain Ahab hunts the white whale across the oceans.</p>"),
    (4, "A Study in Scarlet", "Study in Scarlet, A", ["Arthur Conan Doyle"], ("Sherlock Holmes", 1.0), 6,
     "Ward Lock & Co", "1887-11-01", "2023-05-20 08:00:00", "2023-05-20 08:00:00", ["EPUB"], "a32222",
     ["Mystery"], "<p>Doctor Watson meets Sherlock Holmes, and a body is found in Brixton.</p>"),
    (5, "The Sign of the Four", "Sign of the Four, The", ["Arthur Conan Doyle"], ("Sherlock Holmes", 2.0), 9,
     "Spencer Blackett", "1890-02-01", "2023-05-20 08:05:00", "2024-01-10 20:15:00", ["EPUB", "MOBI"], "2e7d32",
     ["Mystery"], "<p>A pact, a treasure and a mysterious visitor to Baker Street.</p>"),
    (6, "Frankenstein", "Frankenstein", ["Mary Shelley"], None, None, None,
     "0101-01-01", "2023-08-08 16:45:00", "2023-08-08 16:45:00", ["PDF"], None,
     ["Classics", "Horror"], None),
    (7, "The Wrecker", "Wrecker, The", ["Robert Louis Stevenson", "Lloyd Osbourne"], None, 5, "Cassell",
     "1892-06-01", "2024-02-02 10:00:00", "2024-02-02 10:00:00", ["EPUB"], "6d4c41",
     ["Sea", "Adventure"], "<p>A wreck bought at auction in San Francisco hides a secret.</p>"),
]

AUTHOR_SORT = {"Jane Austen": "Austen, Jane", "Herman Melville": "Melville, Herman",
               "Arthur Conan Doyle": "Doyle, Arthur Conan", "Mary Shelley": "Shelley, Mary",
               "Robert Louis Stevenson": "Stevenson, Robert Louis", "Lloyd Osbourne": "Osbourne, Lloyd"}

IDENTIFIERS = [(1, "isbn", "9780141439518"), (1, "goodreads", "1885"), (3, "isbn", "9780142437247"),
               (4, "amazon", "B000JQU1VS"), (5, "isbn", "9780140439076")]

# id, label, name, datatype, is_multiple, normalized, display, {book: value}
CUSTOM = [
    (1, "shelf", "Shelf", "enumeration", 0, 1, {"enum_values": ["Living room", "Study", "Attic"]},
     {1: "Living room", 2: "Study", 3: "Study", 5: "Attic"}),
    (2, "pages", "Pages", "int", 0, 0, {}, {1: 432, 2: 474, 3: 720, 4: 188, 5: 160, 7: 420}),
    (3, "price", "Price", "float", 0, 0, {}, {1: 4.5, 3: 9.99, 5: 3.25}),
    (4, "read_on", "Read on", "datetime", 0, 0, {},
     {1: "2023-03-01 00:00:00+00:00", 4: "2023-06-01 00:00:00+00:00", 5: "2024-01-20 00:00:00+00:00"}),
    (5, "owned", "Owned", "bool", 0, 0, {}, {1: 1, 2: 0, 3: 1, 6: 1}),
    (6, "mood", "Mood", "text", 1, 1, {}, {1: ["witty", "warm"], 3: ["dark"], 4: ["tense", "witty"], 6: ["dark"]}),
    (7, "notes", "Notes", "comments", 0, 0, {}, {3: "<p>Skip the chapters on whaling.</p>"}),
]

READING_LISTS = {"default": "To read", "lists": {"To read": {"content": [3, 6, 7]}, "Favourites": {"content": [1, 5]}}}

COVER_JAVA = """
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

public class Cover {
    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) {
            BufferedImage img = new BufferedImage(100, 150, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(new Color(Integer.parseInt(args[i + 1], 16)));
            g.fillRect(0, 0, 100, 150);
            g.dispose();
            ImageIO.write(img, "jpg", new File(args[i]));
        }
    }
}
"""


def ids_of(cur, table, names, extra=None):
    out = []
    for n in names:
        cur.execute("INSERT OR IGNORE INTO %s (name%s) VALUES (?%s)" % (table, ", sort" if extra else "", ", ?" if extra else ""),
                    (n, extra(n)) if extra else (n,))
        out.append(cur.execute("SELECT id FROM %s WHERE name = ?" % table, (n,)).fetchone()[0])
    return out


def main():
    shutil.rmtree(ROOT, ignore_errors=True)
    os.makedirs(LIBRARY)
    db = sqlite3.connect(os.path.join(LIBRARY, "metadata.db"))
    cur = db.cursor()
    cur.execute("PRAGMA page_size = 1024")
    cur.executescript(SCHEMA)
    covers = []
    for (bid, title, sort, authors, series, rating, publisher, pubdate, added, modified,
         formats, colour, tags, comment) in BOOKS:
        path = "%s/%s (%d)" % (authors[0], title, bid)
        folder = os.path.join(LIBRARY, path)
        os.makedirs(folder)
        cur.execute("INSERT INTO books (id, title, sort, timestamp, pubdate, series_index, author_sort, path, uuid,"
                    " has_cover, last_modified) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    (bid, title, sort, added + "+00:00", pubdate + " 00:00:00+00:00", series[1] if series else 1.0,
                     " & ".join(AUTHOR_SORT[a] for a in authors), path,
                     "00000000-0000-4000-8000-%012d" % bid, 1 if colour else 0, modified + ".000000+00:00"))
        for aid in ids_of(cur, "authors", authors, AUTHOR_SORT.get):
            cur.execute("INSERT INTO books_authors_link (book, author) VALUES (?, ?)", (bid, aid))
        if series:
            sid = ids_of(cur, "series", [series[0]], lambda n: n)[0]
            cur.execute("INSERT INTO books_series_link (book, series) VALUES (?, ?)", (bid, sid))
        if rating is not None:
            cur.execute("INSERT OR IGNORE INTO ratings (rating) VALUES (?)", (rating,))
            rid = cur.execute("SELECT id FROM ratings WHERE rating = ?", (rating,)).fetchone()[0]
            cur.execute("INSERT INTO books_ratings_link (book, rating) VALUES (?, ?)", (bid, rid))
        if publisher:
            pid = ids_of(cur, "publishers", [publisher], lambda n: n)[0]
            cur.execute("INSERT INTO books_publishers_link (book, publisher) VALUES (?, ?)", (bid, pid))
        for tid in ids_of(cur, "tags", tags):
            cur.execute("INSERT INTO books_tags_link (book, tag) VALUES (?, ?)", (bid, tid))
        if comment:
            cur.execute("INSERT INTO comments (book, text) VALUES (?, ?)", (bid, comment))
        name = "%s - %s" % (title, authors[0])
        for fmt in formats:
            content = ("Sample %s file of %s.\n" % (fmt, title)).encode()
            with open(os.path.join(folder, name + "." + fmt.lower()), "wb") as f:
                f.write(content)
            cur.execute("INSERT INTO data (book, format, uncompressed_size, name) VALUES (?, ?, ?, ?)",
                        (bid, fmt, len(content), name))
        if colour:
            covers += [os.path.join(folder, "cover.jpg"), colour]
    cur.executemany("INSERT INTO identifiers (book, type, val) VALUES (?, ?, ?)", IDENTIFIERS)
    for (cid, label, name, datatype, multiple, normalized, display, values) in CUSTOM:
        cur.execute("INSERT INTO custom_columns (id, label, name, datatype, display, is_multiple, normalized)"
                    " VALUES (?, ?, ?, ?, ?, ?, ?)", (cid, label, name, datatype, json.dumps(display), multiple, normalized))
        if normalized:
            cur.execute("CREATE TABLE custom_column_%d (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        " value TEXT NOT NULL COLLATE NOCASE, link TEXT NOT NULL DEFAULT '', UNIQUE(value))" % cid)
            cur.execute("CREATE TABLE books_custom_column_%d_link (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        " book INTEGER NOT NULL, value INTEGER NOT NULL, UNIQUE(book, value))" % cid)
            for book, value in values.items():
                for v in (value if multiple else [value]):
                    cur.execute("INSERT OR IGNORE INTO custom_column_%d (value) VALUES (?)" % cid, (v,))
                    vid = cur.execute("SELECT id FROM custom_column_%d WHERE value = ?" % cid, (v,)).fetchone()[0]
                    cur.execute("INSERT INTO books_custom_column_%d_link (book, value) VALUES (?, ?)" % cid, (book, vid))
        else:
            sqltype = {"int": "INT", "float": "REAL", "datetime": "timestamp", "bool": "BOOL"}.get(datatype, "TEXT")
            cur.execute("CREATE TABLE custom_column_%d (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        " book INTEGER, value %s NOT NULL, UNIQUE(book))" % (cid, sqltype))
            cur.executemany("INSERT INTO custom_column_%d (book, value) VALUES (?, ?)" % cid, values.items())
    cur.execute("INSERT INTO preferences (key, val) VALUES (?, ?)",
                ("namespaced:ReadingListPlugin:settings", json.dumps(READING_LISTS)))
    db.commit()
    db.execute("VACUUM")
    db.close()
    with tempfile.TemporaryDirectory() as tmp:
        src = os.path.join(tmp, "Cover.java")
        with open(src, "w") as f:
            f.write(COVER_JAVA)
        subprocess.check_call(["java", "-Djava.awt.headless=true", src] + covers)


if __name__ == "__main__":
    main()
