/*
 * Holds one booking parsed from the service's JSON reply; loadData copies the fields of the i-th
 * object of the array, by key.
 */
package com.lanbevo.citypizza.CityPizza.Model;

import android.util.Log;

import org.json.JSONArray;

/**
 * A table booking of the user; status "ANNULLATA" marks a cancelled one.
 */
public class Prenotazione {

    public String idprenotazione;
    public String status;
    public String dataora = "";
    public String numPersone = "";
    public String location = "";
    public String note = "";

    public void loadData(JSONArray data, int i) {
        // Keys are read in order and a missing one throws, so earlier fields keep their parsed
        // values, later text fields stay "" and idprenotazione or status stay null; the error is
        // only logged.
        try {

            idprenotazione = data.getJSONObject(i).getString("IDPrenotazione");
            status = data.getJSONObject(i).getString("Status");
            dataora = data.getJSONObject(i).getString("DataOra");
            numPersone = data.getJSONObject(i).getString("NumPersone");
            location = data.getJSONObject(i).getString("NameLocation");
            note = data.getJSONObject(i).getString("Note");

        } catch (Exception e) {
            Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());
        }
    }
}
