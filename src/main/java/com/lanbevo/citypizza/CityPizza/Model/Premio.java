package com.lanbevo.citypizza.CityPizza.Model;

import android.util.Log;

import org.json.JSONArray;

/**
 * A spin-wheel prize: symbol names the wheel sector, giro is the sector's angle (set by the app).
 */
public class Premio {

    public String id;
    public String title;
    public String symbol;
    public int giro;

    public void loadData(JSONArray data, int i) {
        try {

            id = data.getJSONObject(i).getString("IDPremio");
            title = data.getJSONObject(i).getString("Title");
            symbol = data.getJSONObject(i).getString("Symbol");

        } catch (Exception e) {
            Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());
        }
    }
}
