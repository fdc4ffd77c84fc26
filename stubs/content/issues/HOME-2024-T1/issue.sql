-- Rows of the issue descriptor (issue.sqlite, served zipped by the stand-in content service at /issue/{code}/).
-- Stands in for the publisher's descriptor of HOME-2024-T1, the test catalog's issue: one page.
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

INSERT INTO page VALUES (100301, 1003, 1, '1', 'false', 595, 842, 'false');
