-- Rows of the search data (terms.sqlite, served zipped by the stand-in content service at /issue/{code}/searchdata).
-- Stands in for the publisher's search index of GARDEN-2024-01.
CREATE TABLE term (id INTEGER PRIMARY KEY, type TEXT, name TEXT);
CREATE TABLE page_term (term_id INTEGER, page_id INTEGER, x REAL, y REAL, width REAL, height REAL);
CREATE TABLE article_term (term_id INTEGER, article_id INTEGER, score INTEGER);
CREATE TABLE content_term (term_id INTEGER, extra_content_id INTEGER);

INSERT INTO term VALUES (1, 'word', 'seeds');
INSERT INTO page_term VALUES (1, 200101, 60, 80, 200, 20);
INSERT INTO term VALUES (2, 'word', 'soil');
INSERT INTO page_term VALUES (2, 200102, 60, 80, 200, 20);
INSERT INTO term VALUES (3, 'word', 'watering');
INSERT INTO page_term VALUES (3, 200103, 60, 80, 200, 20);
