-- Rows of the catalog of the app elnefen, served by the stand-in content service as a SQLite file at /catalog/elnefen.
-- Stands in for the publisher's catalog database: the tables and columns are those that
-- CatalogDataSource reads. Flags are the text 'true'/'false'; dates use yyyy-MM-dd HH:mm:ss.S.
CREATE TABLE publisher (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE magazine (id TEXT PRIMARY KEY, publisher_id INTEGER, name TEXT, release_period TEXT, sharing_url TEXT);
CREATE TABLE issue (id INTEGER PRIMARY KEY, issue_code TEXT, magazine_id TEXT, year INTEGER, number INTEGER,
    label TEXT, teaser TEXT, sku TEXT, language TEXT, test TEXT, free TEXT, published TEXT, summary TEXT,
    preview TEXT, release_date TEXT, latest_export TEXT, release_id INTEGER, release_rank INTEGER);
CREATE TABLE category (id INTEGER PRIMARY KEY, parent INTEGER, type TEXT, item TEXT, position INTEGER);
CREATE TABLE category_localization (category_id INTEGER, language TEXT, item TEXT);
CREATE TABLE subscription (sku TEXT, app_name TEXT, magazine TEXT, name TEXT, duration INTEGER,
    duration_unit TEXT, active TEXT, store TEXT);
CREATE TABLE purchaseable_product (content_sku TEXT, product_sku TEXT, store TEXT, type TEXT);
CREATE TABLE issue_properties (issue_id INTEGER, name TEXT, value TEXT);
CREATE TABLE issue_reader_properties (issue_id INTEGER, h_direction INTEGER, v_direction INTEGER,
    landscape_pages INTEGER, portrait_pages INTEGER);

INSERT INTO publisher VALUES (1, 'El Nefen Media');

INSERT INTO magazine VALUES ('home', 1, 'El Nefen Home', 'monthly', 'http://127.0.0.1:8765/web/index.html');
INSERT INTO magazine VALUES ('garden', 1, 'El Nefen Garden', 'quarterly', 'http://127.0.0.1:8765/web/index.html');

-- HOME-2024-01 is free and carries articles, tools and extras; the other two are paid, with preview pages.
INSERT INTO issue VALUES (1001, 'HOME-2024-01', 'home', 2024, 1, 'March 2024', 'A brighter kitchen and balcony herbs',
    'home_2024_01', 'en', 'false', 'true', 'true', 'true', 'false', '2024-03-01 08:00:00.0', '2024-03-01 08:00:00.0', 1, 1);
INSERT INTO issue VALUES (1002, 'HOME-2024-02', 'home', 2024, 2, 'April 2024', 'Spring colours for small spaces',
    'home_2024_02', 'en', 'false', 'false', 'true', 'false', 'true', '2024-04-01 08:00:00.0', '2024-04-01 08:00:00.0', 2, 1);
INSERT INTO issue VALUES (2001, 'GARDEN-2024-01', 'garden', 2024, 1, 'Spring 2024', 'Seeds, soil and watering',
    'garden_2024_01', 'en', 'false', 'false', 'true', 'false', 'true', '2024-03-15 08:00:00.0', '2024-03-15 08:00:00.0', 3, 1);
-- HOME-2024-T1 is marked test: only the test catalog (its password in elnefen.test-password) holds it.
INSERT INTO issue VALUES (1003, 'HOME-2024-T1', 'home', 2024, 3, 'Test issue', 'A layout being tried out',
    'home_2024_t1', 'en', 'true', 'true', 'true', 'false', 'false', '2024-05-01 08:00:00.0', '2024-05-01 08:00:00.0', 4, 1);

INSERT INTO category VALUES (1, NULL, 'category', 'Magazines', 1);
INSERT INTO category VALUES (2, 1, 'magazine', 'home', 1);
INSERT INTO category VALUES (3, 1, 'magazine', 'garden', 2);
INSERT INTO category_localization VALUES (1, 'en', 'Magazines');
INSERT INTO category_localization VALUES (1, 'it', 'Riviste');

INSERT INTO subscription VALUES ('home_monthly', 'elnefen', 'home', 'El Nefen Home, one month', 1, 'month', 'true', 'all');
INSERT INTO subscription VALUES ('home_yearly', 'elnefen', 'home', 'El Nefen Home, one year', 1, 'year', 'true', 'all');

-- The paid April issue as the Samsung store sells it: group id (purchases.samsungGroupId) and item id.
INSERT INTO purchaseable_product VALUES ('home_2024_02', '100000100001.000001000002', 'samsung', 'issue');

INSERT INTO issue_reader_properties VALUES (1001, 1, 0, 2, 1);
INSERT INTO issue_reader_properties VALUES (1002, 1, 0, 2, 1);
INSERT INTO issue_reader_properties VALUES (2001, 1, 0, 2, 1);
INSERT INTO issue_reader_properties VALUES (1003, 1, 0, 2, 1);
