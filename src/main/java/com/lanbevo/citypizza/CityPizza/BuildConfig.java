package com.lanbevo.citypizza.CityPizza;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lanbevo.citypizza.CityPizza.oscugnizzo";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "oscugnizzo";
    public static final int VERSION_CODE = 70;
    public static final String VERSION_NAME = "2.5";
}
