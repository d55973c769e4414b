<?php
// Company server stand-in: logs in a plain user and starts its session
require __DIR__ . '/../common.php';
login(0);
