<?php
// Company server stand-in: runs the app's CALL and answers its OUT value @resval1
require __DIR__ . '/../common.php';
[$db] = statement();
$res = $db->query('SELECT @resval1 AS resval1');
answer(1, (string) $res->fetch_assoc()['resval1']);
