-- Rows of the issue descriptor (issue.sqlite, served zipped by the stand-in content service at /issue/{code}/).
-- Stands in for the publisher's descriptor of HOME-2024-01: the tables and columns are those that
-- IssueDataSource reads. Area x, y, width and height are fractions of the page (x_norm = y_norm = 1): the app
-- places in-place views and icons at x * page width, and hit-tests taps at x * page width / x_norm.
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

INSERT INTO page VALUES (100101, 1001, 1, '1', 'true', 595, 842, 'false');
INSERT INTO page VALUES (100102, 1001, 2, '2', 'true', 595, 842, 'false');
INSERT INTO page VALUES (100103, 1001, 3, '3', 'false', 595, 842, 'false');
INSERT INTO page VALUES (100104, 1001, 4, '4', 'false', 595, 842, 'false');

INSERT INTO section VALUES (1, 1001, 1, 'Living');
INSERT INTO section VALUES (2, 1001, 2, 'Garden');

INSERT INTO article VALUES (1, 1001, 1, 'article', 'A brighter kitchen', 'Anna Rossi',
    'Three small changes that bring light into the kitchen.', 'true');
INSERT INTO article VALUES (2, 1001, 2, 'article', 'Balcony herbs', 'Marco Bianchi',
    'Basil, mint and thyme on one square metre.', 'true');
INSERT INTO article VALUES (3, 1001, 1, 'article', 'Editorial', 'The editors',
    'What this issue is about.', 'true');
INSERT INTO article_page VALUES (3, 100101);
INSERT INTO article_page VALUES (1, 100102);
INSERT INTO article_page VALUES (2, 100103);
INSERT INTO article_page VALUES (2, 100104);

-- Page 1: link, in-depth popup, link to page 3.
INSERT INTO area VALUES (11, 100101, 0.10, 0.36, 1, 1, 0.134, 0.095, 'extra');
INSERT INTO area VALUES (12, 100101, 0.34, 0.36, 1, 1, 0.134, 0.095, 'extra');
INSERT INTO area VALUES (13, 100101, 0.07, 0.83, 1, 1, 0.866, 0.095, 'extra');
INSERT INTO extra_content VALUES (100101, 11, 'link', 'Our website', 'Opens the magazine site', 'default', 'icon', 'false', 'false', NULL,
    '{"items":[{"id":11,"baseUri":"http://127.0.0.1:8765/web/index.html"}]}');
INSERT INTO extra_content VALUES (100101, 12, 'indepthPopup', 'In depth', 'More about this issue', 'default', 'icon', 'true', 'false', NULL,
    '{"items":[{"id":12,"text":"This issue was printed on recycled paper."}]}');
INSERT INTO extra_content VALUES (100101, 13, 'pageLink', 'Go to the garden', NULL, 'default', 'clear', 'true', 'false', NULL,
    '{"items":[{"id":13,"fileName":"3"}]}');

-- Page 2: rich text of article 1, in-place gallery, audio.
INSERT INTO area VALUES (21, 100102, 0.07, 0.24, 1, 1, 0.866, 0.356, 'extra');
INSERT INTO area VALUES (22, 100102, 0.10, 0.67, 1, 1, 0.40, 0.21, 'extra');
INSERT INTO area VALUES (23, 100102, 0.67, 0.67, 1, 1, 0.134, 0.095, 'extra');
INSERT INTO extra_content VALUES (100102, 21, 'richText', 'Read the article', NULL, 'default', 'clear', 'true', 'false', NULL,
    '{"items":[{"id":21,"fileName":"1","fragment":"intro"}]}');
INSERT INTO extra_content VALUES (100102, 22, 'gallery', 'Kitchen gallery', NULL, 'default', 'inplace', 'true', 'false', NULL,
    '{"items":[{"id":22,"fileName":"gallery1.png","caption":"Before"},{"id":221,"fileName":"gallery2.png","caption":"After"}]}');
