-- A VCC tenant database (found through the VCC main database's tenant/data_source/db_server rows;
-- here database VCCTENANT on the same MariaDB). Only the tables and columns that the code's SQL uses.

-- Five9TenantData.loadVCCConnectors (ConnectorProcessor): the connectors of a campaign
-- (profiles.five9ProfileId); flags bit 34/38/42 = chat/email/social accepted.
CREATE TABLE connector (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  flags BIGINT NOT NULL DEFAULT 0,
  class_name VARCHAR(255),
  description VARCHAR(1024),
  domain_fk BIGINT,
  post_query TEXT,
  starting_connector_msg VARCHAR(255),
  url VARCHAR(2048),
  dispositions TEXT
);

CREATE TABLE pd_campaign_connectors (
  pd_campaign_fk BIGINT NOT NULL,
  connector_fk BIGINT NOT NULL
);
