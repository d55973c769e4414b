<?php
// Company server stand-in: runs the app's query and answers the rows, each keyed by the names in retfieldnames
require __DIR__ . '/../common.php';
[, $res] = statement();
$req = request();
$fields = array_map('trim', explode(',', $req['retfieldnames'] ?? ''));
$rows = [];
while ($res !== true && ($row = $res->fetch_assoc())) {
	$obj = [];
	foreach ($fields as $f) $obj[$f] = $row[$f] ?? null;
	$rows[] = $obj;
}
if (!$rows) answer(0, 'no data');
answer(1, json_encode($rows, JSON_UNESCAPED_UNICODE));
