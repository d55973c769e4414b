<?php
require __DIR__ . '/../common.php';
login((int) (request()['usertype'] ?? 1));
