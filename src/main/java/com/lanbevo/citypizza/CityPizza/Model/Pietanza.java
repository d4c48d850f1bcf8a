/*
 * Describes a menu item, which also serves as an order line once a quantity and choices are set.
 * loadData fills it from the catalogue and applies any percentage discount directly to price. The
 * added variations, the removed ingredients and an optional exclusive variation are what
 * getTotalPrice prices. That price is scaled by quantity (or the minimum orderable amount) and
 * divided by a unit multiplier. The lookup methods search these lists by ingredient id.
 */
package com.lanbevo.citypizza.CityPizza.Model;

import android.util.Log;

import com.lanbevo.citypizza.CityPizza.Core.CityGram;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;

public class Pietanza implements Serializable, Cloneable {

    public String code;
    public String value;
    public String summary;
    public String subtitle;
    public String img;
    public double price;
    public int quantita;
    /**
     * Added ingredients; one id may appear more than once, which getTipiVariazioni counts.
     */
    public List<Ingrediente> variazioni=new ArrayList<Ingrediente>();
    public List<Ingrediente> ingDaTogliere=new ArrayList<Ingrediente>();
    public String sezione;
    public double FullPrice;
    public double PriceFirstAdd;
    public String serviceName;
    public String serviceType;
    /**
     * "1" makes getTotalPrice ignore the prices of variations and removals, while still adding
     * PriceFirstAdd and the exclusive variation.
     */
    public String PrezzoFisso="0";
    public String pop;
    public int NumVarAmmesse;
    public int NumVarObbligatorie;
    public String PrioritaDesc;

    public String UnitMisQta;
    public String UnitMisPrezzo;
    public int UnitMisStep;
    public int MinOrdinabile;
    public int MaxOrdinabile;
    /**
     * Divisor in getTotalPrice, so it must not be 0; the default of 1 leaves the price per unit of
     * quantita.
     */
    public int UnitMisMoltiplica=1;
    public String RichiedePesata="0";

    /**
     * Discount percentage, already applied to price by loadData; 0 means no discount.
     */
    public double Scontistica;
    public String idscontistica;
    public String ScontisticaOraFine;
    public Ingrediente variazioneEsclusiva;
    public boolean skipCrosselling=false;
    public String TipoProdotto="S";
    public String openType="";

    /**
     * Fills this item from the catalogue entry at position. A missing RichiedePesata or Scontistica
     * is read as absent; any other missing key or bad number stops filling there, and the exception
     * is only logged.
     */
    public void loadData(JSONArray json, int position){
        try {
            code = json.getJSONObject(position).getString("IDResource");
            value = json.getJSONObject(position).getString("Title");
            price = Double.parseDouble(json.getJSONObject(position).getString("Price"));
            sezione = json.getJSONObject(position).getString("IDService");
            summary = json.getJSONObject(position).getString("Ingredienti");
            subtitle = json.getJSONObject(position).getString("Summary");
            serviceName = json.getJSONObject(position).getString("ServiceName");
            PriceFirstAdd = Double.parseDouble(json.getJSONObject(position).getString("PriceFirstAdd"));
            FullPrice = Double.parseDouble(json.getJSONObject(position).getString("FullPrice"));
            serviceType = json.getJSONObject(position).getString("ServiceType");
            PrezzoFisso = json.getJSONObject(position).getString("PrezzoFisso");
            pop = json.getJSONObject(position).getString("Popolare");
            NumVarAmmesse = Integer.parseInt(json.getJSONObject(position).getString("NumVarAmmesse"));
            PrioritaDesc = json.getJSONObject(position).getString("PrioritaDesc");
            NumVarObbligatorie = Integer.parseInt(json.getJSONObject(position).getString("NumVarObbligo"));

            Log.i("GINGU","QUI3");
            MinOrdinabile=Integer.parseInt(json.getJSONObject(position).getString("MinOrdinabile"));
            MaxOrdinabile=Integer.parseInt(json.getJSONObject(position).getString("MaxOrdinabile"));

            UnitMisQta=json.getJSONObject(position).getString("UnitMisQta");
            UnitMisPrezzo=json.getJSONObject(position).getString("UnitMisPrezzo");
            UnitMisMoltiplica=Integer.parseInt(json.getJSONObject(position).getString("UnitMisMoltiplica"));
            UnitMisStep=Integer.parseInt(json.getJSONObject(position).getString("UnitMisStep"));

            TipoProdotto = json.getJSONObject(position).getString("TipoProdotto");

            JSONArray imgArray = json.getJSONObject(position).getJSONArray("Content");

            img="";
            for(int i=0;i<imgArray.length();i++){
                // The cover image comes from the last "IMGCOVER" entry, keeping the text before
                // the first "|". An empty value makes nextToken throw, which ends loading in the
                // catch.
                if(imgArray.getJSONObject(i).getString("Type").equals("IMGCOVER")){
                    StringTokenizer st=new StringTokenizer(imgArray.getJSONObject(i).getString("Value"),"|");
                    img=st.nextToken();
                }
            }

            // optString with a null fallback returns null only when the key is absent; a JSON null
            // comes back as the text "null", hence the extra check on Scontistica.
            if(json.getJSONObject(position).optString("RichiedePesata",null)!=null){
                RichiedePesata=json.getJSONObject(position).getString("RichiedePesata");
            }else{
                RichiedePesata="0";
            }

            if(json.getJSONObject(position).optString("Scontistica",null)!=null && !json.getJSONObject(position).getString("Scontistica").equals("null")) {
                Log.i("GINGU","QUI1 1");
                Log.i("GINGU", "QUI 1.1##" + json.getJSONObject(position).getString("Scontistica") + "##");
                Scontistica = Double.parseDouble(json.getJSONObject(position).getString("Scontistica"));
                Log.i("GINGU","QUI1 2");
                idscontistica = json.getJSONObject(position).getString("IDScontistica");
                Log.i("GINGU","QUI1 3");
                // Shortens a trailing ":00:00" style time; every "00:00" match becomes "00",
                // e.g. "23:00:00" becomes "23:00".
                ScontisticaOraFine=json.getJSONObject(position).getString("ScontisticaOraFine").replace("00:00","00");
                // FullPrice keeps the undiscounted price. E.g. price 10 with Scontistica 20
                // becomes 8.0, and FullPrice becomes 10.
                FullPrice=this.price;
                this.price=(this.price*(100-this.Scontistica))/100;
                Log.i("GINGU","QUI1 4");
            }else{
                Scontistica=0;
                idscontistica="";
                ScontisticaOraFine="";
            }

            // A fresh catalogue item has no quantity; getTotalPrice then prices it at
            // MinOrdinabile units.
            quantita=0;
            Log.i("GINGU","PROVOOPENTYPE:"+openType);
            // getString throws when openType is absent rather than returning null; since this is
            // the last field, everything before it is already set.
            if(json.getJSONObject(position).getString("openType")!=null){
                openType=json.getJSONObject(position).getString("openType");
                Log.i("GINGU","OPENTYPE:"+openType);
            }

        }catch(Exception e){
            Log.i("CITYPIZZA","Error parse data" + e.getMessage() +"  " + e.getStackTrace());

        }
    }

