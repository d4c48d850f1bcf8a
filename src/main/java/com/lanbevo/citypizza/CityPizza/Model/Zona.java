/*
 * Plain field holder; ImportoMinZona starts at 0, others unset.
 */
package com.lanbevo.citypizza.CityPizza.Model;

public class Zona {
    public String   id;
    public String   nome;
    public double   ImportoMinZona=0;
    public double   extra;
}
