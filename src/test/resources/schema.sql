CREATE TABLE item (id BIGINT AUTO_INCREMENT PRIMARY KEY, tenant_id BIGINT, version INT DEFAULT 0,
    created_at TIMESTAMP, updated_at TIMESTAMP);
INSERT INTO item (tenant_id) VALUES (1), (1), (1), (2);
