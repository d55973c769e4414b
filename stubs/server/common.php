<?php
// Company server stand-in: what every endpoint shares. The request body is JSON; every answer is
// {"success": 1|0|-1, "message": ...} as the app's NetConnect and LoginActivity read it.

function request() {
	$req = json_decode(file_get_contents('php://input'), true);
	return is_array($req) ? $req : [];
}

function answer($success, $message) {
	header('Content-Type: application/json; charset=utf-8');
	echo json_encode(['success' => $success, 'message' => $message], JSON_UNESCAPED_UNICODE);
	exit;
}

// the company's database emac_<companyalias> when it exists, else emac
function opendb($req) {
	mysqli_report(MYSQLI_REPORT_OFF);
	$db = new mysqli('localhost', 'root', '', 'emac', 0, getenv('STANDIN_SOCKET'));
	if ($db->connect_errno) answer(-1, $db->connect_error);
	$db->set_charset('utf8mb4');
	$name = 'emac_' . ($req['companyalias'] ?? '');
	$st = $db->prepare('SELECT schema_name FROM information_schema.schemata WHERE schema_name = ?');
	$st->bind_param('s', $name);
	$st->execute();
	if ($st->get_result()->num_rows > 0) $db->select_db($name);
	return $db;
}

// every endpoint but login needs the session that login started
function requiresession() {
	if (empty($_COOKIE[session_name()])) answer(-1, 'not logged in');
	session_start();
	if (empty($_SESSION['userid'])) answer(-1, 'not logged in');
}

// runs the app's statement (sent base64) and drops any further result sets
function execute($db, $req) {
	$res = $db->query(base64_decode($req['executesql'] ?? ''));
	if ($res === false) answer(-1, $db->error);
	while ($db->more_results() && $db->next_result()) {
		if ($r = $db->store_result()) $r->free();
	}
	return $res;
}

// the statement endpoints: a logged-in session, then the app's statement
function statement() {
	requiresession();
	$req = request();
	$db = opendb($req);
	return [$db, execute($db, $req)];
}

function login($usertype) {
	$req = request();
	$db = opendb($req);
	$name = base64_decode($req['name'] ?? '');
	$password = base64_decode($req['password'] ?? '');
	$alias = $req['companyalias'] ?? '';
	$st = $db->prepare('SELECT id AS userid, username, auths, isadmin, isvalid FROM emac.users'
		. ' WHERE name = ? AND password = SHA2(?, 256) AND alias = ? AND usertype = ?');
	$st->bind_param('sssi', $name, $password, $alias, $usertype);
	$st->execute();
	$row = $st->get_result()->fetch_assoc();
	if (!$row) answer(0, 'wrong user or password');
	session_start();
	$_SESSION['userid'] = $row['userid'];
	answer(1, json_encode([$row], JSON_UNESCAPED_UNICODE));
}
