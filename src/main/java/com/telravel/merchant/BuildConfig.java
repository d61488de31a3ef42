package com.telravel.merchant;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.telravel.merchant";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.0.5";
    public static final int VERSION_CODE = 6;

    public static final String API_BASE = "https://api.shop-backend.example/app-api/shop";
}
