-- Status tables for the StatusHub stand-in (StatusHubStandIn.java).
-- Table name = owner prefix + owner id + "." + group; the row id columns form the primary key.
-- Safe to run again: tables and rows that are already there are kept.

CREATE TABLE IF NOT EXISTS "SWR1.KEYER" (
    me text NOT NULL,
    key text NOT NULL,
    param text NOT NULL,
    value text,
    valid boolean,
    range text,
    PRIMARY KEY (me, key, param)
);

CREATE TABLE IF NOT EXISTS "SWR1.CCR" (
    ccr text NOT NULL,
    param text NOT NULL,
    value text,
    valid boolean,
    range text,
    PRIMARY KEY (ccr, param)
);

CREATE TABLE IF NOT EXISTS "PNL1.ShotboxRecall" (
    param text NOT NULL,
    value text,
    valid boolean,
    range text,
    PRIMARY KEY (param)
);

INSERT INTO "SWR1.KEYER" (me, key, param, value, valid, range) VALUES
    ('1', '1', 'clip', '50.0', true, '0.0-100.0'),
    ('1', '1', 'gain', '100.0', true, '0.0-200.0'),
    ('1', '2', 'clip', '30.0', true, '0.0-100.0'),
    ('1', '2', 'gain', '80.0', true, '0.0-200.0'),
    ('2', '1', 'clip', '45.0', true, '0.0-100.0'),
    ('2', '1', 'gain', '110.0', true, '0.0-200.0'),
    ('2', '2', 'clip', '60.0', true, '0.0-100.0'),
    ('2', '2', 'gain', '90.0', true, '0.0-200.0')
ON CONFLICT DO NOTHING;

INSERT INTO "SWR1.CCR" (ccr, param, value, valid, range) VALUES
    ('1', 'r', '0', true, '-100-100'),
    ('1', 'g', '0', true, '-100-100'),
    ('1', 'b', '0', true, '-100-100')
ON CONFLICT DO NOTHING;

INSERT INTO "PNL1.ShotboxRecall" (param, value, valid, range) VALUES
    ('register', '1', true, '1-99'),
    ('status', 'idle', true, NULL)
ON CONFLICT DO NOTHING;
