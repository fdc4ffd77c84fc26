-- Rows of the search data (terms.sqlite, served zipped by the stand-in content service at /issue/{code}/searchdata).
-- Stands in for the publisher's search index of HOME-2024-01: the tables are those of TermsDBHelper.
CREATE TABLE term (id INTEGER PRIMARY KEY, type TEXT, name TEXT);
CREATE TABLE page_term (term_id INTEGER, page_id INTEGER, x REAL, y REAL, width REAL, height REAL);
CREATE TABLE article_term (term_id INTEGER, article_id INTEGER, score INTEGER);
CREATE TABLE content_term (term_id INTEGER, extra_content_id INTEGER);

INSERT INTO term VALUES (1, 'word', 'kitchen');
INSERT INTO term VALUES (2, 'word', 'balcony');
INSERT INTO term VALUES (3, 'word', 'herbs');
INSERT INTO term VALUES (4, 'word', 'garden');
INSERT INTO page_term VALUES (1, 100102, 60, 80, 200, 20);
INSERT INTO page_term VALUES (2, 100103, 60, 80, 200, 20);
INSERT INTO page_term VALUES (3, 100103, 200, 80, 120, 20);
INSERT INTO page_term VALUES (4, 100103, 60, 80, 90, 20);
INSERT INTO article_term VALUES (1, 1, 10);
INSERT INTO article_term VALUES (2, 2, 8);
INSERT INTO article_term VALUES (3, 2, 6);
