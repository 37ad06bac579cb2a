-- One service table. The local table and the shared table each use this schema on their own
-- connection.
CREATE TABLE IF NOT EXISTS SERVICE_TABLE (
    URN VARCHAR(1024) PRIMARY KEY,
    SERVICE_TYPE VARCHAR(256),
    ENDPOINT CLOB NOT NULL,
    PROMOTED BOOLEAN NOT NULL,
    VALID BOOLEAN NOT NULL,
    LAST_UPDATED TIMESTAMP NOT NULL
);
