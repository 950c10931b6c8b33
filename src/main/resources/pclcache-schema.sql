CREATE TABLE IF NOT EXISTS t_container_item (
	id bigint PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS t_mapi_pclcache (
	replica_guid uuid NOT NULL,
	container_item_id bigint NOT NULL,
	modification_nano bigint NOT NULL,
	server_replica_guid uuid NOT NULL,
	version bigint NOT NULL,
	changekey_size smallint NOT NULL,
	PRIMARY KEY (replica_guid, container_item_id)
);

CREATE TABLE IF NOT EXISTS t_hot_upgrade_task (
	operation text NOT NULL,
	status text NOT NULL
);
