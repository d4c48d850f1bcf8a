/*
 * Invitation entry parsed from one element of a server JSON array, implementing Serializable so it
 * can be passed between components.
 */
package com.lanbevo.citypizza.CityPizza.Model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONArray;

public class Amico implements Serializable {

    public String id;
    public String name;
    public String tel;
    public String Status;
    public String PercCashback;
    public String dataora = "";
    public String giorni = "";

    /**
     * Reads keys in order; if one is missing or not a string, the exception is only logged and the
     * later fields keep their previous values, for example dataora and giorni stay "".
     */
    public void loadData(JSONArray data, int i) {
        try {

            id = data.getJSONObject(i).getString("IDInvito");
            name = data.getJSONObject(i).getString("Nome");
            tel = data.getJSONObject(i).getString("Tel");
            Status = data.getJSONObject(i).getString("Status");
            dataora = data.getJSONObject(i).getString("DataOra");
            giorni = data.getJSONObject(i).getString("giorni");
            PercCashback = data.getJSONObject(i).getString("PercCashback");

        } catch (Exception e) {
            Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());
        }
    }
}
