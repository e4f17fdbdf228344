-- stubs/server/speed.sql: the map server stand-in's tiny speed-camera feature file.
-- The build turns it into target/server/speed.sqlite3: the file of feature bg_police_cam_sub
-- (OFRM.Features[6]), saved as OFRM.Path/speed.sqlite3 and attached to the map as "speed"
-- (Map_DB.attach_db(path, "speed")). It has the map's object and attribute tables, same columns
-- and conventions as bg.sql (rowids given explicitly, coordinates = degrees * 1e7, coords =
-- little-endian int32 lat,lon pairs, attribute_values is FTS4).
-- Street 102 of bg.sqlite3 (Patriarh Evtimiy) carries alarm_id "F1"; get_alarm_object_id(1) finds the
-- object here whose object_id attribute is '1', and its alarm_speed / alarm_meters attributes are read.
-- Object rowids start at 9001 so that they never meet the map's own object ids in Map_DB's UNIONs.

CREATE VIRTUAL TABLE attribute_values USING fts4 (value, tokenize=unicode61);
INSERT INTO attribute_values (rowid, value) VALUES
	(1, 'Speed camera Patriarh Evtimiy'), (2, 'Камера бул. Патриарх Евтимий'),
	(3, '1'), (4, '50'), (5, '150');

CREATE TABLE attribute_types (type_name TEXT);
INSERT INTO attribute_types (rowid, type_name) VALUES (1, 'object_id'), (2, 'alarm_speed'), (3, 'alarm_meters');

CREATE TABLE attributes (attribute_type_id INTEGER, attribute_value_id INTEGER);
INSERT INTO attributes (rowid, attribute_type_id, attribute_value_id) VALUES (1, 1, 3), (2, 2, 4), (3, 3, 5);

-- type_id 6 = 'Speed camera' in bg.sqlite3's object_types; the camera stands at 42.6901,23.3240 on street 102.
CREATE TABLE objects (en_name_id INTEGER, bg_name_id INTEGER, type_id INTEGER, city_id INTEGER, kvartal_id INTEGER,
	lat INTEGER, lon INTEGER, coords BLOB);
INSERT INTO objects (rowid, en_name_id, bg_name_id, type_id, city_id, kvartal_id, lat, lon, coords) VALUES
	(9001, 1, 2, 6, 1, 1, 426901000, 233240000, X'08FE7119C0F5E60D');

CREATE TABLE object_attributes (object_id INTEGER, attribute_id INTEGER);
INSERT INTO object_attributes (rowid, object_id, attribute_id) VALUES (1, 9001, 1), (2, 9001, 2), (3, 9001, 3);
