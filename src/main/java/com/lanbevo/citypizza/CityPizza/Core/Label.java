package com.lanbevo.citypizza.CityPizza.Core;

/**
 * One text of the app: getLbl looks the code up and shows the value.
 */
public class Label {

    public String code;
    public String value;
}
