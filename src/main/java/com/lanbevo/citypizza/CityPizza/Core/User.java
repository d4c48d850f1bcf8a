/*
 * Holds the signed-in user's profile as public mutable fields that callers read and write
 * directly. initData fills the identity fields and always leaves puntoConsegna non-null, and
 * registrati hands the whole object to CityGram for registration.
 */
package com.lanbevo.citypizza.CityPizza.Core;

import android.content.Context;

import com.lanbevo.citypizza.CityPizza.Model.PuntoConsegna;

public class User {

    public String id = "";
    public String email = "";
    public String nome = "";
    public String cognome = "";
    public String phone = "";
    public String token = "";
    public String role = "";
    public String address = "";
    public String idLocali = "";
    public PuntoConsegna puntoConsegna;
    public int coins = 0;
    public double credito = 0.0;
    public String datanascita = "";

    /**
     * idPunto must not be null, since equals is called on it; an empty idPunto gives a blank
     * PuntoConsegna rather than null, so later reads of puntoConsegna need no null check.
     */
    public void initData(String id,String nome,String email,String token,String role,String phone,String cognome, String address,String idPunto,String nPunto){
        this.id = id;
        this.nome = nome;
        this.email = email;
        this.token = token;
        this.role = role;
        this.phone = phone;
        this.cognome = cognome;
        this.address = address;
        if(!idPunto.equals("")) {
            PuntoConsegna p = new PuntoConsegna();
            p.id = idPunto;
            p.nome = nPunto;
            puntoConsegna = p;
        }else{
            puntoConsegna = new PuntoConsegna();
        }

    }

    /**
     * The password is passed separately and never stored on the object.
     */
    public void registrati(String pwd, Context ctx){
        new CityGram().registraUtente(this,pwd,ctx);
    }

}
