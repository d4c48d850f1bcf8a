/*
 * Delivery time slot parsed from one element of a server JSON array, with an optional discount
 * attached to that slot.
 */
package com.lanbevo.citypizza.CityPizza.Model;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONArray;

public class Orario implements Serializable {

    public String id;
    public String value;
    public double sconto;
    public String couponSconto;
    public String typeSconto;

    /**
     * The discount fields are reset to zero or empty before the optional part is read, so a
     * failure there leaves a slot with no discount.
     */
    public void loadData(JSONArray data, int i) {
        try {

            id = data.getJSONObject(i).getString("IDTempoConsegna");
            value = data.getJSONObject(i).getString("Tempo");
            sconto = 0;
            couponSconto = "";
            typeSconto = "";
            if(data.getJSONObject(i).getString("Sconto")!=null) {
                // Sconto must be a numeric string; parseDouble on anything else throws, and the
                // coupon and type are then left empty.
                sconto = Double.parseDouble(data.getJSONObject(i).getString("Sconto"));
                couponSconto = data.getJSONObject(i).getString("CouponSconto");
                typeSconto = data.getJSONObject(i).getString("typeSconto");
            }

        } catch (Exception e) {
            Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());
        }
    }
}
