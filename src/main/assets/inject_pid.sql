-- Legacy databases come without the access restriction table;
CREATE TABLE IF NOT EXISTS access_restrictions (object_serial INTEGER);
