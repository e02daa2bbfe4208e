-- The MySQL metadata tables the cn.thinkingdata programs read, in database ta.
-- servers/start.sh loads this file; it keeps rows already there.

-- Projects; status 1 means online (the custom.etl repair programs).
CREATE TABLE IF NOT EXISTS ta_project_info (
  project_id INT NOT NULL PRIMARY KEY,
  status INT
);

-- Events of each project (HeyueWholeDaysETLTask).
CREATE TABLE IF NOT EXISTS ta_event_info (
  event_id INT NOT NULL PRIMARY KEY,
  project_id INT,
  event_name VARCHAR(255)
);

-- Which properties each event carries (HeyueWholeDaysETLTask).
CREATE TABLE IF NOT EXISTS ta_event_property_mapping (
  event_id INT NOT NULL,
  prop_id INT NOT NULL
);

-- The column name of each property (HeyueWholeDaysETLTask).
CREATE TABLE IF NOT EXISTS ta_project_table_meta (
  prop_id INT NOT NULL PRIMARY KEY,
  column_name VARCHAR(255)
);

-- Users of project 9 (duplicate.data.handle.UserDupAccountProcess).
CREATE TABLE IF NOT EXISTS ta_user_9 (
  user_id BIGINT NOT NULL PRIMARY KEY,
  account_id VARCHAR(255)
);
