<?php
// Company server stand-in: logs in a vendor user (usertype 1 or 2) and starts its session
require __DIR__ . '/../common.php';
login((int) (request()['usertype'] ?? 1));
