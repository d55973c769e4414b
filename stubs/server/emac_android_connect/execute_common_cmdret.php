<?php
// Company server stand-in: runs the app's statement; answers the id it inserted
require __DIR__ . '/../common.php';
requiresession();
$req = request();
$db = opendb($req);
execute($db, $req);
answer(1, (string) $db->insert_id);
