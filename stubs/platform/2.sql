INSERT INTO events VALUES (3, 'E300', 'session', 'Closing panel');
UPDATE info SET db_version = 2 WHERE serial = 1;
