-- Schema of the company server stand-in: the tables, function and procedure that the app's SQL names.
-- The company databases (emac_<alias>) are made from company.sql by start.sh.
CREATE DATABASE IF NOT EXISTS emac CHARACTER SET utf8mb4;
USE emac;

CREATE TABLE IF NOT EXISTS users (
	id INT AUTO_INCREMENT PRIMARY KEY,
	alias VARCHAR(32) NOT NULL,
	usertype INT NOT NULL DEFAULT 0,
	name VARCHAR(64) NOT NULL,
	password CHAR(64) NOT NULL,
	username VARCHAR(64) NOT NULL,
	auths VARCHAR(64) NOT NULL DEFAULT '',
	isadmin INT NOT NULL DEFAULT 0,
	isvalid INT NOT NULL DEFAULT 1,
	UNIQUE KEY (alias, usertype, name)
);

CREATE TABLE IF NOT EXISTS vendors (
	id INT AUTO_INCREMENT PRIMARY KEY,
	alias VARCHAR(32) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS vendors_company (
	vendorid INT NOT NULL,
	companyid INT NOT NULL,
	PRIMARY KEY (vendorid, companyid)
);

CREATE TABLE IF NOT EXISTS watermeter_info (
	mac_addr BIGINT NOT NULL PRIMARY KEY,
	serialno VARCHAR(32) NOT NULL DEFAULT '',
	ton INT NOT NULL DEFAULT 0,
	switch_status INT NOT NULL DEFAULT 1,
	pin_status INT NOT NULL DEFAULT 0,
	node_updatetime DATETIME NULL,
	addtime DATETIME NULL,
	devicetype INT NOT NULL DEFAULT 0,
	vendor_id INT NOT NULL DEFAULT 0,
	company_id INT NOT NULL DEFAULT 0
);
