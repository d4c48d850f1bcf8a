/*
 * Ingredient parsed from one server JSON array element, deriving active, base and pricing flags
 * from the raw strings.
 */
package com.lanbevo.citypizza.CityPizza.Model;

import android.util.Log;
import android.widget.CheckedTextView;

import com.lanbevo.citypizza.CityPizza.Core.CityGram;

import java.io.Serializable;

import org.json.JSONArray;

public class Ingrediente implements Serializable {

    public String id;
    public String nome;
    public String descrizione;
    public Boolean diBase;
    public Boolean active;
    public double prezzo;
    public Boolean isEsclusive;

    public String IDTipoIngrediente;
    public String TipoIngrediente;

    public CheckedTextView el;
    public int numMaxScelta;

    /**
     * If parsing throws part way, earlier fields stay set and the later Boolean fields may stay
     * null, which would throw when auto-unboxed.
     */
    public void loadData(JSONArray data, int i) {
        try {

            nome = data.getJSONObject(i).getString("Name");
            descrizione = data.getJSONObject(i).getString("Description");
            id = data.getJSONObject(i).getString("IDIngrediente");
            // Only the exact string "0" marks the ingredient inactive; any other value sets both
            // diBase and active to true.
            if (data.getJSONObject(i).getString("Active").equals("0")){
                diBase = Boolean.valueOf(false);
                active = Boolean.valueOf(false);
            }else {
                diBase = Boolean.valueOf(true);
                active = Boolean.valueOf(true);
            }
            // An active base ingredient costs 0 unless the RIMUOVICOSTOSETOGLI module is on; for
            // example, Active "1" with Prezzo "1.50" and the module off gives prezzo 0.0.
            if((diBase && !CityGram.getModulo("RIMUOVICOSTOSETOGLI")))
                prezzo = 0.0;
            else
                prezzo = Double.parseDouble(data.getJSONObject(i).getString("Prezzo"));
            IDTipoIngrediente = data.getJSONObject(i).getString("IDTipoIngrediente");
            TipoIngrediente = data.getJSONObject(i).getString("TipoIngrediente");
            // Only "S" marks the ingredient exclusive; any other value leaves it selectable with
            // others.
            if(data.getJSONObject(i).getString("Molteplicita").equals("S"))
                isEsclusive = true;
            else
                isEsclusive = false;

            // -1 means no limit on choices when the server omits NMaxScelte.
            numMaxScelta = -1;
            if(data.getJSONObject(i).has("NMaxScelte"))
               numMaxScelta = Integer.parseInt(data.getJSONObject(i).getString("NMaxScelte"));

        } catch (Exception e) {
            Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());
        }
    }
}
