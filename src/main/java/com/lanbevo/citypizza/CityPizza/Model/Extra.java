/*
 * Plain holder of an id/value string pair, both starting empty.
 */
package com.lanbevo.citypizza.CityPizza.Model;

public class Extra {

    public String id = "";
    public String value = "";
}
