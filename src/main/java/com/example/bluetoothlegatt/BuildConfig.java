package com.example.bluetoothlegatt;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
