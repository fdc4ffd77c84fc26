-- Rows of the issue descriptor (issue.sqlite, served zipped by the stand-in content service at /issue/{code}/).
-- Stands in for the publisher's descriptor of HOME-2024-02: pages only (no articles, no extras); the pages
-- marked preview are served without authorization.
CREATE TABLE page (id INTEGER PRIMARY KEY, issue_id INTEGER, position INTEGER, label TEXT, preview TEXT,
    width REAL, height REAL, raster TEXT);
CREATE TABLE section (id INTEGER PRIMARY KEY, issue_id INTEGER, position INTEGER, name TEXT);
CREATE TABLE article (id INTEGER PRIMARY KEY, issue_id INTEGER, section_id INTEGER, type TEXT, title TEXT,
    author TEXT, teaser TEXT, summary TEXT);
CREATE TABLE article_page (article_id INTEGER, page_id INTEGER);
CREATE TABLE area (area_id INTEGER, page_id INTEGER, x REAL, y REAL, x_norm REAL, y_norm REAL,
    width REAL, height REAL, type TEXT);
CREATE TABLE extra_content (page_id INTEGER, area_id INTEGER, type TEXT, title TEXT, caption TEXT, icon TEXT,
    view_mode TEXT, embedded TEXT, restricted TEXT, group_id INTEGER, definition TEXT);

INSERT INTO page VALUES (100201, 1002, 1, '1', 'true', 595, 842, 'false');
INSERT INTO page VALUES (100202, 1002, 2, '2', 'true', 595, 842, 'false');
INSERT INTO page VALUES (100203, 1002, 3, '3', 'false', 595, 842, 'false');
