package com.weldanor.potati.security;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
