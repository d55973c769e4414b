-- One company's database; start.sh gives it its name (emac_<alias>) and its company id.
CREATE TABLE IF NOT EXISTS customer (
	id INT AUTO_INCREMENT PRIMARY KEY,
	watermeter_mac BIGINT NOT NULL,
	watermeter_logic VARCHAR(32) NOT NULL,
	basetable_id VARCHAR(32) NOT NULL DEFAULT '',
	charge_id VARCHAR(32) NOT NULL DEFAULT '',
	name VARCHAR(64) NOT NULL DEFAULT '',
	address VARCHAR(128) NOT NULL DEFAULT '',
	rate INT NOT NULL DEFAULT 100,
	metertype INT NOT NULL DEFAULT 0,
	month_start_ton INT NOT NULL DEFAULT 0,
	exchange_meter_sum INT NOT NULL DEFAULT 0,
	sum_charge_tons DECIMAL(12,2) NOT NULL DEFAULT 0,
	sumcharge DECIMAL(12,2) NOT NULL DEFAULT 0,
	month_payment DECIMAL(12,2) NOT NULL DEFAULT 0,
	payment_type INT NOT NULL DEFAULT 0,
	payments_id INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS paymentgroups (
	id INT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(64) NOT NULL,
	in_using INT NOT NULL DEFAULT 0
);

DROP FUNCTION IF EXISTS GET_COMPANY_ID;
CREATE FUNCTION GET_COMPANY_ID() RETURNS INT DETERMINISTIC RETURN __COMPANY_ID__;

DROP PROCEDURE IF EXISTS CUSTOMER_CHARGE;
DELIMITER //
CREATE PROCEDURE CUSTOMER_CHARGE(IN serial VARCHAR(32), IN customerid INT, IN money INT,
	IN opname VARCHAR(64), IN opid INT, OUT result INT)
BEGIN
	UPDATE customer SET sumcharge = sumcharge + money, sum_charge_tons = sum_charge_tons + money
		WHERE id = customerid;
	SET result = ROW_COUNT();
END //
DELIMITER ;
