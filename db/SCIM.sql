-- SCC database (tenant id -1 and, in this plainest form, every tenant).
-- Only the tables and columns that the code's SQL uses.

CREATE TABLE system_resources (
  id INT NOT NULL PRIMARY KEY,
  host VARCHAR(255),
  port INT,
  resource_type INT,
  vcc_dc_id BIGINT
);

CREATE TABLE profiles (
  id BIGINT NOT NULL PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  groupId BIGINT,
  deletiontime BIGINT NOT NULL DEFAULT 0,
  twitterAccesstoken VARCHAR(255),
  twitterAccessTokenSecrect VARCHAR(255)
);

CREATE TABLE users (
  id BIGINT NOT NULL PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  email VARCHAR(255),
  fname VARCHAR(100),
  lname VARCHAR(100),
  deletionTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE socialitems (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  profileId BIGINT,
  groupId BIGINT,
  workedById BIGINT,
  wasResponded INT NOT NULL DEFAULT 0,
  dispositionId BIGINT NOT NULL DEFAULT 0,
  assignedTime BIGINT NOT NULL DEFAULT 0,
  resDate BIGINT NOT NULL DEFAULT 0,
  title VARCHAR(1024),
  startTime BIGINT NOT NULL DEFAULT 0,
  url VARCHAR(1024),
  videoURL VARCHAR(1024)
);

CREATE TABLE socialitemsdata (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  fullData MEDIUMTEXT
);

CREATE TABLE socialitemsreplies (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  parentId VARCHAR(64) NOT NULL,
  tenantId BIGINT NOT NULL,
  replyTime BIGINT NOT NULL DEFAULT 0,
  title VARCHAR(1024),
  replyText MEDIUMTEXT,
  toAddresses TEXT,
  ccAddresses TEXT
);

CREATE TABLE author (
  id VARCHAR(64) NOT NULL,
  personId VARCHAR(64) NOT NULL,
  tenantId BIGINT NOT NULL,
  name VARCHAR(255),
  firstName VARCHAR(255),
  lastName VARCHAR(255),
  email VARCHAR(255),
  PRIMARY KEY (tenantId, id)
);

CREATE TABLE authoraccounts (
  id VARCHAR(64) NOT NULL,
  personId VARCHAR(64) NOT NULL,
  tenantId BIGINT NOT NULL,
  type VARCHAR(32) NOT NULL,
  user VARCHAR(255),
  fullname VARCHAR(255),
  imageURL VARCHAR(1024),
  profileURL VARCHAR(1024),
  relation INT NOT NULL DEFAULT 0,
  PRIMARY KEY (tenantId, id, type)
);

CREATE TABLE contacts (
  personId VARCHAR(64) NOT NULL,
  five9domainId BIGINT NOT NULL,
  five9Id BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (personId, five9domainId)
);

CREATE TABLE contactfields (
  tenantId BIGINT NOT NULL,
  domainId VARCHAR(64) NOT NULL,
  name VARCHAR(128) NOT NULL,
  fieldId VARCHAR(64),
  isEmail TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (tenantId, domainId, name)
);

CREATE TABLE slahours (
  tenantId BIGINT NOT NULL,
  weekday TINYINT NOT NULL,
  startMinute SMALLINT NOT NULL,
  endMinute SMALLINT NOT NULL
);

CREATE TABLE usernotifications (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  userId BIGINT NOT NULL,
  message TEXT,
  expirationTime BIGINT NOT NULL,
  notified TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE serviceendpoints (
  tenantId BIGINT NOT NULL,
  serviceName VARCHAR(64) NOT NULL,
  location VARCHAR(64),
  url VARCHAR(1024) NOT NULL
);
