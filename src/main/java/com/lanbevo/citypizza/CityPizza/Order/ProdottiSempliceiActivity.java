/*
 * Lets the user pick one simple product from the composition of the Pietanza passed in the Intent
 * extra "Pietanza" and add it to the shared order with a quantity. onCreate reads the extra, then
 * loadData posts that product's code to the getResource action. On success fillPietanze parses the
 * first element's "Composizione" array and binds ProdottiSempliciAdapter. Selecting a row in the
 * adapter sets Utility.mem().crtSemplice and calls showFields. The add button then runs
 * provaAdAggiungere, which checks the typed quantity and appends a copy of crtSemplice to
 * Utility.mem().ordine.pietanze. When the window attaches, it is pinned to the bottom of the
 * screen and styled.
 */
package com.lanbevo.citypizza.CityPizza.Order;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.R;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ProdottiSempliceiActivity extends AppCompatActivity {

    /**
     * loadData clears this list, and the adapter is given the same list object.
     */
    private List<Pietanza> pietanzeSempliciList=new ArrayList<Pietanza>();

    /**
     * Must be set before loadData runs, because its code is sent as IDResource.
     */
    private Pietanza pietanza;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prodotti_semplicei);
        //DOPO LA setContentView
        initView();

        //Recupero la pietanza in esame
        pietanza = (Pietanza) getIntent().getSerializableExtra("Pietanza");

        // Comes after the extra is read, because the request uses pietanza.code.
        loadData();

        // Sets up a global interceptor that gives SourceSansPro-Regular as the default font to
        // views inflated through a ViewPumpContextWrapper context, like the one built in
        // attachBaseContext.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()
                ))
                .build());

        //Blocco l'orientamento in verticale sotto Android 8
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The orientation is locked to portrait only below API 26 (Build.VERSION_CODES.O).
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the ViewPump font interceptor act on this screen's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Called from onAttachedToWindow. The colours are strings from Utility.mem() passed to
     * Color.parseColor, which throws on a malformed value. That exception is caught by the caller.
     */
    private void customizzami(){
        TextView lblTitolo = (TextView) findViewById(R.id.txtTitle);
        lblTitolo.setTextColor(Color.parseColor(Utility.mem().ColorText));

        lblTitolo.setText(Utility.mem().getLbl("SELEZIONAPRODOTTOSEMPLICE"));

        TextView txtPrezzo = (TextView) findViewById(R.id.lblDettaglioPrezzo);
        txtPrezzo.setTextColor(Color.parseColor(Utility.mem().ColorPrice));

        Button bttCompleta = (Button) findViewById(R.id.bttCompletato);
        bttCompleta.setTextColor(Color.parseColor(Utility.mem().ColorTextBtn));
        bttCompleta.setText(Utility.mem().getLbl("AGGIUNGIORDINE"));
        bttCompleta.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
        // The add button is the only path into provaAdAggiungere.
        bttCompleta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                provaAdAggiungere();
            }
        });

        Custom c = new Custom();
        c.setFontText(lblTitolo,true,24);
        c.setFontText(txtPrezzo,true,20);
        c.setFontButton(bttCompleta,true,22,true);
        // This comes after setFontText on the price label, so 18 is the text size it keeps.
        txtPrezzo.setTextSize(18);

    }

    /**
     * Called by the adapter when a row is selected. For a unit other than "N", the price reads
     * "price / unit" and the hint asks how many of that unit. For "N", the plain price is shown
     * with the TITLEQUANTPERS hint. With no crtSemplice, only the visibility changes happen.
     */
    public void showFields(){
        findViewById(R.id.txtQuant).setVisibility(View.VISIBLE);
        findViewById(R.id.txtQuant).setVisibility(View.VISIBLE);
        findViewById(R.id.lblDettaglioPrezzo).setVisibility(View.VISIBLE);
        findViewById(R.id.bttCompletato).setVisibility(View.VISIBLE);

        if (Utility.mem().crtSemplice!=null){
            if (!Utility.mem().crtSemplice.UnitMisPrezzo.equals("N")){
                ((TextView)findViewById(R.id.lblDettaglioPrezzo)).setText(Utility.getPriceFormat(Utility.mem().crtSemplice.price)+" / "+Utility.mem().crtSemplice.UnitMisPrezzo);
                ((EditText)findViewById(R.id.txtQuant)).setHint(Utility.mem().getLbl("Scrivi quanti ") + Utility.mem().crtSemplice.UnitMisPrezzo + " " + Utility.mem().getLbl("vuoi acquistare..."));

            }
            else{
                ((TextView)findViewById(R.id.lblDettaglioPrezzo)).setText(Utility.getPriceFormat(Utility.mem().crtSemplice.price));
                ((EditText)findViewById(R.id.txtQuant)).setHint(Utility.mem().getLbl("TITLEQUANTPERS"));

            }

        }
    }

    //region LOAD DATA
    private void loadData() {
        //Pulisco il vettore
        pietanzeSempliciList.clear();

        //CHECK NET
        if (!Utility.hasConnectivity(Utility.mem().ma, true)) Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));

        // Recupero i dati dal WebService
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        // The request is sent even when the connectivity check above has just shown its message.
        RequestParams params = new RequestParams();
        // When no user is logged in, the token is sent as an empty string.
        String token = "";

        if (Utility.mem().getUserLogged(this)!=null)
            token = Utility.mem().getUserLogged(this).token;

        //Aggiungi i parametri necessari
        params.add("IDResource", pietanza.code);
        // The current order type goes as Codice, along with the product code and the token.
        params.add("Codice", Utility.mem().currentOrderType);
        params.add("token", token);

        // The response is handled on the callback; the list is only filled on success, and a
        // failure shows the connection message.
        client.post(Utility.mem().urlService + "?action=getResource&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                // The raw body is passed to fillPietanze, which does all parsing and binding.
                Log.i("GINGU", "RESULT:"+s+Utility.mem().urlService);
                // Aggiorno lista pietanze
                fillPietanze(s);
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                Log.i("GINGU","ERROR");
                // On failure no adapter is set, so the list stays as it was.
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"), ProdottiSempliceiActivity.this);
            }
        });



    }

    /**
     * Expects a JSON array whose first element holds a "Composizione" array. Each entry is read by
     * Pietanza.loadData(array, i). An entry that throws is logged and skipped, and the others are
     * kept. An empty outer array leaves the list unbound. A malformed outer structure ends in the
     * catch, which shows the no-connection message.
     */
    private void fillPietanze(String jsn) {
        try{
            // Leggiamo la composizione del prodotto
            JSONArray objects1 = new JSONArray(jsn);

            if (objects1.length()>0){
                JSONArray objects2 = objects1.getJSONObject(0).getJSONArray("Composizione");
                for (int i = 0; i < objects2.length(); i++) {
                    //Prendo la singola pietanza e la metto nella lista aggiornata
                    try {
                        Pietanza p = new Pietanza();
                        p.loadData(objects2, i);
                        pietanzeSempliciList.add(p);
                    } catch (Exception ex) {
                        Log.i("CITYPIZZA", "Error parse data" + ex.getMessage() + "  " + ex.getStackTrace());

                    }
                }
                Log.i("GINUG","QUI ARRIVOOO");
                Log.i("GINGU",pietanzeSempliciList.size()+"");

                /**
                 * 1) Recupero il listView
                 * 2) Recupero quello che sarà il listView "vuoto"
                 * 3) Assegno alla ListView l'adapter
                 * 4) Disegno il listener sugli elementi
                 */


                ListView listView = (ListView) findViewById(R.id.listFilter);
                TextView txtEmpty = (TextView) findViewById(android.R.id.empty);
                // The adapter receives the list and this activity, so its rows can call showFields
                // and hide bttCompletato here. orari_list_layout must contain chTxtOrario and
                // txtPromo.
                listView.setAdapter(new ProdottiSempliciAdapter(ProdottiSempliceiActivity.this, pietanzeSempliciList ,100, R.layout.orari_list_layout, ProdottiSempliceiActivity.this));
                // This listener only logs. Selection is handled by each row's own click listener
                // inside the adapter.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                        Log.i("GINGU","CLICCATOOO");


                    }
                });


            }

        }
        catch (Exception ex){
            // ERRORE
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"), ProdottiSempliceiActivity.this);
            Log.i("ERRORE JsonARRAY",ex.getMessage());

        }

    }
    //endregion

    //REGION DIALOG
    private void showErrorQuant() {
        // Non-cancelable dialog with a warning header. Its positive button just closes it.
        Custom c = new Custom();
        new MaterialStyledDialog.Builder(this)
                .setDescription(c.getCustomFont(Utility.mem().getLbl("QUANTITANONVALIDA"),false))
                .setTitle(c.getCustomFont(Utility.mem().getLbl("Ops..."),true))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setCancelable(false)
                .setHeaderColor(R.color.warning)
                .withDarkerOverlay(true)
                .setPositiveText(c.getCustomFont(Utility.mem().getLbl("HOCAPITO"),true))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        return;
                    }
                }).show();
    }

    /**
     * Clears the quantity field first, then names crtSemplice.value in the message, so crtSemplice
     * must be set.
     */
    private void showAdded() {
        ((EditText)findViewById(R.id.txtQuant)).setText("");
        Custom c = new Custom();
        new MaterialStyledDialog.Builder(this)
                .setDescription(c.getCustomFont(Utility.mem().crtSemplice.value + " " + Utility.mem().getLbl("aggiunto al carrello"),false))
                .setTitle(c.getCustomFont(Utility.mem().getLbl("Fatto."),true))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setCancelable(false)
                .setHeaderColor(R.color.pricecolor)
                .withDarkerOverlay(true)
                .setPositiveText(c.getCustomFont(Utility.mem().getLbl("HOCAPITO"),true))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        return;
                    }
                }).show();
    }

    /**
     * Empty input shows the quantity error. For "N" the input must be a whole number; for other
     * units it is a decimal scaled by UnitMisMoltiplica and truncated, e.g. 1.5 times 1000 gives
     * 1500. A quantity below 1 shows the same error.
     */
    private void provaAdAggiungere() {
        EditText txtQuant = (EditText) findViewById(R.id.txtQuant);
        if (txtQuant.getText().toString().trim().equals(""))
        {
            // NON HA SCRITTO NULLA
            showErrorQuant();
        }
        else
        {
            //CONTROLLO SE E' DI TIPO QUANT PERSONA
            if (Utility.mem().crtSemplice.UnitMisPrezzo.equals("N")){
                //Prova se tipo gli ha scritto un numero di persone corretto
                try {
                    // parseInt rejects input like "2.5" or "abc" with NumberFormatException, and
                    // the catch below turns that into the quantity error.
                    Utility.mem().crtSemplice.quantita = Integer.parseInt(txtQuant.getText().toString().trim());
                    // quantita is written on crtSemplice before this check, so a rejected value
                    // such as 0 stays stored there until the next attempt.
                    if (Utility.mem().crtSemplice.quantita < 1) throw new NumberFormatException();
                    // A copy of crtSemplice is added to the order, so a later add of the same
                    // product with another quantity leaves this entry as it is.
                    Utility.mem().ordine.pietanze.add(Utility.mem().crtSemplice.copia());
                    showAdded();
                }
                catch (Exception ex){
                    showErrorQuant();
                }
            }
            else
            {
                try{
                    // parseDouble accepts a dot as the decimal separator; "1,5" throws and shows
                    // the quantity error.
                    Double q = Double.parseDouble(txtQuant.getText().toString().trim());

                    Double y = (double) Utility.mem().crtSemplice.UnitMisMoltiplica;
                    Double z = q*y;

                    // intValue truncates toward zero. For example, 0.0005 times 1000 is 0.5, which
                    // becomes 0 and is rejected by the next line.
                    Utility.mem().crtSemplice.quantita = z.intValue();
                    if (Utility.mem().crtSemplice.quantita < 1) throw new NumberFormatException();
                    Utility.mem().ordine.pietanze.add(Utility.mem().crtSemplice.copia());
                    showAdded();

                }
                catch (Exception ex){
                    showErrorQuant();
                }


            }
        }
    }
    //endregion

    @Override
    public void onAttachedToWindow() {
        // Moves the window to the bottom of the screen, then styles the views. Any exception from
        // either step is printed and swallowed, so a bad colour string leaves the screen partly
        // styled.
        super.onAttachedToWindow();

        try {
            View decorView = getWindow().getDecorView();
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) decorView.getLayoutParams();
            layoutParams.gravity = Gravity.BOTTOM;
            getWindowManager().updateViewLayout(decorView, layoutParams);
            //set layout opzioni specifiche
            customizzami();
        } catch (Exception ex){ex.printStackTrace();}
    }

    //METODI INIZIALIZZAZIONE
    private void initView(){

    }

}
