-- VCC main database (five9_primary_connection). Only the tables and columns that the code's SQL uses.

CREATE TABLE contact (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  domain_fk BIGINT,
  first_name VARCHAR(255),
  last_name VARCHAR(255),
  email VARCHAR(255)
);
