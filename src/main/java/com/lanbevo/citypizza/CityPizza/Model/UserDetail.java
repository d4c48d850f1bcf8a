/*
 * Plain holder of detail fields; icon starts at -1 and color empty.
 */
package com.lanbevo.citypizza.CityPizza.Model;

public class UserDetail {
    public String extraData;
    public String type;
    public String value;
    public int icon=-1;
    public String nome;
    public String color="";
}
