-- stubs/server/bg.sql: the map server stand-in's tiny test map.
-- The build turns it into target/server/bg.sqlite3 (sqlite3 target/server/bg.sqlite3 < stubs/server/bg.sql);
-- the stand-in serves that file as the base map that BaseFiles_Download saves as OFRM.Path/bg.sqlite3.
-- It holds every table and column that Map_DB (and MM_Settings_Dialog through it) reads, with just
-- enough rows for the jobs: two cities, a quarter, three streets that meet (A -> B -> C), house
-- numbers, a POI, a bus stop, two moving methods with their routing methods.
-- Conventions, as the Java code reads them:
--   * No INTEGER PRIMARY KEY: the code reads rowid, so every INSERT gives its rowid explicitly.
--   * Names per map language: a column named after OFRM.MapLang (en, bg) in cities, regions,
--     countries, kvartali, object_types, object_types_categories, map_attributes, moving_methods,
--     routing_methods; objects point to their name in attribute_values through <MapLang>_name_id.
--   * attribute_values is FTS4 (Map_DB searches it with "value MATCH ..."; FTS5 is not used), with the
--     unicode61 tokenizer so that a search in lower case also finds Cyrillic names ("витоша").
--   * Coordinates are integers, degrees * 1e7 (OFRM.Multiplier). objects.lat/lon is the first point of
--     the object; objects.coords holds the following points as little-endian int32 pairs lat,lon.
--     A point object repeats its own point once in coords (get_map_object fails on a NULL blob).
--   * House numbers: attributes l_adr / r_adr on a street = numbers on the left / right side of the
--     way in its drawn direction, as "first-last" (odd on the left, even on the right); postcode too.
--   * Moving methods are numbered from 1 without gaps (the settings screens index them as id-1);
--     the "straight line" routing method is not stored: get_routing_methods adds it as entry 0.
--   * PRAGMA KEY is a no-op here: the file is not encrypted.

-- Places ------------------------------------------------------------------------------------------
CREATE TABLE countries (en TEXT, bg TEXT, lat INTEGER, lon INTEGER);
INSERT INTO countries (rowid, en, bg, lat, lon) VALUES (1, 'Bulgaria', 'България', 427339000, 254858000);

CREATE TABLE regions (en TEXT, bg TEXT, country_id INTEGER, lat INTEGER, lon INTEGER);
INSERT INTO regions (rowid, en, bg, country_id, lat, lon) VALUES
	(1, 'Sofia City', 'София-град', 1, 426977000, 233219000),
	(2, 'Plovdiv', 'Пловдив', 1, 421354000, 247453000);

-- state_id 0: Bulgaria has no states.
CREATE TABLE cities (en TEXT, bg TEXT, lat INTEGER, lon INTEGER, country_id INTEGER, state_id INTEGER, region_id INTEGER);
INSERT INTO cities (rowid, en, bg, lat, lon, country_id, state_id, region_id) VALUES
	(1, 'Sofia', 'София', 426977000, 233219000, 1, 0, 1),
	(2, 'Plovdiv', 'Пловдив', 421354000, 247453000, 1, 0, 2);

CREATE TABLE kvartali (en TEXT, bg TEXT, lat INTEGER, lon INTEGER, country_id INTEGER, state_id INTEGER, region_id INTEGER, city_id INTEGER);
INSERT INTO kvartali (rowid, en, bg, lat, lon, country_id, state_id, region_id, city_id) VALUES
	(1, 'Sredets', 'Средец', 426920000, 233240000, 1, 0, 1, 1);

-- Routing classes, moving and routing methods -----------------------------------------------------
-- map_attributes is keyed by id_map_attributes (kept equal to rowid); type 1 = road class, 2 = alarm.
CREATE TABLE map_attributes (id_map_attributes INTEGER, type INTEGER, en TEXT, bg TEXT);
INSERT INTO map_attributes (rowid, id_map_attributes, type, en, bg) VALUES
	(1, 1, 1, 'Main roads', 'Главни пътища'),
	(2, 2, 1, 'Residential streets', 'Улици'),
	(3, 3, 1, 'Footways', 'Пешеходни алеи'),
	(4, 4, 2, 'Speed cameras', 'Камери за скорост');

CREATE TABLE moving_methods (en TEXT, bg TEXT, size_filter INTEGER, enter_one_way INTEGER, enter_forbidden INTEGER);
INSERT INTO moving_methods (rowid, en, bg, size_filter, enter_one_way, enter_forbidden) VALUES
	(1, 'Car', 'Кола', 1, 0, 0),
	(2, 'Pedestrian', 'Пешеходец', 0, 1, 1);

CREATE TABLE routing_methods (en TEXT, bg TEXT);
INSERT INTO routing_methods (rowid, en, bg) VALUES
	(1, 'Fastest', 'Най-бърз'),
	(2, 'Shortest', 'Най-кратък');

