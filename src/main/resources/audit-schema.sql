-- The tables that Audit writes to in database mode.
-- Create them in the application's database before calling Audit.initializeWithDatabase.
-- event_when holds the date as text, e.g. 2026-12-10.

CREATE TABLE audit (
    unique_id VARCHAR(255),
    event_type VARCHAR(255),
    event_when VARCHAR(10),
    description TEXT
);

CREATE TABLE audit_errors (
    reason TEXT,
    message TEXT,
    event_when VARCHAR(10),
    account_id VARCHAR(255)
);

CREATE TABLE audit_dead_letters (
    sender_name VARCHAR(255),
    receiver_name VARCHAR(255),
    message TEXT
);
