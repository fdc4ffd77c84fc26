-- Rows of the search data (terms.sqlite, served zipped by the stand-in content service at /issue/{code}/searchdata).
-- Stands in for the publisher's search index of HOME-2024-T1.
CREATE TABLE term (id INTEGER PRIMARY KEY, type TEXT, name TEXT);
CREATE TABLE page_term (term_id INTEGER, page_id INTEGER, x REAL, y REAL, width REAL, height REAL);
CREATE TABLE article_term (term_id INTEGER, article_id INTEGER, score INTEGER);
CREATE TABLE content_term (term_id INTEGER, extra_content_id INTEGER);

INSERT INTO term VALUES (1, 'word', 'preview');
INSERT INTO page_term VALUES (1, 100301, 60, 80, 200, 20);
