/*
 * Represents one cart order: its lines (pietanze), payment type, delivery zone and point, time
 * slot, coupon and user. It also computes quantities and totals from them. calcolaPrice starts
 * from the line prices, then applies the coupon, then the capped user credit, then the payment
 * surcharge and finally the delivery fee, in that order. loadData rebuilds a past order from one
 * element of a server JSON array. inviaOra turns the order, plus global state from Utility.mem(),
 * into request parameters, posts them asynchronously and hands the reply to a
 * LastStepCartActivity. Several steps read Utility.mem().ordine instead of this, so they assume
 * this object is the order held there.
 */
package com.lanbevo.citypizza.CityPizza.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Carrello.LastStepCartActivity;
import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.User;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.R;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ordine implements Serializable {

    public String id;
    public String dataora;
    public String data;
    public User utente;
    public double total;
    /**
     * Starts at 0 and is only overwritten by loadData, from the "Coins" field.
     */
    public int coins = 0;
    public CouponItem coupon;
    public TipoPagamento payType;
    public Zona zona;
    public Orario orario;

    /**
     * Order lines; loadData appends to this list without clearing it, so a second call on the same
     * object adds the lines again.
     */
    public List<Pietanza> pietanze=new ArrayList<Pietanza>();
    public String pagato;
    public String status;
    public String pagatoStatus;
    public String link;
    public List<Pietanza> bevande=new ArrayList<Pietanza>();
    public String location="";
    public PuntoConsegna puntoConsegna;
    public String nominativo="";
    public String note="";
    public String address;
    public String idlocation="";

    /**
     * Counts units across lines, skipping lines whose serviceType is "C" or "U"; those lines never count
     * toward quantity, price or the submitted resources.
     */
    public int calcolaQuantita(){
        int count=0;
        for (int i = 0; i < pietanze.size(); i++) {
            if (!pietanze.get(i).serviceType.equals("C") && !pietanze.get(i).serviceType.equals("U")) {
                count += pietanze.get(i).quantita;
            }
        }
        return  count;
    }

    public double calcolaPrice(Boolean usaCoupon, Boolean tieniContoCredito){
        double count=0;
        for (int i = 0; i < pietanze.size(); i++) {
            if (!pietanze.get(i).serviceType.equals("C") && !pietanze.get(i).serviceType.equals("U")) {
                count += pietanze.get(i).getTotalPrice();
            }
        }

        if (coupon!=null && usaCoupon) {
            //Coupon
            if (coupon.tipo.equals("%")) {
                // The "%" coupon value is a percentage of the line subtotal, e.g. 30.0 at 15 takes
                // off 4.5; "V" subtracts a fixed amount, and any other tipo changes nothing.
                double sc = (count * coupon.value) / 100;
                count -= sc;
            } else if (coupon.tipo.equals("V")) {
                count -= coupon.value;
            }
        }

        if (tieniContoCredito) {
            // Credit is used only when a logged user exists and has a positive balance; the
            // deduction is the smaller of the balance and maxcashbackCredito, and the result is
            // floored at 0 before surcharges are added.
            if (Utility.mem().getUserLogged(Utility.mem().ma)!=null && Utility.mem().getUserLogged(Utility.mem().ma).credito > 0.0) {//E' stato chiesto l uso del credito
                count -= Utility.mem().getUserLogged(Utility.mem().ma).credito > Utility.mem().maxcashbackCredito ? Utility.mem().maxcashbackCredito :Utility.mem().getUserLogged(Utility.mem().ma).credito;
                if (count < 0.0) {
                    count = 0.0;
                }
            }
        }

        // Surcharges come after the credit floor, so even a fully credited order still carries the
        // payment extra and delivery fee.
        if(payType!=null){
            count+=payType.extra;
            // A delivery fee applies only with a delivery point whose id is non-empty and a
            // payment type whose Delivery flag is "1".
            if(puntoConsegna!=null && !puntoConsegna.id.equals("") && payType.Delivery.equals("1")) {
                double prezzoConsegna=0.0;
                // With the GEOFENCE module the fee comes from the global order's zone; if no zone
                // is set yet the method returns with no delivery fee at all, otherwise the point's
                // own price is used.
                if (CityGram.getModulo("GEOFENCE")) {
                    if (Utility.mem().ordine.zona!=null) {
                        prezzoConsegna = Utility.mem().ordine.zona.extra;
                    } else {
                        return count;
                    }
                } else {
                    prezzoConsegna = puntoConsegna.prezzo;
                }

                count+=prezzoConsegna;
            }

        }
        return count;
    }

    /**
     * Sums units across every line with this code, so one dish added as several lines with
     * different variations is counted as a single total.
     */
    public int quantPietanza(String code){
        int count=0;
        for (int i = 0; i < pietanze.size(); i++) {
            if (!pietanze.get(i).serviceType.equals("C") && !pietanze.get(i).serviceType.equals("U")) {
                if (pietanze.get(i).code.equals(code)) {
                    count = count + pietanze.get(i).quantita;
                }
            }
        }
        return count;
    }

    /**
     * Unlike calcolaQuantita, counts only lines whose serviceType is exactly "F".
     */
    public int getNumFoodPietanze(){
        int count=0;
        for (int i = 0; i < pietanze.size(); i++) {
            if(pietanze.get(i).serviceType.equals("F")){
                count+=pietanze.get(i).quantita;
            }
        }
        return count;
    }

    /**
     * Reads the order at position in the server array. Every listed key must be present and every
     * numeric field parseable; the first failure jumps to the catch, which only logs, leaving
     * fields and lines filled up to that point.
     */
    public void loadData(JSONArray json, int position){
        try {


            id = json.getJSONObject(position).getString("IDOrdine");
            dataora = json.getJSONObject(position).getString("DataOraOrdineIT");
            total = Double.parseDouble(json.getJSONObject(position).getString("PrezzoTotale"));

            pagato = json.getJSONObject(position).getString("Pagato");
            status = json.getJSONObject(position).getString("IDStato");
            pagatoStatus = json.getJSONObject(position).getString("PagatoStatus");

            coins = Integer.parseInt(json.getJSONObject(position).getString("Coins"));
            payType = new TipoPagamento();
            payType.id = json.getJSONObject(position).getString("IDTipoPagamento");
            payType.nome = json.getJSONObject(position).getString("TipoPagamento");
            payType.extra = Double.parseDouble(json.getJSONObject(position).getString("PrezzoExtra"));
            if (json.getJSONObject(position).getString("Link") != null) {
                link = json.getJSONObject(position).getString("Link");
            }
            orario = new Orario();
            orario.id = json.getJSONObject(position).getString("IDTempoConsegna");
            orario.value = json.getJSONObject(position).getString("TempoConsegna");
            location = json.getJSONObject(position).getString("NameLocation");
            idlocation = json.getJSONObject(position).getString("IDLocation");


            nominativo = json.getJSONObject(position).getString("Nominativo");
            address = json.getJSONObject(position).getString("Indirizzo");
            note = json.getJSONObject(position).getString("Note");

            JSONArray resArray = json.getJSONObject(position).getJSONArray("Resources");

            for (int i = 0; i < resArray.length(); i++) {
                Pietanza p = new Pietanza();
                p.code = resArray.getJSONObject(i).getString("IDResource");
                p.quantita = Integer.parseInt(resArray.getJSONObject(i).getString("Quantita"));
                p.price = Double.parseDouble(resArray.getJSONObject(i).getString("PrezzoUnit"));
                p.value = resArray.getJSONObject(i).getString("Title");
                p.UnitMisQta = resArray.getJSONObject(i).getString("UnitMisQta");
                p.UnitMisPrezzo = resArray.getJSONObject(i).getString("UnitMisPrezzo");
                p.UnitMisMoltiplica = Integer.parseInt(resArray.getJSONObject(i).getString("UnitMisMoltiplica"));
                p.RichiedePesata = resArray.getJSONObject(i).getString("RichiedePesata");


                // Lines show their ingredient list as summary, falling back to the "Summary" text
                // when "Ingredienti" is blank.
                String ing=resArray.getJSONObject(i).getString("Ingredienti");
                if(ing.trim().equals("")){
                    p.summary=resArray.getJSONObject(i).getString("Summary");
                }else{
                    p.summary=ing;
                }


                JSONArray ingArray = resArray.getJSONObject(i).getJSONArray("Addons");

                Log.i("ADDON",""+ingArray.length());

                for (int k = 0; k < ingArray.length(); k++) {
                    Ingrediente gingu = new Ingrediente();
                    gingu.nome = ingArray.getJSONObject(k).getString("NomeIngrediente");
                    gingu.prezzo = Double.parseDouble(ingArray.getJSONObject(k).getString("Prezzo"));
                    // Piumeno "0" marks a base ingredient the customer removed; any other value is
                    // an added variation. inviaOra uses the same two codes when sending addons.
                    if (ingArray.getJSONObject(k).getString("Piumeno").equals("0")) {
                        Log.i("GINGU","DA TOGLIERE");
                        gingu.diBase = true;
                        gingu.active = false;
                        p.ingDaTogliere.add(gingu);
                    } else {
                        Log.i("GINGU", "" + gingu.prezzo);
                        gingu.diBase = false;
                        gingu.active = true;
                        p.variazioni.add(gingu);
                    }

                }
                pietanze.add(p);
            }
        }catch(Exception e){
            Log.i("CITYPIZZA","Error parse data" + e.getMessage() +"  " + e.getStackTrace());


        }
    }

    /**
     * Returns "1" as soon as one line needs weighing, else "0"; an empty order gives "0".
     */
    public String getRichiedePesata(){
        Boolean richiedePesata=false;
        for(int i=0;i<pietanze.size();i++){
            if(pietanze.get(i).RichiedePesata!=null && pietanze.get(i).RichiedePesata.equals("1")){
                richiedePesata=true;
                break;
            }
        }
        return richiedePesata?"1":"0";
    }

    /**
     * Builds every parameter synchronously, then posts; the result arrives later on the callbacks
     * below. context must be a LastStepCartActivity, because both callbacks cast it to that type.
     */
    public void inviaOra(final Context context,String nota){
        Boolean applicaCoupon=true;
        if(!Utility.hasConnectivity(Utility.mem().ma, true)){
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }

        // The boolean keeps SSL certificate checks on in this client; ports 80 and 443 are used
        // for http and https.
        final AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        // Timeout in milliseconds, i.e. 150 seconds.
        client.setTimeout(150000);
        RequestParams params = new RequestParams();

        Log.i("GINGU","TOKEN:"+utente.token);
        params.add("token", utente.token);
        params.add("IDTipoPagamento", payType.id);
        if(orario==null){
            params.add("IDTempoConsegna", "");
        }else {
            params.add("IDTempoConsegna", orario.id);

        }
        params.add("Indirizzo", utente.address);

        // For the drive-takeaway menu, a localized payment label is appended to the customer's
        // note.
        if(Utility.mem().currentOtherTypeMenu.equals("DRIVETAKEAWAY")){
            nota=nota+" - "+Utility.mem().getLbl("DRIVETAKEAWAYPAYMENT");
        }

        if(coupon!=null) {
            params.add("CodiceCoupon", coupon.code);
        }
        if(zona!=null) {
            params.add("Zona", zona.id);
        }else{
            params.add("Zona", "");
        }
        // One JSON object per line, with IDResource, Qta and an Addons array of {IDIngrediente,
        // Piumeno}; Piumeno "1" is an addition and "0" a removal.
        JSONArray resources = new JSONArray();
        for(int i=0;i<pietanze.size();i++) {
            if(pietanze.get(i).serviceType.equals("C") || pietanze.get(i).serviceType.equals("U")){
                continue;
            }
            JSONObject jsonrow = new JSONObject();
            try {

                jsonrow.put("IDResource", pietanze.get(i).code);
                jsonrow.put("Qta", pietanze.get(i).quantita);
                JSONArray addons=new JSONArray();

                // The exclusive variation, when set, is sent first, as an ordinary addition with
                // Piumeno "1".
                if(pietanze.get(i).variazioneEsclusiva!=null){

                    JSONObject addon=new JSONObject();
                    addon.put("IDIngrediente",pietanze.get(i).variazioneEsclusiva.id);
                    addon.put("Piumeno","1");
                    addons.put(addon);

                }

                for(int g=0;g<pietanze.get(i).variazioni.size();g++){

                    JSONObject addon=new JSONObject();
                    addon.put("IDIngrediente",pietanze.get(i).variazioni.get(g).id);
                    addon.put("Piumeno","1");
                    addons.put(addon);

                }



                for(int g=0;g<pietanze.get(i).ingDaTogliere.size();g++){

                    JSONObject addon=new JSONObject();
                    addon.put("IDIngrediente",pietanze.get(i).ingDaTogliere.get(g).id);
                    addon.put("Piumeno","0");
                    addons.put(addon);

                }

                jsonrow.put("Addons",addons);
                resources.put(jsonrow);

            } catch (Exception e) {
                Log.i("ORDINE",e.getMessage());
                // a failed row stops the collection of further resources
                break;
            }
        }

        params.put("Resources", resources);
        params.put("Platform", "A");


        if(Utility.mem().ordine.puntoConsegna!=null){
            params.put("IDPuntoConsegna", Utility.mem().ordine.puntoConsegna.id);
        }


        // typeOrdine is "QRCODE" for a contactless menu under the LIDO module or when the
        // kioskMode resource is "1", and "BUSINESS" for the business menu; otherwise the key is
        // not sent.
        if((CityGram.getModulo("LIDO") && Utility.mem().currentTipoMenu.equals("CONTACTLESS")) || (Utility.mem().ma.getResources().getString(R.string.kioskMode)!=null && Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1"))){
            params.put("typeOrdine", "QRCODE");
        }else if(Utility.mem().currentTipoMenu.equals("BUSINESS")){
            params.put("typeOrdine", "BUSINESS");
        }

        params.put("ExtraData1", Utility.mem().extraData1);
        params.put("ExtraData2", Utility.mem().extraData2);
        params.put("ExtraData3", Utility.mem().extraData3);


        // usaCredito becomes "1" for a logged user whose payment type has Contanti "2". It also
        // becomes "1" under CASHBACK when the user's credit reaches mincashbackCredito and the
        // coupon-free cart reaches carrelloMinCashback.
        String usaCredito="0";
        if(Utility.mem().getUserLogged(Utility.mem().ma)!=null && Utility.mem().ordine.payType.Contanti.equals("2")){
            usaCredito="1";
        }
        // TotaleOrdine is computed with the coupon but without credit, so the server receives the
        // total before any credit deduction.
        Double importoOrdine=calcolaPrice(applicaCoupon,false);
        if(CityGram.getModulo("CASHBACK") && Utility.mem().u.credito>=Utility.mem().mincashbackCredito && Utility.mem().ordine.calcolaPrice(false,false)>=Utility.mem().carrelloMinCashback) {
            importoOrdine=calcolaPrice(applicaCoupon,false);
            usaCredito="1";
        }

        params.put("usaCredito", usaCredito);


        // Invoice fields come from the "UserLogged" preferences; keys that are absent are sent as
        // empty strings.
        if(Utility.mem().richiediFattura.equals("1")){
            SharedPreferences settings =Utility.mem().ma.getSharedPreferences("UserLogged", Context.MODE_PRIVATE);
            params.put("ragioneSociale", settings.getString("ragioneSociale",""));
            params.put("indirizzoFattura", settings.getString("indirizzoFattura",""));
            params.put("partitaIva", settings.getString("piva",""));
            params.put("pec", settings.getString("pec",""));
            params.put("codFisc", settings.getString("codfisc",""));
            params.put("codiceUnivoco",  settings.getString("coduni",""));
            params.put("richiediFattura",  Utility.mem().richiediFattura);
        }


        String idScontisticaUsata="";
        // Discount data is taken from the first line only, so the order must have at least one
        // line or get(0) throws.
        if(Utility.mem().ordine.pietanze.get(0).Scontistica>0){
            idScontisticaUsata=Utility.mem().ordine.pietanze.get(0).idscontistica;
            nota+=" "+Utility.mem().getLbl("ASCQUISTOSCONTO").replace("[SCONTO]",""+Utility.mem().ordine.pietanze.get(0).Scontistica);
        }

        if(CityGram.getModulo("NOTECARRELLO")) {
            // The cart note is appended after a "###" separator, after any discount text.
            nota+="###"+Utility.mem().noteCarrello;
        }
        params.add("noteOrdine", nota);
        params.add("idscontistica", idScontisticaUsata);
        params.add("TotaleOrdine",""+importoOrdine);

        Log.i("ORDINE",params.toString());
        // Action, location and language travel in the query string; the order itself travels as
        // POST parameters.
        client.post(Utility.mem().urlService + "?action=newOrdine&IDLocation=" + Utility.mem().location+"&IDLang="+Utility.mem().lang, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                Log.i("ORDINE","RESULT:"+res+Utility.mem().urlService);
                try{
                    // The reply is expected to be an array of objects, each with "res" as
                    // "STATUS|description" and "data" as the payment link; each element is handled
                    // on its own.
                    JSONArray json = new JSONArray(res);
                    for(int i=0;i<json.length();i++){


                        try {
                            String esito = json.getJSONObject(i).getString("res");
                            String linkPagamento = json.getJSONObject(i).getString("data");

                            StringTokenizer stLink=new StringTokenizer(esito,"|");

                            String status=stLink.nextToken();


                            // "KO" hides the progress dialog and shows the description, "OK"
                            // passes the link to ordineFatto, and any other status text is shown
                            // as the error. A "KO" with no description makes nextToken throw, and
                            // that element is only logged.
                            if(status.equals("KO")){
                                ((LastStepCartActivity)context).dialog.hide();
                                String desc=stLink.nextToken();
                                Utility.mem().showError(desc, context);
                            }else if(status.equals("OK")){
                                ((LastStepCartActivity)context).ordineFatto(linkPagamento);

                            }else{
                                ((LastStepCartActivity)context).dialog.hide();
                                Utility.mem().showError(status,context);
                            }
                        }catch(Exception e){
                            Log.i("CITYPIZZA","Error parse data" + e.getMessage() +"  " + e.getStackTrace());

                        }


                    }

                }catch(Exception e){
                    ((LastStepCartActivity)context).dialog.dismiss();
                    // A reply that is not a JSON array dismisses the dialog and shows the parse
                    // exception's message.
                    Utility.mem().showError(e.getMessage(), context);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // Any HTTP failure, whatever the status code, is reported as the no-connection
                // message.
                Log.i("ORDINE","ERROR");
                ((LastStepCartActivity)context).dialog.dismiss();
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"), context);
            }

        });
    }

}
