package com.talrora.advanish;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
