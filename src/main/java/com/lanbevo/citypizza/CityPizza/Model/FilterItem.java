package com.lanbevo.citypizza.CityPizza.Model;

/**
 * A tag chosen in the marketplace filter; its id is sent in IDSTag.
 */
public class FilterItem {

    public String id;
}
