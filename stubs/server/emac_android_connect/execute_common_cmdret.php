<?php
// Company server stand-in: runs the app's statement; answers the id it inserted
require __DIR__ . '/../common.php';
[$db] = statement();
answer(1, (string) $db->insert_id);
