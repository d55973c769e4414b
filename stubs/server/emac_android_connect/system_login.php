<?php
require __DIR__ . '/../common.php';
login(0);
