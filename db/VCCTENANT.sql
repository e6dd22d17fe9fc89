-- VCC tenant database (VCC main database: tenant.db_name on db_server host:port; Five9TenantData).
-- Only the tables and columns that the code's SQL uses.

-- Five9TenantData.saveItemDataTransferInFive9FreedomV1 (transfer to agent 42 / to group 41): the table
-- is named after the VCC account (tenant.account_fk); account 1 here.
CREATE TABLE account_1_multi_channel_action (
  session_guid VARCHAR(64) NOT NULL,
  action_type INT NOT NULL,
  start_time BIGINT NOT NULL,
  from_user_fk BIGINT,
  to_user_fk BIGINT,
  to_user_group_fk BIGINT,
  to_campaign_fk BIGINT
);

-- Five9TenantData.loadVCCConnectors (ConnectorProcessor after a transfer): no rows, no connector runs
CREATE TABLE connector (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  flags BIGINT NOT NULL DEFAULT 0,
  class_name VARCHAR(255),
  description VARCHAR(1024),
  domain_fk BIGINT,
  post_query TEXT,
  starting_connector_msg TEXT,
  url VARCHAR(1024),
  dispositions TEXT
);
CREATE TABLE pd_campaign_connectors (
  pd_campaign_fk BIGINT NOT NULL,
  connector_fk BIGINT NOT NULL
);
