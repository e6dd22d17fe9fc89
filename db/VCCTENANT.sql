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

-- Five9TenantData.loadVCCConnectors (ConnectorProcessor after a transfer or an accepted item): the connectors of
-- a campaign (profiles.five9ProfileId) whose flags have the connector type's bit set (34/38/42 = chat/email/social
-- accepted); no rows, no connector runs.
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

-- Five9TenantData.saveItemDataSummaryInFive9FreedomV1 (VCC report of a closed item)
CREATE TABLE account_991541_multi_channel_data (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  user_fk BIGINT, user_group_fk BIGINT, campaign_fk BIGINT, parent_session_guid VARCHAR(64),
  session_guid VARCHAR(64), session_start_time BIGINT, session_end_time BIGINT, media_type_fk INT,
  disposition_fk BIGINT, work_item_status_fk BIGINT, handle_time BIGINT, progress_time BIGINT,
  resolution_time BIGINT, queue_time BIGINT, fcr_time BIGINT, interaction_type_fk INT,
  outreach_ind_fk INT, customer_id VARCHAR(64), after_work_time BIGINT, to_address VARCHAR(255),
  from_address VARCHAR(255), customer_name VARCHAR(255), customer_account VARCHAR(255),
  response_time BIGINT, accept_time BIGINT, source VARCHAR(64), external_id VARCHAR(255),
  media_source_fk INT, media_vendor_fk INT, flags BIGINT, offers_count INT, preview_duration BIGINT
);

-- Five9TenantData.saveItemDataSummaryInFive9FreedomV1 (REPLACE by id)
CREATE TABLE text_disposition (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255),
  domain_fk BIGINT
);

-- Five9TenantData.saveItemDataTransferInFive9FreedomV1 (VCC transfer record, action 41 / 42)
CREATE TABLE account_991541_multi_channel_action (
  session_guid VARCHAR(64), action_type INT, start_time BIGINT, from_user_fk BIGINT,
  to_user_fk BIGINT, to_user_group_fk BIGINT, to_campaign_fk BIGINT
);