    /**
     * A copy of this item with its own lists of variations and removals, so that an order line
     * keeps its quantity and choices when the item is chosen again.
     */
    public Pietanza copia(){
        try {
            // The clone is shallow: the Ingrediente objects and variazioneEsclusiva are shared
            // with the original, and only the two lists are new.
            Pietanza c=(Pietanza)super.clone();
            c.variazioni=new ArrayList<Ingrediente>(variazioni);
            c.ingDaTogliere=new ArrayList<Ingrediente>(ingDaTogliere);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public int getTipiVariazioni(String id){
        int count=0;
        for(int i=0;i<variazioni.size();i++){
            if(variazioni.get(i).id.equals(id)){
                count++;
            }
        }
        return count;
    }

    public Ingrediente getVariazione(String id){
        for(int i=0;i<variazioni.size();i++){
            if(variazioni.get(i).id.equals(id)){
                return variazioni.get(i);
            }
        }
        return null;
    }

    /**
     * Counts only paid variations (prezzo above 0); free ones are left out.
     */
    public int getVariazioniCount(){
        Log.i("GINGU",""+variazioni.size());
        int count=0;
        for(int i=0;i<variazioni.size();i++){
            Log.i("GINGU","PREZZO:"+variazioni.get(i).prezzo);
            if(variazioni.get(i).prezzo>0){
                count++;
            }

        }
        return count;
    }

    public int getVariazioniBySezioneCount(String idSezione){
        Log.i("GINGU",""+variazioni.size());
        int count=0;
        for(int i=0;i<variazioni.size();i++){
            if(variazioni.get(i).IDTipoIngrediente.equals(idSezione)){
                count++;
            }
        }
        return count;
    }

    public Ingrediente getVariazioneIngDaTogliere(String id){
        for(int i=0;i<ingDaTogliere.size();i++){
            if(ingDaTogliere.get(i).id.equals(id)){

                return ingDaTogliere.get(i);
            }
        }
        return null;
    }

    /**
     * E.g. price 6, PriceFirstAdd 0.5, two variations at 1.0, PrezzoFisso "0", quantita 2,
     * UnitMisMoltiplica 1 gives (6+0.5+2)*2 = 17.0. With quantita 0 and MinOrdinabile 1 the same
     * item gives 8.5.
     */
    public double getTotalPrice(){
        double totalPrice=price;
        // PriceFirstAdd is charged once per line, as soon as there is at least one variation,
        // however many follow.
        if(variazioni.size()>0){
            totalPrice+=PriceFirstAdd;
        }

        if(variazioneEsclusiva!=null){
            totalPrice+=variazioneEsclusiva.prezzo;
        }

        for (int i = 0; i < variazioni.size(); i++) {
            if (!PrezzoFisso.equals("1")) {
                totalPrice += variazioni.get(i).prezzo;
            }
        }

        // Only with the RIMUOVICOSTOSETOGLI module do removed ingredients lower the price, by
        // their own prezzo each.
        if(CityGram.getModulo("RIMUOVICOSTOSETOGLI")) {
            for (int i = 0; i < ingDaTogliere.size(); i++) {
                if (!PrezzoFisso.equals("1")) {
                    Log.i("GINGU","TOLGO:"+ingDaTogliere.get(i).prezzo);
                    totalPrice -= ingDaTogliere.get(i).prezzo;
                }
            }
        }
        double quantitaMultipla=quantita==0?MinOrdinabile:quantita;
        // Scaling happens after all per-unit additions, e.g. a unit total of 20 with quantita 250
        // and UnitMisMoltiplica 1000 gives 5.0.
        totalPrice=(totalPrice*quantitaMultipla)/UnitMisMoltiplica;

        return  totalPrice;
    }


}
