-- DSA server database: the tables the server reads and writes, and the rows start-up needs.
-- Run it on an empty database: psql -h 127.0.0.1 -U postgres -d dsa_server -f src/main/sql/server.sql
-- The server row's name must equal the Name attribute of WEB-INF/conf/server.xml.

CREATE TABLE server (
	id serial PRIMARY KEY,
	name varchar(100) NOT NULL UNIQUE,
	update_info timestamp DEFAULT current_timestamp,
	configuration text
);

CREATE TABLE application (
	id serial PRIMARY KEY,
	ref_server_id int NOT NULL REFERENCES server(id),
	name varchar(100) NOT NULL,
	config text NOT NULL,
	resource text NOT NULL,
	update_info timestamp NOT NULL DEFAULT current_timestamp,
	enabled boolean NOT NULL DEFAULT true,
	expired_date date,
	deploy_version varchar(50)
);

CREATE TABLE contract (
	id serial PRIMARY KEY,
	ref_application_id int NOT NULL REFERENCES application(id) ON DELETE CASCADE,
	name varchar(100) NOT NULL,
	config text NOT NULL,
	resource text NOT NULL,
	update_info timestamp NOT NULL DEFAULT current_timestamp,
	app_default boolean NOT NULL DEFAULT false,
	enabled boolean NOT NULL DEFAULT true,
	certificate text,
	last_update timestamp
);

CREATE TABLE package (
	id serial PRIMARY KEY,
	name varchar(200) NOT NULL,
	full_name varchar(400) NOT NULL,
	ref_contract_id int NOT NULL REFERENCES contract(id) ON DELETE CASCADE,
	definition text
);

CREATE TABLE service (
	id serial PRIMARY KEY,
	name varchar(200) NOT NULL,
	full_name varchar(400) NOT NULL,
	definition text,
	ref_contract_id int NOT NULL REFERENCES contract(id) ON DELETE CASCADE,
	file text,
	server_name varchar(100)
);

CREATE TABLE application_params (
	ref_server_id int NOT NULL,
	application_name varchar(100) NOT NULL,
	param_name varchar(200) NOT NULL,
	param_value text NOT NULL,
	PRIMARY KEY (ref_server_id, application_name, param_name)
);

CREATE TABLE contract_params (
	server_name varchar(100) NOT NULL,
	application_name varchar(100) NOT NULL,
	contract_name varchar(100) NOT NULL,
	param_name varchar(200) NOT NULL,
	context text,
	PRIMARY KEY (server_name, application_name, contract_name, param_name)
);

CREATE TABLE session (
	server varchar(100),
	application varchar(100),
	contract varchar(100),
	session_id varchar(200),
	user_info text,
	expired timestamp,
	properties text,
	PRIMARY KEY (session_id, server, application, contract)
);

CREATE TABLE delay_request (
	id varchar(36) PRIMARY KEY,
	target_application varchar(100),
	target_contract varchar(100),
	target_service varchar(400),
	status varchar(20),
	request text,
	response text,
	insert_timestamp timestamp DEFAULT current_timestamp
);

CREATE TABLE log (
	id serial PRIMARY KEY,
	dsa_server_name text,
	dsa_application_name text,
	dsa_contract_name text,
	dsa_service_name text,
	user_info text,
	client_info text,
	server_info text,
	"identity" varchar(100),
	dsrequest text,
	dsresponse text,
	process_log text,
	process_time int,
	exception text,
	data_compressed boolean,
	log_time timestamp,
	request_size int DEFAULT 0,
	response_size int DEFAULT 0,
	total_time int DEFAULT 0
);

-- The server row's configuration is NULL: the first start writes WEB-INF/conf/server.xml into it (ServerDAL.initialize).
INSERT INTO server (name) VALUES ('dsa');

INSERT INTO application (ref_server_id, name, config, resource)
	SELECT id, 'shared', '<Config><UDS Enabled="false"/><UDT Enabled="false"/></Config>', '<Resources/>' FROM server WHERE name='dsa';