-- Which routing method (name_id = routing_methods.rowid) a moving method (mm_id) offers; type 1 = fastest, 2 = shortest.
CREATE TABLE compatibility (mm_id INTEGER, name_id INTEGER, type INTEGER);
INSERT INTO compatibility (rowid, mm_id, name_id, type) VALUES
	(1, 1, 1, 1),
	(2, 1, 2, 2),
	(3, 2, 2, 2);

-- Per moving method and map attribute: value > 1 is listed in MM_Settings_Dialog, and its reset sets
-- routing = (value between 1 and 3); routing = 1 lets is_allowed_routing pass, notify = 1 lets has_alarm pass.
CREATE TABLE mm_routing (mm_id INTEGER, attribute_id INTEGER, value INTEGER, routing INTEGER, notify INTEGER);
INSERT INTO mm_routing (rowid, mm_id, attribute_id, value, routing, notify) VALUES
	(1, 1, 1, 2, 1, 0),
	(2, 1, 2, 2, 1, 0),
	(3, 1, 3, 5, 0, 0),
	(4, 1, 4, 2, 1, 1),
	(5, 2, 1, 2, 1, 0),
	(6, 2, 2, 2, 1, 0),
	(7, 2, 3, 2, 1, 0),
	(8, 2, 4, 1, 0, 0);

-- Object types ------------------------------------------------------------------------------------
CREATE TABLE object_types_categories (en TEXT, bg TEXT, searchable INTEGER, searchable_by_category INTEGER,
	s_name INTEGER, s_address INTEGER, s_crossing INTEGER, routing INTEGER, alarm INTEGER, is_poi INTEGER,
	has_elevation INTEGER, is_city INTEGER, is_address INTEGER, is_block INTEGER, is_river INTEGER, is_ramp INTEGER,
	is_highway INTEGER, is_emergency INTEGER, is_public_transport INTEGER, is_topo INTEGER, is_danger INTEGER);
