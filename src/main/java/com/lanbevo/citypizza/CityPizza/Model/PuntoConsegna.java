package com.lanbevo.citypizza.CityPizza.Model;

import java.io.Serializable;

/**
 * A delivery point (town or area) with its delivery fee.
 */
public class PuntoConsegna implements Serializable {

    public String id = "";
    public String nome = "";
    public double prezzo;
}