INSERT INTO extra_content VALUES (100102, 23, 'audio', 'Listen', 'A short tone', 'default', 'icon', 'true', 'false', NULL,
    '{"items":[{"id":23,"fileName":"tone.wav"}]}');

-- Page 3: in-place video, html (bundled folder), in-place 360 photo.
INSERT INTO area VALUES (31, 100103, 0.07, 0.55, 1, 1, 0.42, 0.25, 'extra');
INSERT INTO area VALUES (32, 100103, 0.34, 0.36, 1, 1, 0.134, 0.095, 'extra');
INSERT INTO area VALUES (33, 100103, 0.51, 0.55, 1, 1, 0.42, 0.25, 'extra');
INSERT INTO extra_content VALUES (100103, 31, 'video', 'Watch', 'Planting basil', 'default', 'inplace', 'true', 'false', NULL,
    '{"items":[{"id":31,"fileName":"basil.mp4"}]}');
INSERT INTO extra_content VALUES (100103, 32, 'html', 'Herb calendar', NULL, 'default', 'icon', 'true', 'false', NULL,
    '{"items":[{"id":32,"isAsset":true,"fileName":"calendar","indexFile":"index.html"}]}');
INSERT INTO extra_content VALUES (100103, 33, 'photo360', 'The balcony', NULL, 'default', 'inplace', 'true', 'false', NULL,
    '{"items":[{"id":33,"fileName":"panorama.png"}]}');

-- Page 4: attachment, interactive test, a group of three extras (the group's items are extra_content rows
-- with group_id 43, looked up by their area ids), and a restricted video (shown only to restricted users or
-- in a test catalog).
INSERT INTO area VALUES (41, 100104, 0.10, 0.36, 1, 1, 0.134, 0.095, 'extra');
INSERT INTO area VALUES (42, 100104, 0.34, 0.36, 1, 1, 0.134, 0.095, 'extra');
INSERT INTO area VALUES (43, 100104, 0.57, 0.36, 1, 1, 0.134, 0.095, 'extra');
INSERT INTO area VALUES (44, 100104, 0.07, 0.59, 1, 1, 0.866, 0.238, 'zoom');
INSERT INTO area VALUES (45, 100104, 0.80, 0.36, 1, 1, 0.134, 0.095, 'extra');
INSERT INTO extra_content VALUES (100104, 41, 'fileAttachment', 'Kitchen guide', 'PDF, one page', 'default', 'icon', 'true', 'false', NULL,
    '{"items":[{"id":41,"fileName":"guide.pdf"}]}');
INSERT INTO extra_content VALUES (100104, 42, 'digitest', 'Quiz', 'Three questions', 'default', 'icon', 'true', 'false', NULL,
    '{"items":[{"id":42,"filePath":"quiz","fileName":"index.html"}]}');
INSERT INTO extra_content VALUES (100104, 43, 'group', 'More', NULL, 'default', 'icon', 'true', 'false', NULL,
    '{"items":[{"id":431},{"id":432},{"id":433}]}');
INSERT INTO extra_content VALUES (100104, 431, 'link', 'Write to the seed shop', NULL, 'default', 'icon', 'false', 'false', 43,
    '{"items":[{"id":431,"baseUri":"mailto:shop@example.com"}]}');
INSERT INTO extra_content VALUES (100104, 432, 'indepthPopup', 'Tip', NULL, 'default', 'icon', 'true', 'false', 43,
    '{"items":[{"id":432,"text":"Water herbs in the morning."}]}');
INSERT INTO extra_content VALUES (100104, 433, 'gallery', 'Herb photos', NULL, 'default', 'icon', 'true', 'false', 43,
    '{"items":[{"id":433,"fileName":"gallery1.png","caption":"Basil"},{"id":434,"fileName":"gallery2.png","caption":"Mint"}]}');
INSERT INTO extra_content VALUES (100104, 45, 'video', 'Interview', 'Not available in this region', 'default', 'icon', 'true', 'true', NULL,
    '{"items":[{"id":45,"fileName":"basil.mp4"}]}');
