package com.lanbevo.citypizza.CityPizza.Core;

import java.io.Serializable;

/**
 * A module enabled for the location; code is the name that getModulo checks.
 */
public class Modulo implements Serializable {

    public String id;
    public String code;
}
