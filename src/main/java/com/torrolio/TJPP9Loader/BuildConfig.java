package com.torrolio.TJPP9Loader;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
