<?php
// Company server stand-in: runs the app's statement; answers the rows it changed
require __DIR__ . '/../common.php';
requiresession();
$req = request();
$db = opendb($req);
execute($db, $req);
answer(1, (string) $db->affected_rows);
