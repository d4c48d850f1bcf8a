/*
 * Restaurant location built from one element of a server JSON array, including its list of enabled
 * modules. Parsing also clears the global module list in Utility.mem(), so loading a location
 * resets shared module state. getDistanceTxt formats the parsed distance for display in km or
 * metres.
 */
package com.lanbevo.citypizza.CityPizza.Model;

import android.util.Log;

import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Modulo;
import com.lanbevo.citypizza.CityPizza.Core.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Location implements Serializable {

    public String id;
    public String name;
    public String address;
    public String logoUrl;
    public String ImageCopertina;
    public String Tags;
    public Double importoMinimo;
    public List<Modulo> moduli = new  ArrayList<Modulo>();
    public Double distanzaConsegna;
    public Double distance; //distanza dall'utenza attuale
    public String servizioAttivo;




    /**
     * Any failure outside the module block is only logged and leaves the remaining fields unset.
     */
    public void loadData(JSONArray data, int i) {
        try {

            id = data.getJSONObject(i).getString("IDLocation");
            name = data.getJSONObject(i).getString("Name");
            address = data.getJSONObject(i).getString("Indirizzo");

            logoUrl = data.getJSONObject(i).getString("ImageUrl");
            ImageCopertina = data.getJSONObject(i).getString("ImageCopertina");
            Tags = data.getJSONObject(i).getString("Tags");
            // distance stays null when the server sends an empty string.
            if(!data.getJSONObject(i).getString("distance").equals(""))
              distance = Double.parseDouble(data.getJSONObject(i).getString("distance"));
            servizioAttivo = data.getJSONObject(i).getString("ServizioAttivo");


            importoMinimo =  Double.parseDouble(data.getJSONObject(i).getString("ImportoMinimo"));
            new CityGram();
            // Both the shared global list and this location's own list are emptied before
            // rebuilding, so repeated loads never duplicate modules.
            Utility.mem().moduli.clear();
            moduli.clear();
            // A missing or malformed Moduli array is caught here so the delivery distance below is
            // still read.
            try {
                JSONArray ja = data.getJSONObject(i).getJSONArray("Moduli");
                for (int c = 0; c < ja.length(); c++) {
                    Modulo m = new Modulo();
                    m.id = ja.getJSONObject(c).getString("IDModulo");
                    m.code = ja.getJSONObject(c).getString("Name");
                    moduli.add(m);
                }
            } catch (JSONException e) {
                Log.i("ERRORE loadModuli",e.getMessage());
            }

            //lettura distanzaConsegna se presente
            if(data.getJSONObject(i).has("distanzaConsegna"))
                distanzaConsegna = Double.parseDouble(data.getJSONObject(i).getString("distanzaConsegna"))/1000;
            else
                distanzaConsegna = -1.0;

        } catch (Exception e) {
            Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());
        }
    }

    /**
     * At 1 km or more it shows two decimals, for example 1.234 gives "1.23 km". Below that it
     * shows whole metres, for example 0.45 gives "450 mt". String.format uses the default locale,
     * so the decimal separator can be a comma.
     */
    public String getDistanceTxt(){
        if(distance >= 1.0) return(String.format("%.2f",distance)+" km");
        else return(String.format("%.0f",distance*1000)+" mt");
    }


}
