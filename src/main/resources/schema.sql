CREATE TABLE IF NOT EXISTS tenant (
    id varchar(64) PRIMARY KEY,
    deepl_key varchar(255)
);

CREATE TABLE IF NOT EXISTS profile (
    id varchar(64) PRIMARY KEY,
    name varchar(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS channel (
    id varchar(64) PRIMARY KEY,
    tenant_id varchar(64) NOT NULL REFERENCES tenant (id),
    name varchar(255) NOT NULL,
    deleted boolean NOT NULL DEFAULT false,
    deleted_by varchar(64),
    deleted_at timestamp with time zone
);

CREATE TABLE IF NOT EXISTS channel_permission (
    id uuid PRIMARY KEY,
    channel_id varchar(64) NOT NULL,
    grantee_id varchar(64) NOT NULL,
    role varchar(32) NOT NULL
);

CREATE TABLE IF NOT EXISTS personal_subscription (
    id uuid PRIMARY KEY,
    channel_id varchar(64) NOT NULL,
    profile_id varchar(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS managed_subscription (
    id uuid PRIMARY KEY,
    channel_id varchar(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS post (
    id varchar(64) PRIMARY KEY,
    author_id varchar(64) NOT NULL,
    editor_id varchar(64),
    channel_id varchar(64) NOT NULL,
    create_date timestamp with time zone NOT NULL,
    modify_date timestamp with time zone NOT NULL,
    title text NOT NULL,
    text text NOT NULL,
    json_content text NOT NULL,
    cover_element_id varchar(64),
    deleted boolean NOT NULL DEFAULT false,
    deleted_by varchar(64),
    deleted_at timestamp with time zone,
    pin_expiration timestamp with time zone,
    pinned_at timestamp with time zone,
    publish_date timestamp with time zone NOT NULL,
    published boolean NOT NULL,
    delete_date timestamp with time zone
);

CREATE TABLE IF NOT EXISTS event (
    id uuid PRIMARY KEY,
    post_id varchar(64) NOT NULL REFERENCES post (id) ON DELETE CASCADE,
    start_date timestamp with time zone NOT NULL,
    end_date timestamp with time zone
);

CREATE TABLE IF NOT EXISTS attachment (
    id varchar(64) PRIMARY KEY,
    post_id varchar(64) NOT NULL REFERENCES post (id) ON DELETE CASCADE,
    mime_type varchar(255) NOT NULL,
    name varchar(255) NOT NULL,
    size bigint NOT NULL,
    index integer NOT NULL
);

CREATE TABLE IF NOT EXISTS poll (
    id uuid PRIMARY KEY,
    question text NOT NULL,
    allow_multiple_answers boolean NOT NULL,
    post_id varchar(64) NOT NULL REFERENCES post (id) ON DELETE CASCADE,
    privacy varchar(32) NOT NULL
);

CREATE TABLE IF NOT EXISTS poll_answer (
    id uuid PRIMARY KEY,
    text text NOT NULL,
    position integer NOT NULL,
    poll_id uuid NOT NULL REFERENCES poll (id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS comment (
    id uuid PRIMARY KEY,
    post_id varchar(64) NOT NULL REFERENCES post (id) ON DELETE CASCADE,
    author_id varchar(64) NOT NULL,
    text text NOT NULL,
    create_date timestamp with time zone NOT NULL
);

CREATE TABLE IF NOT EXISTS reaction (
    id uuid PRIMARY KEY,
    item_id varchar(64) NOT NULL,
    profile_id varchar(64) NOT NULL,
    type varchar(32) NOT NULL
);
