-- Rows of the search data (terms.sqlite, served zipped by the stand-in content service at /issue/{code}/searchdata).
-- Stands in for the publisher's search index of HOME-2024-02.
CREATE TABLE term (id INTEGER PRIMARY KEY, type TEXT, name TEXT);
CREATE TABLE page_term (term_id INTEGER, page_id INTEGER, x REAL, y REAL, width REAL, height REAL);
CREATE TABLE article_term (term_id INTEGER, article_id INTEGER, score INTEGER);
CREATE TABLE content_term (term_id INTEGER, extra_content_id INTEGER);

INSERT INTO term VALUES (1, 'word', 'spring');
INSERT INTO page_term VALUES (1, 100201, 60, 80, 200, 20);
INSERT INTO term VALUES (2, 'word', 'colours');
INSERT INTO page_term VALUES (2, 100202, 60, 80, 200, 20);
INSERT INTO term VALUES (3, 'word', 'spaces');
INSERT INTO page_term VALUES (3, 100203, 60, 80, 200, 20);
