-- DSA application database: the tables of UDT (user-defined tables), UDS (user-defined services),
-- UDM (modules) and batches. Run it on the database that an application's DefaultConnection names:
-- psql -h 127.0.0.1 -U postgres -d <application database> -f src/main/sql/application.sql

CREATE TABLE _udt_table (
	id serial PRIMARY KEY,
	name varchar(200) NOT NULL UNIQUE
);

CREATE TABLE _udt_field (
	id serial PRIMARY KEY,
	ref_table_id int NOT NULL REFERENCES _udt_table(id) ON DELETE CASCADE,
	name varchar(200) NOT NULL,
	data_type varchar(20) NOT NULL,
	indexed boolean NOT NULL DEFAULT false,
	index_name varchar(200),
	allow_null boolean NOT NULL DEFAULT true,
	default_value text
);

CREATE TABLE _udt_data_history (
	sequence bigserial PRIMARY KEY,
	table_name varchar(200) NOT NULL,
	data_id bigint NOT NULL,
	action varchar(10) NOT NULL,
	"timestamp" timestamp DEFAULT now()
);

CREATE SEQUENCE data_id_seq;

-- Attached to every physical table "_$_<id>": records each change of a row in _udt_data_history.
CREATE FUNCTION udt_data_monitor() RETURNS trigger AS $$
BEGIN
	IF TG_OP = 'DELETE' THEN
		INSERT INTO _udt_data_history (table_name, data_id, action) VALUES (substr(TG_TABLE_NAME, 4), OLD.uid, 'delete');
		RETURN OLD;
	END IF;
	INSERT INTO _udt_data_history (table_name, data_id, action) VALUES (substr(TG_TABLE_NAME, 4), NEW.uid, lower(TG_OP));
	RETURN NEW;
END;
$$ LANGUAGE plpgsql;

CREATE TABLE _uds_contract (
	id serial PRIMARY KEY,
	name varchar(200) NOT NULL UNIQUE,
	definition text,
	enabled boolean NOT NULL DEFAULT true
);

CREATE TABLE _uds_package (
	id serial PRIMARY KEY,
	name varchar(200) NOT NULL,
	ref_contract_id int NOT NULL REFERENCES _uds_contract(id) ON DELETE CASCADE
);

CREATE TABLE _uds_service (
	id serial PRIMARY KEY,
	name varchar(200) NOT NULL,
	ref_package_id int NOT NULL REFERENCES _uds_package(id) ON DELETE CASCADE,
	definition text,
	enabled boolean NOT NULL DEFAULT true
);

CREATE TABLE _udm (
	name varchar(200) PRIMARY KEY,
	url varchar(1000),
	provider varchar(200),
	current_version varchar(50)
);

CREATE TABLE _udm_belong (
	module_name varchar(200) NOT NULL,
	property_type varchar(20) NOT NULL,
	property_name varchar(200) NOT NULL,
	"version" varchar(50)
);

CREATE TABLE _batch_tmp (
	batch_id varchar(200) NOT NULL,
	sql text,
	sequence int
);
