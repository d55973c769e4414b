<?php
// Company server stand-in: runs the app's statement; answers the rows it changed
require __DIR__ . '/../common.php';
[$db] = statement();
answer(1, (string) $db->affected_rows);
