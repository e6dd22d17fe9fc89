-- VCC main database (five9_primary_connection). Only the tables and columns that the code's SQL uses.

CREATE TABLE contact (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  domain_fk BIGINT,
  first_name VARCHAR(255),
  last_name VARCHAR(255),
  email VARCHAR(255)
);

-- Five9DataManager.loadFive9TExtentsFlags (through KafkaEventGenerator's data-services flag on
-- every agent status publish; queried with domain 0 for a plain tenant: no row, flags 0)
CREATE TABLE extents (
  account_fk BIGINT NOT NULL,
  flags BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE tenant (
  id BIGINT NOT NULL PRIMARY KEY,
  account_fk BIGINT NOT NULL,
  db_name VARCHAR(64),
  ds_name VARCHAR(64)
);

CREATE TABLE partition_domains (
  partition_fk BIGINT NOT NULL,
  domain_fk BIGINT NOT NULL
);

-- Five9DataManager: the message publisher cluster settings read by MessagePublisherManager
CREATE TABLE cluster (id BIGINT NOT NULL PRIMARY KEY, cluster_role_fk BIGINT NOT NULL);
CREATE TABLE domain_clusters (domain_fk BIGINT NOT NULL, cluster_fk BIGINT NOT NULL);
CREATE TABLE provider_clusters (provider_fk BIGINT NOT NULL, cluster_fk BIGINT NOT NULL);
CREATE TABLE provider_partitions (provider_fk BIGINT NOT NULL, partition_fk BIGINT NOT NULL);
CREATE TABLE cluster_member (cluster_fk BIGINT NOT NULL, data_center_fk BIGINT NOT NULL, host VARCHAR(255) NOT NULL, port INT NOT NULL, state VARCHAR(32) NOT NULL);
CREATE TABLE cluster_properties (cluster_fk BIGINT NOT NULL, data_center_fk BIGINT NOT NULL, grp VARCHAR(255) NOT NULL, name VARCHAR(255) NOT NULL, value VARCHAR(1024) NOT NULL);

-- Five9DataManager.loadFive9TenantDatasourceInformation (connectors, ConnectorProcessor): finds the
-- VCC tenant database of the domain named as the SCC tenant. Both queries must run; the first
-- (through domain_host, host and provider) finds no row when the domain has no domain_host row,
-- then the second takes host and port from the partition's data_source and db_server.
CREATE TABLE account (id BIGINT NOT NULL PRIMARY KEY, contact_fk BIGINT);
CREATE TABLE domain (id BIGINT NOT NULL PRIMARY KEY, name VARCHAR(255) NOT NULL, domain_host_fk BIGINT, bkp_domain_host_fk BIGINT);
CREATE TABLE domain_host (id BIGINT NOT NULL PRIMARY KEY, host_fk BIGINT);
CREATE TABLE host (id BIGINT NOT NULL PRIMARY KEY, provider_fk BIGINT);
CREATE TABLE provider (id BIGINT NOT NULL PRIMARY KEY);
CREATE TABLE data_source (name VARCHAR(64) NOT NULL PRIMARY KEY, primary_db_server_fk BIGINT);
CREATE TABLE db_server (id BIGINT NOT NULL PRIMARY KEY, host VARCHAR(255), port INT);
CREATE TABLE primary_db_server (db_server_fk BIGINT NOT NULL, backup_db_server_fk BIGINT);