INSERT INTO object_types_categories (rowid, en, bg, searchable, searchable_by_category, s_name, s_address, s_crossing,
	routing, alarm, is_poi, has_elevation, is_city, is_address, is_block, is_river, is_ramp, is_highway, is_emergency,
	is_public_transport, is_topo, is_danger) VALUES
	(1, 'Roads', 'Пътища', 1, 0, 1, 1, 1, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0),
	(2, 'Food and drink', 'Храна и напитки', 1, 1, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
	(3, 'Public transport', 'Градски транспорт', 1, 1, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0),
	(4, 'Speed cameras', 'Камери за скорост', 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1);

-- type: 0 point, 1 line. name_id 'STOP' is the bus stop type Map_DB looks for.
-- map_attributes_id: comma-separated map_attributes ids, checked against mm_routing for routing.
CREATE TABLE object_types (en TEXT, bg TEXT, type INTEGER, name_id TEXT, category_id INTEGER,
	visible_map_levels TEXT, label_visible_map_levels TEXT, conflict_priority INTEGER, label_conflict_priority INTEGER,
	force_icon_draw INTEGER, force_label_draw INTEGER, show_one_way_arrows INTEGER, show_direction INTEGER,
	draw_priority INTEGER, map_attributes_id TEXT);
INSERT INTO object_types (rowid, en, bg, type, name_id, category_id, visible_map_levels, label_visible_map_levels,
	conflict_priority, label_conflict_priority, force_icon_draw, force_label_draw, show_one_way_arrows, show_direction,
	draw_priority, map_attributes_id) VALUES
	(1, 'Main road', 'Главен път', 1, 'PRIMARY', 1, '10,11,12,13,14,15,16,17,18', '13,14,15,16,17,18', 8, 8, 0, 1, 1, 0, 8, '1'),
	(2, 'Street', 'Улица', 1, 'RESIDENTIAL', 1, '13,14,15,16,17,18', '15,16,17,18', 5, 5, 0, 0, 1, 0, 5, '2'),
	(3, 'Footway', 'Пешеходна алея', 1, 'FOOTWAY', 1, '15,16,17,18', '16,17,18', 2, 2, 0, 0, 0, 0, 2, '3'),
	(4, 'Restaurant', 'Ресторант', 0, 'RESTAURANT', 2, '15,16,17,18', '16,17,18', 3, 3, 1, 0, 0, 0, 9, NULL),
	(5, 'Bus stop', 'Спирка', 0, 'STOP', 3, '15,16,17,18', '17,18', 4, 4, 1, 0, 0, 0, 9, NULL),
	(6, 'Speed camera', 'Камера за скорост', 0, 'SPEED_CAMERA', 4, '14,15,16,17,18', '17,18', 6, 6, 1, 0, 0, 1, 9, '4');

-- Attributes: names and attribute values ----------------------------------------------------------
CREATE VIRTUAL TABLE attribute_values USING fts4 (value, tokenize=unicode61);
INSERT INTO attribute_values (rowid, value) VALUES
	(1, 'Vitosha Boulevard'), (2, 'бул. Витоша'),
	(3, 'Patriarh Evtimiy Boulevard'), (4, 'бул. Патриарх Евтимий'),
	(5, 'Graf Ignatiev Street'), (6, 'ул. Граф Игнатиев'),
	(7, 'Ivan Vazov Street'), (8, 'ул. Иван Вазов'),
	(9, 'Old House Tavern'), (10, 'Механа Старата къща'),
	(11, 'Alabin'), (12, 'Алабин'),
	(20, '1000'), (21, '4000'),
	(22, '1-41'), (23, '2-42'), (24, '1-29'), (25, '2-30'), (26, '1-19'), (27, '2-20'), (28, '1-15'), (29, '2-16'),
	(30, '50'), (31, '30'), (32, '2,2'), (33, 'F1');

-- maxspeed is in km/h (the Java code takes speed limits from the map library, not from here);
-- lanes = "forward,reverse"; alarm_id "F1" = speed camera 1 of speed.sqlite3, forward direction.
CREATE TABLE attribute_types (type_name TEXT);
INSERT INTO attribute_types (rowid, type_name) VALUES
	(1, 'postcode'), (2, 'l_adr'), (3, 'r_adr'), (4, 'maxspeed'), (5, 'lanes'), (6, 'alarm_id');

CREATE TABLE attributes (attribute_type_id INTEGER, attribute_value_id INTEGER);
INSERT INTO attributes (rowid, attribute_type_id, attribute_value_id) VALUES
	(1, 1, 20), (2, 1, 21),
	(3, 2, 22), (4, 3, 23), (5, 2, 24), (6, 3, 25), (7, 2, 26), (8, 3, 27), (9, 2, 28), (10, 3, 29),
	(11, 4, 30), (12, 4, 31), (13, 5, 32), (14, 6, 33);

-- Objects -----------------------------------------------------------------------------------------
-- Streets meet end to start: 101 ends where 102 starts (42.6895, 23.3195), 102 ends where 103 starts
-- (42.6906, 23.3280). 104 is in Plovdiv. The stop 106 sits on the middle node of 101.
--   101 Vitosha:          42.6966,23.3213 -> 42.6930,23.3204 -> 42.6895,23.3195
--   102 Patriarh Evtimiy: 42.6895,23.3195 -> 42.6901,23.3240 -> 42.6906,23.3280
--   103 Graf Ignatiev:    42.6906,23.3280 -> 42.6928,23.3295 -> 42.6945,23.3308
--   104 Ivan Vazov:       42.1445,24.7460 -> 42.1420,24.7490 -> 42.1395,24.7515
--   105 tavern (POI):     42.6940,23.3222      106 stop Alabin: 42.6930,23.3204
CREATE TABLE objects (en_name_id INTEGER, bg_name_id INTEGER, type_id INTEGER, city_id INTEGER, kvartal_id INTEGER,
	lat INTEGER, lon INTEGER, coords BLOB);
INSERT INTO objects (rowid, en_name_id, bg_name_id, type_id, city_id, kvartal_id, lat, lon, coords) VALUES
	(101, 1, 2, 1, 1, 1, 426966000, 233213000, X'506F72192069E60D98E67119F845E60D'),
	(102, 3, 4, 1, 1, 1, 426895000, 233195000, X'08FE7119C0F5E60D901172190092E70D'),
	(103, 5, 6, 2, 1, 1, 426906000, 233280000, X'8067721998CCE70DE8A9721960FFE70D'),
	(104, 7, 8, 2, 2, 0, 421445000, 247460000, X'E05B1E19D065C00E38FA1D1978C7C00E'),
	(105, 9, 10, 4, 1, 1, 426940000, 233222000, X'6096721970AFE60D'),
	(106, 11, 12, 5, 1, 1, 426930000, 233204000, X'506F72192069E60D');

CREATE TABLE object_attributes (object_id INTEGER, attribute_id INTEGER);
INSERT INTO object_attributes (rowid, object_id, attribute_id) VALUES
	(1, 101, 1), (2, 101, 3), (3, 101, 4), (4, 101, 12),
	(5, 102, 1), (6, 102, 5), (7, 102, 6), (8, 102, 11), (9, 102, 13), (10, 102, 14),
	(11, 103, 1), (12, 103, 7), (13, 103, 8), (14, 103, 12),
	(15, 104, 2), (16, 104, 9), (17, 104, 10), (18, 104, 12),
	(19, 105, 1);
