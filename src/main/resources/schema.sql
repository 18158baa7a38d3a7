CREATE TABLE IF NOT EXISTS "WEBAPP.Account" (
    id serial PRIMARY KEY,
    username text NOT NULL UNIQUE,
    password text NOT NULL
);

CREATE TABLE IF NOT EXISTS "WEBAPP.AccountRole" (
    account_id integer NOT NULL REFERENCES "WEBAPP.Account" (id) ON DELETE CASCADE,
    role_name text NOT NULL
);

CREATE TABLE IF NOT EXISTS "WEBAPP.TargetOwner" (
    user_id integer NOT NULL REFERENCES "WEBAPP.Account" (id) ON DELETE CASCADE,
    owner_type_id integer NOT NULL,
    owner_id integer NOT NULL,
    display_order integer NOT NULL
);

CREATE TABLE IF NOT EXISTS "WEBAPP.GlobalMenuConfig" (
    user_id integer NOT NULL REFERENCES "WEBAPP.Account" (id) ON DELETE CASCADE,
    global_menu_id integer NOT NULL,
    display boolean NOT NULL,
    display_order integer NOT NULL
);

CREATE TABLE IF NOT EXISTS "WEBAPP.SubMenuConfig" (
    user_id integer NOT NULL REFERENCES "WEBAPP.Account" (id) ON DELETE CASCADE,
    global_menu_id integer NOT NULL,
    sub_menu_id integer NOT NULL,
    display_order integer NOT NULL
);

CREATE TABLE IF NOT EXISTS "WEBAPP.VSBSetup" (
    id serial PRIMARY KEY,
    name text NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS "WEBAPP.VSBBank" (
    id serial PRIMARY KEY,
    setup_id integer NOT NULL REFERENCES "WEBAPP.VSBSetup" (id) ON DELETE CASCADE,
    bank_id integer,
    name text
);

CREATE TABLE IF NOT EXISTS "WEBAPP.VSBButton" (
    id serial PRIMARY KEY,
    bank_id integer NOT NULL REFERENCES "WEBAPP.VSBBank" (id) ON DELETE CASCADE,
    button_id integer,
    enable boolean,
    label text,
    font_size text,
    width integer,
    height integer,
    image text,
    key_code integer
);

CREATE TABLE IF NOT EXISTS "WEBAPP.VSBCommand" (
    id serial PRIMARY KEY,
    button_id integer NOT NULL REFERENCES "WEBAPP.VSBButton" (id) ON DELETE CASCADE,
    type text
);

CREATE TABLE IF NOT EXISTS "WEBAPP.VSBCommandParam" (
    command_id integer NOT NULL REFERENCES "WEBAPP.VSBCommand" (id) ON DELETE CASCADE,
    name text,
    value text
);

CREATE TABLE IF NOT EXISTS "WEBAPP.VSBUser" (
    user_id integer NOT NULL,
    setup_id integer NOT NULL REFERENCES "WEBAPP.VSBSetup" (id) ON DELETE CASCADE
);
