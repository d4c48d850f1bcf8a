package com.lanbevo.citypizza.CityPizza.Model;

import android.util.Log;

import org.json.JSONArray;

/**
 * A menu type of the location: codice (APP, CONTACTLESS, BUSINESS, CONVENZIONE) and the label code
 * of its button text.
 */
public class TipoMenu {

    public String codice;
    public String descrizione;

    public void loadData(JSONArray data, int i) {
        try {

            codice = data.getJSONObject(i).getString("Codice");
            descrizione = data.getJSONObject(i).getString("Descrizione");

        } catch (Exception e) {
            Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());
        }
    }
}
