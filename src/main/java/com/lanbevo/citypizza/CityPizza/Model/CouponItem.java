/*
 * Coupon parsed from a server JSON array element, normalizing the type code to a short symbol. The
 * discount amount is not taken from the coupon's own value but computed from the shared current
 * order.
 */
package com.lanbevo.citypizza.CityPizza.Model;

import android.util.Log;

import com.lanbevo.citypizza.CityPizza.Core.Utility;

import org.json.JSONArray;

public class CouponItem {

    public String id;
    public String code;
    public String tipo;
    public String testo;
    public double value;
    public double minValue;
    public String icon;
    public boolean isAuto = false;


    /**
     * A missing key stops parsing at that point; fields after it, and the tipo mapping, are
     * skipped with only a log entry.
     */
    public void loadData(JSONArray data, int i) {
        try {

            id = data.getJSONObject(i).getString("IDCoupon");
            code = data.getJSONObject(i).getString("Codice");
            tipo = data.getJSONObject(i).getString("Tipo");
            testo = data.getJSONObject(i).getString("Testo");
            value = data.getJSONObject(i).getDouble("Valore");
            minValue = data.getJSONObject(i).getDouble("SogliaPrezzo");
            icon = data.getJSONObject(i).getString("Emoticon");
            // An empty Emoticon is replaced by a fixed default character so the list always has
            // something to show.
            if(icon.equals("")) icon = "\uD83C\uDF81";
            // PERC becomes "%", EURO "V", OMAG "O"; any other type string is kept unchanged.
            if(tipo.equals("PERC")){
                tipo = "%";
            }
            else if(tipo.equals("EURO")) tipo = "V";
            else if(tipo.equals("OMAG")) tipo = "O";

        } catch (Exception e) {
            Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());
        }
    }

    /**
     * Returns the difference between two totals of the global order that differ only in the first
     * flag passed to calcolaPrice; it ignores this coupon's own fields.
     */
    public double calcolaSconto(){

        return Utility.mem().ordine.calcolaPrice(false,false) - Utility.mem().ordine.calcolaPrice(true,false);
    }
}
