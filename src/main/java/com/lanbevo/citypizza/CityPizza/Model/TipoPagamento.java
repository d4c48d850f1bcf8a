package com.lanbevo.citypizza.CityPizza.Model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONArray;

/**
 * A payment type: extra is its surcharge, Delivery and Contanti are the flags the checkout filters
 * on, and only abilitato "1" is offered.
 */
public class TipoPagamento implements Serializable {

    public String id;
    public String nome;
    public double extra;
    public String Contanti;
    public String Delivery;
    public String abilitato;

    public void loadData(JSONArray data, int i) {
        try {

            id = data.getJSONObject(i).getString("IDTipoPagamento");
            nome = data.getJSONObject(i).getString("TipoPagamento");
            extra = Double.parseDouble(data.getJSONObject(i).getString("PrezzoExtra"));
            Contanti = data.getJSONObject(i).getString("Contanti");
            Delivery = data.getJSONObject(i).getString("Delivery");
            abilitato = data.getJSONObject(i).getString("Abilitato");

        } catch (Exception e) {
            Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());
        }
    }
}
