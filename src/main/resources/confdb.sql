-- Configuration database. Run on every connection, so every statement may run again.
-- A schedule: one source database (JDBC), the DataType name of its tracks and its time window.
CREATE TABLE IF NOT EXISTS DB_SCHEDULER (ID INT PRIMARY KEY, DB_TYPE VARCHAR(20), URL VARCHAR(500),
  USER_NAME VARCHAR(100), PASSWORD VARCHAR(100), DATA_TYPE VARCHAR(50), START_TIME VARCHAR(19), END_TIME VARCHAR(19));
-- The source tables of a schedule.
CREATE TABLE IF NOT EXISTS DB_TABLE (ID INT PRIMARY KEY, SCHEDULER_ID INT, TABLE_NAME VARCHAR(100));
-- The columns read from a table, in SORT_NO order (the first is the track id): the WifiTrack field
-- each fills and its inputFieldType name (TIME columns are timestamps and pick the time window).
CREATE TABLE IF NOT EXISTS INPUT_FIELD (ID INT PRIMARY KEY, TABLE_ID INT, FIELD_NAME VARCHAR(100),
  AS_FIELD VARCHAR(100), FIELD_TYPE VARCHAR(20), SORT_NO INT);
-- Wifi track counts per wifiId and day (yyyyMMdd), current to UPDATE_TIME.
CREATE TABLE IF NOT EXISTS WIFI_COUNT (WIFI_ID VARCHAR(100), COUNT_DATE VARCHAR(8), TOTAL BIGINT,
  UPDATE_TIME VARCHAR(19), PRIMARY KEY (WIFI_ID, COUNT_DATE));
-- Source wifiIds and the wifiIds they stand for.
CREATE TABLE IF NOT EXISTS WIFI_TO_WIFI (SOURCE_WIFI_ID VARCHAR(100) PRIMARY KEY, WIFI_ID VARCHAR(100));
