/*
 * Runs the last checkout step of the cart. It shows the delivery address, the delivery time, the
 * payable total and a server-filtered list of payment types, then checks the order held in
 * Utility.mem() and sends it. onCreate builds the views, fetches payment types (loadData, then
 * fillPagamenti) and starts a delivery-area check; onResume repeats that check so a changed
 * address or delivery point is evaluated again. The area check is asynchronous: startCheckGeofence
 * geocodes the address and then does a straight-line range test, a driving-route lookup
 * (getDistanceOnRoad) or a server zone lookup (checkGeofence), and the calculatingGeofence flag
 * blocks doOrdine until it ends. doOrdine runs its checks in a fixed order, may ask for a cutlery
 * count, then shows a progress dialog and calls inviaOra; ordineFatto receives the new order id
 * and either redirects to a payment page or confirms and closes.
 */
package com.lanbevo.citypizza.CityPizza.Carrello;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Aggregatore.SearchAddressActivity;
import com.lanbevo.citypizza.CityPizza.Citta.CittaActivity;
import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.User;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Fattura.FatturaActivity;
import com.lanbevo.citypizza.CityPizza.Model.Ordine;
import com.lanbevo.citypizza.CityPizza.Model.TipoPagamento;
import com.lanbevo.citypizza.CityPizza.Model.Zona;
import com.lanbevo.citypizza.CityPizza.R;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps only its own flags for the area check and the cutlery prompt. The order, user, delivery
 * points, labels and colours are read from and written to Utility.mem() rather than held in fields
 * here.
 */
public class LastStepCartActivity extends AppCompatActivity {
    /**
     * Payment types accepted by fillPagamenti for the current order; the ListView adapter gets
     * this list, and item clicks index into it by row position, so the list and the rows must stay
     * in the same order.
     */
    public List<TipoPagamento> tipiPagamento = new ArrayList<>();

    private GoogleMap map;
    /**
     * Progress dialog shown just before inviaOra is called; ordineFatto dismisses it, so it must be
     * assigned before any order is sent.
     */
    public ProgressDialog dialog;
    /**
     * Set when the user is sent to an external payment page; the next onResume clears it and calls
     * riparti, so the screen closes once the user comes back.
     */
    public Boolean isRiparti=false;
    /**
     * True while an address lookup or zone request is pending, and also while the address field
     * has focus under the geofence modules; doOrdine refuses to submit while it is set.
     */
    private Boolean calculatingGeofence=false;
    /**
     * Set only by the straight-line range test in startCheckGeofence when the address lies within
     * the allowed distance; reset at the start of every check and required by doOrdine under
     * GEOFENCERANGE.
     */
    private Boolean posizioneGestita=false;
    /**
     * Cutlery count last accepted by the key listener in showRichiediPosate, kept as text; empty
     * after an out-of-range input.
     */
    private String quantePosate="";
    /**
     * Whether the current cutlery input passed validation; the SIPOSATE button of the cutlery
     * dialog sends the order only when this is true.
     */
    private Boolean okPosate=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_last_step_cart);

        // Kiosk mode is on when the kioskMode string resource equals "1": the shared user is
        // replaced by a fresh User and the kiosk layout is used with a visible action bar. Its
        // ULTIMOSTEP title is replaced by the location name just below.
        if ((Utility.mem().ma.getResources().getString(R.string.kioskMode)!=null) && (Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1"))) {
            Utility.mem().u=new User();
            setContentView(R.layout.activity_last_step_cart_kiosk);
            getSupportActionBar().show();
            getSupportActionBar().setTitle(Utility.mem().getLbl("ULTIMOSTEP"));
        } else {
            getSupportActionBar().hide();
            setContentView(R.layout.activity_last_step_cart);
        }

        // Locazione custom
        getSupportActionBar().setTitle(Utility.mem().locationName);

        // When the order has no delivery point yet but the logged user has one, the entry of
        // punticonsegna with the same id is picked. If several share the id the last one wins, and
        // nothing changes when none match. Only crtPuntoConsegna is set here; refreshCitta later
        // copies it into the order.
        if ((Utility.mem().ordine.puntoConsegna==null) && (Utility.mem().getUserLogged(this)!=null) && (Utility.mem().getUserLogged(this).puntoConsegna!=null)) {
            for (int i=0; i<Utility.mem().punticonsegna.size();i++) {
                if (Utility.mem().punticonsegna.get(i).id.equals(Utility.mem().getUserLogged(this).puntoConsegna.id)) {
                    Utility.mem().crtPuntoConsegna=Utility.mem().punticonsegna.get(i);
                }
            }
        }

        // initView fills the address field, and startCheckGeofence reads that text a few lines
        // below, so this call must come first.
        initView();
        //get tipi di pagamento
        loadData();

        // Registers the default font through ViewPump; attachBaseContext wraps the context so this
        // interceptor applies to views inflated through it.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());


        // The city/address button is shown when there is more than one delivery point or the
        // GEOFENCE module is on, but never under GEOFENCERANGE, where the position is tested by
        // distance instead. Example: two delivery points and no range module make it visible; one
        // point with GEOFENCERANGE hides it.
        if ((((Utility.mem().punticonsegna!=null) && (Utility.mem().punticonsegna.size() > 1)) || (CityGram.getModulo("GEOFENCE"))) && !CityGram.getModulo("GEOFENCERANGE")) {
            Button bttCitta = (Button) findViewById(R.id.bttSelCitta);
            bttCitta.setVisibility(View.VISIBLE);
            bttCitta.setTextColor(Color.parseColor(Utility.mem().ColorBg));
            bttCitta.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
            bttCitta.setText(Utility.mem().getLbl("SELEZIONACITTA"));
            bttCitta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Mi navigo nella pagina di selezione città o indirizzo
                    if (CityGram.getModulo("GEOFENCE")) {
                        // Under GEOFENCE the button opens the free address search instead of the
                        // city list.
                        cambiaIndirizzo();
                    } else {
                        Intent intent = new Intent(getApplicationContext(), CittaActivity.class);
                        // "CART" is sent under the EXTRA_MESSAGE key, but CittaActivity does not
                        // read it.
                        intent.putExtra(AlarmClock.EXTRA_MESSAGE, "CART");
                        startActivity(intent);
                    }
                }
            });
        } else {
            Log.i("GINGU","SETTO INVISIBILE");
            Button bttCitta = (Button) findViewById(R.id.bttSelCitta);
            bttCitta.setVisibility(View.INVISIBLE);
        }

        //CHECK GEOFENCE
        startCheckGeofence();

        if ((Utility.mem().ma.getResources().getString(R.string.kioskMode)!=null) && (Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1"))) {
            // The kiosk layout hides the delivery time, wait text, city button and address views
            // after the common setup above may have made some of them visible.
            sistemaVistaKiosk();
        }

        // Without the RICHIEDIFATTURA module the invoice button is hidden here. onResume still
        // styles it and sets its click listener, because it only checks that the view exists.
        if (!CityGram.getModulo("RICHIEDIFATTURA")) {
            //nascondo i bottoni
            Button bttLast=(Button) findViewById(R.id.bttRichiediFattura);
            bttLast.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * INVISIBLE keeps a view's space, so the city button is also given zero height to close the
     * gap it would leave in the kiosk layout.
     */
    private void sistemaVistaKiosk() {
        findViewById(R.id.imgTempo).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtConsegna).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtAttesa).setVisibility(View.INVISIBLE);
        findViewById(R.id.divider).setVisibility(View.INVISIBLE);
        findViewById(R.id.bttSelCitta).setVisibility(View.INVISIBLE);
        findViewById(R.id.edtAddress).setVisibility(View.INVISIBLE);
        Button myButton = (Button) findViewById(R.id.bttSelCitta);
        ViewGroup.LayoutParams layoutParams1 = myButton.getLayoutParams();
        layoutParams1.height = 0;
        myButton.setLayoutParams(layoutParams1);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only kiosk mode inflates a menu, holding the close item handled below; in other modes
        // nothing is inflated.
        if ((getResources().getString(R.string.kioskMode)!=null) && (getResources().getString(R.string.kioskMode).equals("1"))) {
            getMenuInflater().inflate(R.menu.menukiosk, menu);
            Log.i("GINGU","SONO IN CREATE");
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The kiosk close item just finishes the activity and leaves the order as it is.
            case R.id.item_chiudi:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Decides whether the typed address can be served. It runs only with GEOFENCE or
     * GEOFENCERANGE, and only for DELIVERY orders or when both order type and menu type are empty.
     * The address is geocoded, then either routed (GEOFENCEROUTE), sent to the server zone check
     * (GEOFENCE), or compared by straight-line distance to a configured point (GEOFENCERANGE).
     */
    private void startCheckGeofence() {
        //CHECK GEOFENCE
        posizioneGestita=false;

        if ((CityGram.getModulo("GEOFENCE") || CityGram.getModulo("GEOFENCERANGE")) && ("DELIVERY".equals(Utility.mem().currentOrderType) || (("".equals(Utility.mem().currentOrderType)) && ("".equals(Utility.mem().currentTipoMenu)))))  {
            // Set before the geocoding so doOrdine waits; the asynchronous branches clear it in
            // their callbacks, the synchronous ones just below.
            this.calculatingGeofence=true;
            String posizioneDaAnalizzare = ((EditText) findViewById(R.id.edtAddress)).getText().toString();
            // The selected delivery point's name and ", Italy" are appended to the query. Example:
            // field "Via Roma 1" with point "Centro" gives "Via Roma 1 Centro, Italy".
            if (Utility.mem().crtPuntoConsegna!=null) posizioneDaAnalizzare=posizioneDaAnalizzare+" "+Utility.mem().crtPuntoConsegna.nome;
            Log.i("GINGU",posizioneDaAnalizzare);
            posizioneDaAnalizzare=posizioneDaAnalizzare+", Italy";
            // A null result means the address could not be located, which the else branch reports
            // with POSIZIONENONTROVATA.
            LatLng posAddress=CityGram.getLocationFromAddress(getApplicationContext(),posizioneDaAnalizzare);
            if (posAddress!=null) {
                if (CityGram.getModulo("GEOFENCEROUTE")) {
                    Log.i("GINGU", "ROTTA CALCOLATA");
                    // The restaurant coordinates for routing are strings in latRoute and lonRoute;
                    // Double.parseDouble throws NumberFormatException on an empty or malformed
                    // value.
                    double latRistorante=Double.parseDouble(Utility.mem().latRoute);
                    double lonRistorante=Double.parseDouble(Utility.mem().lonRoute);
                    getDistanceOnRoad(posAddress, latRistorante, lonRistorante, posAddress.latitude, posAddress.longitude);


                } else {
                    if (CityGram.getModulo("GEOFENCE")) {
                        // A distance of 0.0 makes checkGeofence send an empty distanza parameter,
                        // so only the coordinates go to the server.
                        checkGeofence(posAddress, 0.0);
                    } else {
                        //calcolo la distanza rispetto al punto preciso
                        Log.i("GINGU", "SONO QUI GEO RANGE");
                        // Range mode reads the maximum distance and the reference point from
                        // labels. Location.distanceTo returns metres, so DISTANZACONSEGNA is
                        // compared as metres. Example: a limit of 5000 and a computed 4200.5 means
                        // served; 5300 shows POSIZIONENONSERVITA and posizioneGestita stays false.
                        float maxDistance = Float.parseFloat(Utility.mem().getLbl("DISTANZACONSEGNA"));
                        Location locationA = new Location("point A");

                        locationA.setLatitude(Double.parseDouble(Utility.mem().getLbl("LATITUDINE")));
                        locationA.setLongitude(Double.parseDouble(Utility.mem().getLbl("LONGITUDINE")));

                        Location locationB = new Location("point B");

                        locationB.setLatitude(posAddress.latitude);
                        locationB.setLongitude(posAddress.longitude);

                        float distance = locationA.distanceTo(locationB);
                        Log.i("GINGU","DISTANZA:"+distance);
                        // This branch is synchronous, so the flag is cleared here before the
                        // outcome is shown.
                        calculatingGeofence=false;
                        if (distance <= maxDistance) {
                            posizioneGestita=true;
                            // refreshTotalPrice runs only when the address is served; otherwise
                            // the total is left as it was.
                            refreshTotalPrice();
                        } else {
                            Utility.showMsg(this, Utility.mem().getLbl("POSIZIONENONSERVITA"));
                        }


                    }
                }
            } else {

                Utility.showMsg(this,Utility.mem().getLbl("POSIZIONENONTROVATA"));
                calculatingGeofence=false;
            }
        }
    }

    /**
     * Asks the Google Maps Directions service for the driving route from the restaurant to the
     * address and passes the first leg's distance, in metres, to checkGeofence. A reply with no
     * route or leg, a parsing error or an HTTP failure falls back to checkGeofence with 0.0, so the
     * zone check still runs without a distance. pos is forwarded unchanged; latitude and longitude
     * only build the request.
     */
    private void getDistanceOnRoad(final LatLng pos, double latRistorante,double lonRistorante,  double latitude, double longitude) {
        if (!Utility.hasConnectivity(Utility.mem().ma, true))
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));


        AsyncHttpClient httpClient = new AsyncHttpClient(false, 80, 443);
        RequestParams transparams = new RequestParams();
        Log.i("GINGU","https://maps.googleapis.com/maps/api/directions/json?" + "origin=" + latRistorante+","+lonRistorante + "&destination=" + latitude+","+longitude + "&sensor=false&units=metric&mode=driving");
        httpClient.get("https://maps.googleapis.com/maps/api/directions/json?" + "origin=" + latRistorante+","+lonRistorante + "&destination=" + latitude+","+longitude + "&sensor=false&units=metric&mode=driving&key=YOUR_GOOGLE_API_KEY", transparams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString) {
                Log.i("GINGU","RESULT:"+responseString);
                JSONArray arr1 = null;
                try {
                    // The reply is a single JSON object; wrapping it in brackets lets it be read
                    // as a one-element array, so arr1 has length 1 whenever the body parses. Only
                    // routes[0].legs[0].distance.value is read.
                    arr1 = new JSONArray("[" + responseString + "]");
                    Log.i("GINGU","RESULT GINGU 1");
                    if (arr1.length() > 0) {
                        JSONArray arrRoutes = arr1.getJSONObject(0).getJSONArray("routes");
                        Log.i("GINGU","RESULT GINGU 2");
                        if (arrRoutes.length() > 0) {
                            JSONObject objRoute = arrRoutes.getJSONObject(0);
                            JSONArray arrLegs = objRoute.getJSONArray("legs");
                            Log.i("GINGU","RESULT GINGU 3");
                            if (arrLegs.length() > 0) {
                                Log.i("GINGU","RESULT GINGU 4");
                                //distanza calcolata
                                JSONObject objLeg = arrLegs.getJSONObject(0);
                                JSONObject distance = objLeg.getJSONObject("distance");
                                // distance.value is the route length in metres, for example 3450.0
                                // for a 3.45 km drive.
                                Double value = distance.getDouble("value");
                                Log.i("GINGU","RESULT GINGU 5:"+value);

                                checkGeofence(pos,value);
                            } else {
                                checkGeofence(pos, 0.0);
                            }
                        } else {
                            checkGeofence(pos, 0.0);
                        }
                    } else {
                        checkGeofence(pos, 0.0);
                    }

                } catch (Exception e) {
                    // Missing keys throw JSONException and land here; the zone check then runs
                    // with 0.0.
                    Log.i("ERRORE JsonARRAY", e.getMessage());
                    checkGeofence(pos, 0.0);
                }


            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                Log.i("GINGU","ERROR:"+responseString);
                // A failed HTTP call also falls back to the zone check without a distance.
                checkGeofence(pos, 0.0);

            }
        });


    }

    /**
     * Posts the coordinates and an optional route distance to the server's checkGeofence action
     * for the current location and language. The reply is a JSON array: its first element becomes
     * the order's zona (id, name, extra charge and, when not empty, minimum amount), and an empty
     * array clears the zona. On success the totals are refreshed, and calculatingGeofence is
     * cleared in both callbacks.
     */
    private void checkGeofence(LatLng latLng, Double distanza) {
        if (!Utility.hasConnectivity(Utility.mem().ma, true))
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));

        AsyncHttpClient httpClient = new AsyncHttpClient(false, 80, 443);
        RequestParams transparams = new RequestParams();
        transparams.add("Lat", "" + latLng.latitude);
        transparams.add("Lon", "" + latLng.longitude);
        // The distance is sent in kilometres: 3450.0 metres becomes "3.45". Exactly 0.0, the
        // fallback value, becomes an empty string.
        if (distanza==0.0) {
            transparams.add("distanza", "");
        } else {
            transparams.add("distanza", ""+(distanza/1000.0));
        }
        Log.i("GINGU","CHIAMO LA GET");
        Log.i("GINGU",""+distanza/1000.0);
        httpClient.post(Utility.mem().urlService + "?action=checkGeofence&IDLocation=" + Utility.mem().location+"&IDLang="+Utility.mem().lang, transparams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString) {
                Log.i("GINGU","RESULT:"+responseString+Utility.mem().urlService);
                try {
                    JSONArray arr1 = new JSONArray(responseString);
                    if (arr1.length() > 0) {
                        Zona zona=new Zona();
                        zona.id=arr1.getJSONObject(0).getString("IDZona");
                        zona.nome=arr1.getJSONObject(0).getString("NomeZona");
                        // Extra must be numeric text; parseDouble throws otherwise, and the catch
                        // below then skips both the zone update and the refresh.
                        zona.extra=Double.parseDouble(arr1.getJSONObject(0).getString("Extra"));
                        // An empty ImportoMinZona leaves that field of the new Zona untouched.
                        if (!arr1.getJSONObject(0).getString("ImportoMinZona").equals("")) {
                            zona.ImportoMinZona = Double.parseDouble(arr1.getJSONObject(0).getString("ImportoMinZona"));
                        }
                        Utility.mem().ordine.zona=zona;
                    } else {
                        // No matching zone clears a zone left from an earlier address, so doOrdine
                        // rejects delivery payments under GEOFENCE.
                        Utility.mem().ordine.zona=null;
                    }
                    Log.i("GINGU","ZONA:"+(Utility.mem().ordine.zona!=null ? Utility.mem().ordine.zona.id : ""));
                    // refreshTotalPrice also relabels the city button, which shows the zone's
                    // extra charge once a zone is set.
                    refreshTotalPrice();

                } catch (Exception e) {
                    Log.i("ERRORE JsonARRAY", e.getMessage());

                }
                // Cleared even when parsing failed, so a bad reply still lets doOrdine go ahead.
                calculatingGeofence=false;

            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                Log.i("GINGU","ERROR");
                calculatingGeofence=false;
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"), LastStepCartActivity.this);
            }
        });

    }

    /**
     * Wrapping the base context lets the ViewPump interceptors registered in onCreate apply to
     * layouts inflated by this activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {


        // Runs on every return to this screen, for example from the address search, the city list,
        // the invoice screen or a payment page. It re-reads the shared state and reruns the area
        // check at the end, so a new address or delivery point is evaluated.
        super.onResume();

        if (CityGram.getModulo("GEOFENCE")) {
            // reimposto il valore
            EditText edtAddress = (EditText) findViewById(R.id.edtAddress);
            Log.i("GINGU",Utility.mem().myAddress);
            // Only a non-blank myAddress replaces the field, so coming back without picking an
            // address keeps the text already there.
            if (! Utility.mem().myAddress.trim().equals("")) {
                edtAddress.setText(Utility.mem().myAddress);
            }
            //seleziono a priori, il punto di consegna
            Log.i("GINGU","PUNTICONSEGNA:"+Utility.mem().punticonsegna.size());
            // Under GEOFENCE the first delivery point is always chosen, for both the order and
            // crtPuntoConsegna, replacing any user default picked in onCreate.
            if (Utility.mem().punticonsegna.size()>0) {
                Utility.mem().ordine.puntoConsegna=Utility.mem().punticonsegna.get(0);
                Utility.mem().crtPuntoConsegna=Utility.mem().punticonsegna.get(0);
            }
        }



        costruisciOrario();
        refreshTotalPrice();
        TextView txtAttesa=(TextView)findViewById(R.id.txtAttesa);
        txtAttesa.setText(Utility.mem().testoAttesa);

        // Set when a payment page was opened; coming back closes this screen through riparti.
        if (isRiparti==true) {
            isRiparti=false;
            riparti();
        }

        Button bttLast=(Button) findViewById(R.id.bttRichiediFattura);
        if (bttLast!=null) {

            // richiediFattura equal to "1" gives the theme colours and the FATTURARICHIESTA text;
            // any other value gives a grey button with the RICHIEDIFATTURA text.
            if (Utility.mem().richiediFattura.equals("1")) {
                bttLast.setTextColor(Color.parseColor(Utility.mem().ColorBg));
                bttLast.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
                bttLast.setText(Utility.mem().getLbl("FATTURARICHIESTA"));
            } else {
                bttLast.setTextColor(Color.parseColor("#111111"));
                bttLast.getBackground().setColorFilter(Color.parseColor("#e3e3e3"), PorterDuff.Mode.MULTIPLY);
                bttLast.setText(Utility.mem().getLbl("RICHIEDIFATTURA"));
            }

            bttLast.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), FatturaActivity.class);
                    startActivity(intent);
                }
            });
        }

        startCheckGeofence();
    }

    /**
     * Writes the chosen delivery point into the order and labels the city button with its name
     * plus any surcharge. The surcharge shown is the zone's extra when a zone is set, otherwise
     * the delivery point's own price; zero adds nothing. Example: point "Centro" with price 2.0
     * and no zone gives "Centro (+", the formatted 2.0, and ")".
     */
    public void refreshCitta() {
        Log.i("GINGU","REF 1");

        if ((((Utility.mem().punticonsegna!=null) && (Utility.mem().punticonsegna.size() > 1)) || (CityGram.getModulo("GEOFENCE"))) && !CityGram.getModulo("GEOFENCERANGE")) {
            Log.i("GINGU","REF 2");
            Button bttCitta = (Button) findViewById(R.id.bttSelCitta);
            Log.i("GINGU","REF 2.4");
            // A delivery point with an empty id counts as none, and the button asks for a
            // selection with the SELEZIONACITTA label.
            if ((Utility.mem().crtPuntoConsegna != null) && (! Utility.mem().crtPuntoConsegna.id.equals(""))) {
                Log.i("GINGU","REF 2.5");
                // This is where crtPuntoConsegna becomes the order's puntoConsegna, so doOrdine's
                // delivery-point check depends on this method having run.
                Utility.mem().ordine.puntoConsegna = Utility.mem().crtPuntoConsegna;
                String cittaTxt = Utility.mem().ordine.puntoConsegna.nome;
                if (Utility.mem().ordine.zona==null) {
                    if (Utility.mem().ordine.puntoConsegna.prezzo > 0.0) {
                        cittaTxt += " (+" + Utility.getPriceFormat(Utility.mem().ordine.puntoConsegna.prezzo) + ")";
                    }
                } else {
                    if (Utility.mem().ordine.zona.extra > 0.0) {
                        cittaTxt += " (+" + Utility.getPriceFormat(Utility.mem().ordine.zona.extra) + ")";
                    }
                }
                bttCitta.setText(cittaTxt);
            } else {
                Log.i("GINGU","REF 3");
                bttCitta.setText(Utility.mem().getLbl("SELEZIONACITTA"));
            }
        } else {
            Button bttCitta = (Button) findViewById(R.id.bttSelCitta);
            bttCitta.setVisibility(View.INVISIBLE);
        }


    }

    /**
     * Calls refreshCitta first so the order's delivery point and zone are current before pricing.
     * The total normally comes from calcolaPrice(true,false). When CASHBACK is on, the user's
     * credit reaches mincashbackCredito and calcolaPrice(false,false) reaches carrelloMinCashback,
     * calcolaPrice(true,true) is used instead.
     */
    public void refreshTotalPrice() {
        refreshCitta();
        TextView txtTot = (TextView) findViewById(R.id.txtPriceTotal);

        double valore= Utility.mem().ordine.calcolaPrice(true,false);
        // With CASHBACK on, credito is read straight from getUserLogged, so a logged user must
        // exist here.
        if (CityGram.getModulo("CASHBACK") && (Utility.mem().getUserLogged(Utility.mem().ma).credito >= Utility.mem().mincashbackCredito) && (Utility.mem().ordine.calcolaPrice(false,false)>=Utility.mem().carrelloMinCashback)) {
            valore= Utility.mem().ordine.calcolaPrice(true,true);
        }

        txtTot.setText(Utility.getPriceFormat(valore));
        // An asterisk marks a total that depends on weighing; customizzami adds the matching
        // footnote to the total label.
        if (Utility.mem().ordine.getRichiedePesata().equals("1")) {
            txtTot.setText(txtTot.getText()+"*");
        }
        // A zero total hides the payment list and its title; doOrdine then supplies a placeholder
        // payment type itself.
        if (valore==0.0) {
            findViewById(R.id.listTipoPagamento).setVisibility(View.INVISIBLE);
            findViewById(R.id.txtPag).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.listTipoPagamento).setVisibility(View.VISIBLE);
            findViewById(R.id.txtPag).setVisibility(View.VISIBLE);
        }
        mostraOMeno();

    }

    /**
     * Address views are shown for DELIVERY orders, or when the order type is empty and no payment
     * type is set yet; any other case hides them together with the city button.
     */
    private void mostraOMeno() {
        if ((Utility.mem().ordine.payType==null && Utility.mem().currentOrderType.equals("")) || (Utility.mem().currentOrderType.equals("DELIVERY")))  {
            findViewById(R.id.txtConsegnaA).setVisibility(View.VISIBLE);
            findViewById(R.id.edtAddress).setVisibility(View.VISIBLE);

            Button bttCitta = (Button) findViewById(R.id.bttSelCitta);
            // With several delivery points the button follows the range module. With one or none
            // it is forced visible only under GEOFENCE, and otherwise keeps the visibility
            // onCreate gave it.
            if ((Utility.mem().punticonsegna!=null) && (Utility.mem().punticonsegna.size() > 1)) {
                if (CityGram.getModulo("GEOFENCERANGE")) {
                    bttCitta.setVisibility(View.INVISIBLE);
                } else {
                    bttCitta.setVisibility(View.VISIBLE);
                }
            } else {
                if ((CityGram.getModulo("GEOFENCE") )) {
                    bttCitta.setVisibility(View.VISIBLE);
                }
            }
        } else {
            findViewById(R.id.txtConsegnaA).setVisibility(View.INVISIBLE);
            findViewById(R.id.edtAddress).setVisibility(View.INVISIBLE);
            Button bttCitta = (Button) findViewById(R.id.bttSelCitta);
            bttCitta.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the chosen delivery time after "Consegna ", or the CONSEGNAAPPENAPOSSIBILE label when
     * the order has no orario.
     */
    private void costruisciOrario() {
        TextView txtConsegna = (TextView) findViewById(R.id.txtConsegna);;
        if (Utility.mem().ordine.orario!=null) {
            txtConsegna.setText("Consegna "+Utility.mem().ordine.orario.value);
        } else {
            txtConsegna.setText(Utility.mem().getLbl("CONSEGNAAPPENAPOSSIBILE"));
        }


    }

    /**
     * Fetches payment types for the current location and language. fillPagamenti filters and binds
     * the result, then refreshCitta updates the city button. A failed request leaves the list empty
     * and shows the connection message.
     */
    private void loadData() {
        if (!Utility.hasConnectivity(Utility.mem().ma, true))
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));

        // Ottengo i tipi di pagamento
        AsyncHttpClient httpClient = new AsyncHttpClient(false, 80, 443);
        RequestParams transparams = new RequestParams();
        transparams.add("version", "70");
        httpClient.post(Utility.mem().urlService + "?action=getAllTipiPagamento&IDLocation=" + Utility.mem().location+"&IDLang="+Utility.mem().lang, transparams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString) {
                Log.i("GINGU","RESULT:"+responseString+Utility.mem().urlService);
                fillPagamenti(responseString);
                refreshCitta();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                Log.i("GINGU","ERROR");
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"), LastStepCartActivity.this);
            }
        });


    }

    /**
     * Links the user's token to this location on the server when a user with a non-empty token
     * exists. The reply is only logged, and the order flow does not wait for it.
     */
    private void joinUserToLocal() {
        if ((Utility.mem().u!=null) && (!Utility.mem().u.token.equals(""))) {
            AsyncHttpClient httpClient = new AsyncHttpClient(false, 80, 443);
            RequestParams transparams = new RequestParams();
            transparams.add("token", Utility.mem().u.token);
            httpClient.post(Utility.mem().urlService + "?action=joinUserLocation&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, transparams, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString) {
                    Log.i("GINGU", "RESULT:" + responseString + Utility.mem().urlService);
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                    Log.i("GINGU", "ERROR");
                }
            });
        }
    }

    /**
     * Finishes a submission with the new order id. It dismisses the progress dialog, links the user
     * to the location, then branches on the payment type name. A name containing PAYPAL or STRIPE, in
     * any case, with a positive total gets a dialog that cannot be dismissed and opens the
     * matching web page in the browser. Anything else gets a confirmation that closes the screen.
     */
    public void ordineFatto(String IDOrdine) {
        dialog.dismiss();
        final Custom custF=new Custom();
        joinUserToLocal();

        // A zero total falls through to the plain confirmation even for an online payment type.
        if (Utility.mem().ordine.payType.nome.toUpperCase().contains("PAYPAL") && (Utility.mem().ordine.calcolaPrice(true,true)>0.00)) {

            new MaterialStyledDialog.Builder(this)
                    .setDescription(custF.getCustomFont(Utility.mem().getLbl("Verrai ora reindirizzato su PayPal per effettuare il pagamento..."),false))
                    .setTitle(custF.getCustomFont(Utility.mem().getLbl("PAYPALITEM"),true))
                    .setStyle(Style.HEADER_WITH_ICON)
                    .setIcon(R.drawable.done)
                    .setHeaderColor(R.color.paypal)
                    .withDarkerOverlay(true)
                    .setCancelable(false)
                    .setPositiveText(custF.getCustomFont("Paga ora con PayPal",true))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Set before leaving so that onResume closes this screen when the user
                            // returns from the browser.
                            isRiparti=true;
                            // apro la pagina di PAYPAL DEL RISTORANTE
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.mem().baseURL+"admin/formPayPal.php?IDLocation="+Utility.mem().location+"&IDOrdine="+IDOrdine));
                            startActivity(intent);
                            // The cart is replaced by an empty Ordine at once, without waiting for
                            // the payment outcome.
                            Utility.mem().ordine=new Ordine();
                        }
                    }).show();

        } else {


            if (Utility.mem().ordine.payType.nome.toUpperCase().contains("STRIPE") && (Utility.mem().ordine.calcolaPrice(true,true)>0.00)) {

                new MaterialStyledDialog.Builder(this)
                        .setDescription(custF.getCustomFont(Utility.mem().getLbl(Utility.mem().getLbl("DESCRIPTIONREDIRECTSTRIPE")),false))
                        .setTitle(custF.getCustomFont(Utility.mem().getLbl(Utility.mem().getLbl("STRIPEITEM")),true))
                        .setStyle(Style.HEADER_WITH_ICON)
                        .setIcon(R.drawable.done)
                        .setHeaderColor(R.color.paypal)
                        .withDarkerOverlay(true)
                        .setCancelable(false)
                        .setPositiveText(custF.getCustomFont(Utility.mem().getLbl("PAYWITHSTRIPE"),true))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                isRiparti=true;
                                // apro la pagina di pagamento Stripe DEL RISTORANTE
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.mem().baseURL+"admin/stripesyf/public/index.php?IDLocation="+Utility.mem().location+"&IDOrdine="+IDOrdine));
                                startActivity(intent);
                                Utility.mem().ordine=new Ordine();
                            }
                        }).show();

            } else {
                new MaterialStyledDialog.Builder(this)
                        .setDescription(custF.getCustomFont(Utility.mem().getLbl("DESCRORDINEOK"),false))
                        .setTitle(custF.getCustomFont(Utility.mem().getLbl("TITLEORDINEOK"),true))
                        .setStyle(Style.HEADER_WITH_ICON)
                        .setIcon(R.drawable.done)
                        .setHeaderColor(R.color.pricecolor)
                        .withDarkerOverlay(true)
                        .setPositiveText(custF.getCustomFont(Utility.mem().getLbl("OK"),true))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // The order is reset before riparti, so the next order starts from
                                // an empty cart.
                                Utility.mem().ordine=new Ordine();
                                riparti();
                            }
                        }).show();
            }

        }

    }

    /**
     * Sets riavvolgi and closes this screen; cambiaIndirizzo sets the same flag to false before
     * opening the address search.
     */
    private void riparti() {
        Utility.mem().riavvolgi=true;
        finish();
    }

    /**
     * Parses the payment-type array and keeps only the types that fit the current order and menu
     * type, then binds them to the list. Credit payments (Contanti "2") are disabled when the
     * user's credit is zero or less. CONVENZIONE keeps only Contanti "0". Otherwise DELIVERY needs
     * Delivery "1", TAKEAWAY or CONTACTLESS needs Delivery "0", an empty order type accepts any
     * type, and BUSINESS needs Delivery "2"; in these cases an order that needs weighing also
     * drops Contanti "0".
     */
    private void fillPagamenti(String responseString) {
        try {
            JSONArray arr1 = new JSONArray(responseString);
            for (int i = 0; i < arr1.length(); i++) {
                // Each entry has its own try, so one malformed element is logged and skipped while
                // the rest are still read.
                try {
                    TipoPagamento tp=new TipoPagamento();
                    tp.loadData(arr1, i);
                    boolean isCredito=tp.Contanti.equals("2");
                    try {
                        // Reading u.credito throws when there is no user; the inner catch then
                        // drops this entry.
                        if (isCredito && Utility.mem().u.credito<=0.0) {
                            tp.abilitato="0";
                        }
                        if (tp.abilitato.equals("1")) {
                            if (Utility.mem().currentOtherTypeMenu.equals("CONVENZIONE")) {
                                // per le carte con convenzione devo elencare keli in contanti
                                if (tp.Contanti.equals("0")) tipiPagamento.add(tp);
                            } else {
                                if (Utility.mem().currentOrderType.equals("DELIVERY") && tp.Delivery.equals("1")) {
                                    // Se il totale richiede pesata, a contanti non posso pagare
                                    if (Utility.mem().ordine.getRichiedePesata().equals("1") && tp.Contanti.equals("0")) {
                                        // non faccio nulla
                                    } else {
                                        tipiPagamento.add(tp);
                                    }
                                } else if ((Utility.mem().currentOrderType.equals("TAKEAWAY") || Utility.mem().currentTipoMenu.equals( "CONTACTLESS")) && tp.Delivery.equals("0")) {
                                    // Se il totale richiede pesata, a contanti non posso pagare
                                    if (Utility.mem().ordine.getRichiedePesata().equals("1") && tp.Contanti.equals("0")) {
                                        // non faccio nulla
                                    } else {
                                        // Example: in a DRIVETAKEAWAY menu the first accepted
                                        // take-away type is renamed with the DRIVETAKEAWAYPAYMENT
                                        // label, and later ones keep their names.
                                        if (tipiPagamento.size()==0 && Utility.mem().currentOtherTypeMenu.equals("DRIVETAKEAWAY")) {
                                            // il primo pagamento prende il nome del drive take away
                                            tp.nome=Utility.mem().getLbl("DRIVETAKEAWAYPAYMENT");
                                        }
                                        tipiPagamento.add(tp);
                                    }
                                } else if (Utility.mem().currentOrderType.equals("") && !Utility.mem().currentTipoMenu.equals("CONTACTLESS")) {
                                    // Se il totale richiede pesata, a contanti non posso pagare
                                    if (Utility.mem().ordine.getRichiedePesata().equals("1") && tp.Contanti.equals("0")) {
                                        // non faccio nulla
                                    } else {
                                        tipiPagamento.add(tp);
                                    }
                                } else if (Utility.mem().currentOrderType.equals("BUSINESS") && tp.Delivery.equals("2")) {
                                    // Se il totale richiede pesata, a contanti non posso pagare
                                    if (Utility.mem().ordine.getRichiedePesata().equals("1") && tp.Contanti.equals("0")) {
                                        // non faccio nulla
                                    } else {
                                        tipiPagamento.add(tp);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Log.i("CITYPIZZA","Error parse data"+ex.getMessage()+"  "+ex.getStackTrace());
                    }
                } catch (Exception e) {
                    Log.i("CITYPIZZA","Error parse data"+e.getMessage()+"  "+e.getStackTrace());
                }
            }
            Log.i("GINUG","QUI ARRIVOOO");
            ListView lstPagamenti=(ListView)findViewById(R.id.listTipoPagamento);
            // The adapter is built after filtering, so the list shows only the accepted types, in
            // the order they were added.
            lstPagamenti.setAdapter(new TipoPagamentoAdapter(this, tipiPagamento, 100, R.layout.tipopagamento_list_layout));

            lstPagamenti.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.i("GINGU","CLICCATOOO");

                    // A tap only triggers refreshTotalPrice, which also re-applies mostraOMeno for
                    // the order's current payType.
                    refreshTotalPrice();

                }
            });
        } catch (Exception e) {
            // If the body is not a JSON array the list stays unbound; mostraOMeno below still
            // runs.
            Log.i("ERRORE JsonARRAY", e.getMessage());

        }//fine try catch

        mostraOMeno();
    }

    /**
     * Fills the labels, the address field and the submit button, and ties the address field to the
     * area check: losing focus starts startCheckGeofence, gaining it marks a check as pending.
     */
    private void initView() {
        ((TextView)findViewById(R.id.txtConsegnaA)).setText(Utility.mem().getLbl("CONSEGNAA"));
        EditText edt=(EditText)findViewById(R.id.edtAddress);
        // For a LIDO contactless menu the address comes from extraData2 and cannot be edited.
        if (CityGram.getModulo("LIDO") && Utility.mem().currentTipoMenu.equals("CONTACTLESS")) {
            edt.setText(Utility.mem().extraData2);
            edt.setEnabled(false);
        } else {
            // address is read straight from getUserLogged, so a logged user must exist here.
            edt.setText(Utility.mem().getUserLogged(this).address);
        }
        TextView txtPag=((TextView)findViewById(R.id.txtPag));
        txtPag.setText(Utility.mem().getLbl("PAGAMENTO"));

        Button btt=(Button)findViewById(R.id.bttFinisciTutto);
        btt.setText(Utility.mem().getLbl("PROCEDI"));
        btt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                    doOrdine();
            }
        });

        edt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus marks the end of typing and starts the check. Gaining focus sets
                // calculatingGeofence under the geofence modules, so a submit tap while editing
                // first forces a fresh check.
                if (!hasFocus) {
                    startCheckGeofence();
                } else {
                    if (CityGram.getModulo("GEOFENCE") || CityGram.getModulo("GEOFENCERANGE")) {
                        calculatingGeofence=true;
                    }
                }
            }
        });

        // Under GEOFENCE the field cannot gain focus, so typing is replaced by the address search
        // opened on tap.
        if (CityGram.getModulo("GEOFENCE")) {
            edt.setFocusable(false);
            edt.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    cambiaIndirizzo();
                }
            });
        }

        // The notes views are hidden and given zero height so they leave no gap; edtNote is still
        // read when the order is sent.
        if (CityGram.getModulo("NESSUNANOTA")) {
            findViewById(R.id.txtNote).setVisibility(View.INVISIBLE);
            findViewById(R.id.edtNote).setVisibility(View.INVISIBLE);

            ViewGroup.LayoutParams layoutParams1 = findViewById(R.id.txtNote).getLayoutParams();
            layoutParams1.height = 0;
            findViewById(R.id.txtNote).setLayoutParams(layoutParams1);

            ViewGroup.LayoutParams layoutParams = findViewById(R.id.edtNote).getLayoutParams();
            layoutParams.height = 0;
            findViewById(R.id.edtNote).setLayoutParams(layoutParams);
        }

        customizzami();
    }

    private void cambiaIndirizzo() {
        Utility.mem().riavvolgi=false;
        Intent w = new Intent(getApplicationContext(), SearchAddressActivity.class);
        startActivity(w);
    }

    /**
     * Checks and sends the order, stopping at the first failed check with an error message. The
     * checks run in this order: pending area check, zone minimum amount, payment type (with a
     * placeholder for zero totals), credit payment, delivery point, address, GEOFENCE zone,
     * GEOFENCERANGE position. It then attaches the user, sets the kiosk data and sends, either
     * directly or through the cutlery dialog.
     */
    private void doOrdine() {
        Log.i("GINGU","SI 1");
        // While a check is pending, moving focus from the address field to the button makes the
        // field lose focus, which starts startCheckGeofence; the user must tap again once it has
        // finished.
        if (calculatingGeofence) {
            Button btt = (Button) findViewById(R.id.bttFinisciTutto);
            findViewById(R.id.edtAddress).clearFocus();
            btt.requestFocus();
        } else {
            Log.i("GINGU","SI 2");
            if (Utility.mem().ordine!=null) {
                if (Utility.mem().ordine.zona != null) {
                    // Example: ImportoMinZona 15.0 and calcolaPrice(false,false) 12.0 on a
                    // DELIVERY order show IMPORTOMINIMOZONA with [IMPORTO] replaced by the
                    // formatted 15.0; other order types skip this check.
                    if ((Utility.mem().ordine.zona.ImportoMinZona > Utility.mem().ordine.calcolaPrice(false, false)) && (Utility.mem().currentOrderType.equals("DELIVERY"))) {
                        Utility.mem().showError(Utility.mem().getLbl("IMPORTOMINIMOZONA").replace("[IMPORTO]", Utility.getPriceFormat(Utility.mem().ordine.zona.ImportoMinZona)), this);
                        return;
                    }
                }
            }
            // controllo pagamento, indirizzo
            if (Utility.mem().ordine.payType==null && Utility.mem().ordine.calcolaPrice(true,true)==0.0) {
                TipoPagamento tp=new TipoPagamento();
                if (Utility.mem().currentOrderType.equals("DELIVERY")) {
                    tp.id = "0";
                    tp.Contanti = "1";
                    tp.Delivery = "1";
                    tp.extra = 0.0;
                    tp.nome="Niente da Pagare - ORDINE DELIVERY";

                } else {
                    tp.id = "-1";
                    tp.Contanti = "1";
                    tp.Delivery = "0";
                    tp.extra = 0.0;
                    tp.nome="Niente da Pagare - ORDINE TAKE AWAY";
                }
                Utility.mem().ordine.payType=tp;
            }

            if (Utility.mem().ordine.payType==null) {
                Utility.mem().showError(Utility.mem().getLbl("ERRORNOPAGAMENTO"),this);
                return;
            } else {
                // A credit payment (Contanti "2") with anything left to pay is refused, and the
                // message shows the user's credit in place of [CREDITO].
                if (Utility.mem().ordine.payType.Contanti.equals("2") && (Utility.mem().ordine.calcolaPrice(true,true)>0.0)) {
                    Utility.mem().showError(Utility.mem().getLbl("ERRCREDITONONSUFF").replace("[CREDITO]",Utility.getPriceFormat(Utility.mem().u.credito)),this);
                    return;
                }
            }
            //NEL CASO DI GEOFENCE, CHIEDO DI CONFERMARE o indirizzo
            Log.i("GINGU","SI 3");
            // When a delivery payment has no delivery point and there are several points, or
            // GEOFENCE is on, the city button is clicked in code so the user must choose one;
            // GEOFENCERANGE skips this.
            if ((Utility.mem().punticonsegna != null) && ((Utility.mem().punticonsegna.size() > 1) || (CityGram.getModulo("GEOFENCE"))) && (Utility.mem().ordine.puntoConsegna == null || Utility.mem().ordine.puntoConsegna.id.equals("")) && Utility.mem().ordine.payType.Delivery.equals("1")) {
                if (CityGram.getModulo("GEOFENCERANGE")) {
                    //non faccio nulla
                } else {
                    Button btt = (Button) findViewById(R.id.bttSelCitta);
                    btt.performClick();
                    return;
                }
            }
            Log.i("GINGU","SI 4");
            EditText edtAdd=(EditText)findViewById(R.id.edtAddress);
            if (edtAdd.getText().toString().trim().equals("")) {
                // An empty address is accepted for payment id "3", for CONVENZIONE, or for any
                // payment type whose Delivery is not "1".
                if (Utility.mem().ordine.payType.id.equals("3") || (Utility.mem().currentOtherTypeMenu.equals("CONVENZIONE")) || (!Utility.mem().ordine.payType.Delivery.equals("1"))) {
                    // indirizzo non richiesto
                } else {
                    Utility.mem().showError(Utility.mem().getLbl("ERRINDIRIZZODICONSEGNA"),this);
                    return;
                }
            }
            //NEL CASO DI GEOFENCE, la posizione deve essere in una zona gestita
            Log.i("GINGU","SI 5");
            // Under GEOFENCE a delivery payment needs a zone set by checkGeofence; CONVENZIONE is
            // exempt.
            if ((CityGram.getModulo("GEOFENCE") && Utility.mem().ordine.zona==null) && (Utility.mem().ordine.payType.Delivery.equals("1")) && (!Utility.mem().currentOtherTypeMenu.equals("CONVENZIONE"))) {
                Utility.mem().showError(Utility.mem().getLbl("POSIZIONENONGESTITA"),this);
                return;
            }
            Log.i("GINGU","SI 6");
            // Under GEOFENCERANGE a delivery payment needs the last range test to have succeeded;
            // CONVENZIONE is exempt.
            if ((!posizioneGestita && CityGram.getModulo("GEOFENCERANGE") && Utility.mem().ordine.payType.Delivery.equals("1")) && (!Utility.mem().currentOtherTypeMenu.equals("CONVENZIONE"))) {
                Utility.mem().showError(Utility.mem().getLbl("POSIZIONENONGESTITA"),this);
                return;
            }


            //INVIO OK
            //AGGANCIO AD UTILITY l'utente preso o da qui o da UserLogged
            if ((CityGram.getModulo("LIDO") && Utility.mem().currentTipoMenu.equals("CONTACTLESS")) || ((Utility.mem().ma.getResources().getString(R.string.kioskMode)!=null) && (Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1")))) {
                // LIDO contactless and kiosk orders use the logged user if there is one, else an
                // empty User. Other orders store the typed address on the logged user before
                // attaching it to the order.
                Utility.mem().ordine.utente = Utility.mem().getUserLogged(this);
                if (Utility.mem().ordine.utente == null) {
                    Utility.mem().ordine.utente = new User();
                }
            } else {
                Utility.mem().getUserLogged(this).address = edtAdd.getText().toString();
                Utility.mem().ordine.utente = Utility.mem().getUserLogged(this);
            }

            EditText edtNote=(EditText)findViewById(R.id.edtNote);

            if ((Utility.mem().ma.getResources().getString(R.string.kioskMode)!=null) && (Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1"))) {
                // Kiosk orders mark extraData1 as "Kiosk" and copy the address field's text into
                // extraData2 and extraData3.
                Utility.mem().extraData1="Kiosk";
                Utility.mem().extraData2=""+edtAdd.getText();
                Utility.mem().extraData3=""+edtAdd.getText();
            }

            if (CityGram.getModulo("RICHIEDIPOSATE")) {
                //chiedo le posate
                showRichiediPosate();

            } else {
                // The progress dialog is stored in the field so that ordineFatto can hide it.
                dialog= ProgressDialog.show(this, "",new Custom().getCustomFont(Utility.mem().getLbl("Sto inviando l'ordine, un attimo..."),false), true);
                Utility.mem().ordine.inviaOra(this, edtNote.getText().toString());
            }

        }

    }

    /**
     * Asks how many cutlery sets to add before sending. The numeric field is checked on each key
     * event against getNumFoodPietanze. The dialog cannot be cancelled, so one of its two buttons
     * must send the order or reopen the dialog. The positive button (NOPOSATE) sends the plain
     * notes; the negative one (SIPOSATE) sends only when the count is valid, appending it to the
     * notes.
     */
    private void showRichiediPosate() {
        final Custom cst=new Custom();
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        final TextView lblMsg=new TextView(this);
        lblMsg.setTextColor(Color.parseColor(Utility.mem().ColorTabBar));
        final EditText edtNumPosate=new EditText(this);

        edtNumPosate.setInputType(InputType.TYPE_CLASS_NUMBER);
        edtNumPosate.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.i("GINGU",((EditText)v).getText().toString());
                // okPosate is cleared first, so a parse failure such as an empty field leaves the
                // input marked invalid.
                okPosate=false;
                try {
                    Integer numPosate=Integer.parseInt(((EditText)v).getText().toString());
                    // Example: with 4 food items, 3 is accepted and stored as "3"; 0 or 5 shows
                    // POSATENONVALIDE with [QUANTE] set to 4 and clears the stored count.
                    if (numPosate>0 && numPosate<=Utility.mem().ordine.getNumFoodPietanze()) {
                        quantePosate=numPosate.toString();
                        lblMsg.setText(Utility.mem().getLbl(""));//Ok
                        okPosate=true;

                    } else {
                        lblMsg.setText(cst.getCustomFont(Utility.mem().getLbl("POSATENONVALIDE").replace("[QUANTE]",""+Utility.mem().ordine.getNumFoodPietanze()),false)); //numero errato
                        quantePosate="";
                        okPosate=false;
                    }
                } catch (Exception ex) {
                    Log.i("GINGU",ex.getMessage());
                }

                // Returning false lets the key event go on to the field, so the typed digit is not
                // swallowed.
                return false;
            }
        });
        edtNumPosate.setHint(Utility.mem().getLbl("SCRIVINUMPOSATE")+"...");

        ll.addView(lblMsg);
        ll.addView(edtNumPosate);

        new MaterialStyledDialog.Builder(this)
                .setDescription(cst.getCustomFont(Utility.mem().getLbl("BODYRICHIEDIPOSATE"),false))
                .setTitle(cst.getCustomFont(Utility.mem().getLbl("TITLERICHIEDIPOSATE"),true))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderColorInt(Color.parseColor(Utility.mem().ColorTabBar))
                .withDarkerOverlay(true)
                .setCancelable(false)
                .setCustomView(ll, 20, 10, 20, 10)
                .setPositiveText(cst.getCustomFont(Utility.mem().getLbl("NOPOSATE"),true))
                .setNegativeText(cst.getCustomFont(Utility.mem().getLbl("SIPOSATE"),true))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Log.i("GINGU","POSATE:"+String.valueOf(okPosate));
                        if (!okPosate) {
                            lblMsg.setText(cst.getCustomFont(Utility.mem().getLbl("CORREGGIPOSATE"),false)); //numero errato
                            // An invalid count builds a new dialog with a new field; quantePosate
                            // and okPosate are fields, so they carry over.
                            showRichiediPosate();
                        } else {
                            lblMsg.setText("");//Ok

                            LastStepCartActivity.this.dialog= ProgressDialog.show(LastStepCartActivity.this, "",new Custom().getCustomFont(Utility.mem().getLbl("Sto inviando l'ordine, un attimo..."),false), true);
                            EditText edtNote=(EditText)findViewById(R.id.edtNote);
                            String notePosate=edtNote.getText().toString();
                            // Example: notes "citofono" with a count of 2 become "citofono - ",
                            // then the RICHIESTAPOSATE label, then ": 2".
                            if (!quantePosate.equals("")) {
                                notePosate+=" - "+Utility.mem().getLbl("RICHIESTAPOSATE")+": "+quantePosate;
                            }
                            Log.i("GINGU","NOTE POSATE:"+notePosate);
                            // inviaOra receives this activity; the progress dialog just assigned
                            // is the one ordineFatto hides.
                            Utility.mem().ordine.inviaOra(LastStepCartActivity.this, notePosate);
                        }
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        lblMsg.setText("");//Ok

                        LastStepCartActivity.this.dialog= ProgressDialog.show(LastStepCartActivity.this, "",new Custom().getCustomFont(Utility.mem().getLbl("Sto inviando l'ordine, un attimo..."),false), true);
                        EditText edtNote=(EditText)findViewById(R.id.edtNote);
                        Log.i("GINGU","VADO ORDINE");
                        // The NOPOSATE path sends the notes unchanged, whatever was typed in the
                        // cutlery field.
                        Utility.mem().ordine.inviaOra(LastStepCartActivity.this, edtNote.getText().toString());
                    }
                })
                .show();
    }

    /**
     * Applies the theme colours from Utility.mem() to the status bar, action bar, submit button
     * and labels, then sets the fonts. Colour strings go through Color.parseColor, which throws
     * IllegalArgumentException on a string it cannot parse.
     */
    private void customizzami() {
        // Window.setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utility.mem().ColorTabBar)));

        Button btt=(Button)findViewById(R.id.bttFinisciTutto);
        btt.setTextColor(Color.parseColor(Utility.mem().ColorBg));
        btt.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
        ((TextView)findViewById(R.id.txtConsegnaA)).setTextColor(Color.parseColor(Utility.mem().ColorText));
        ((TextView)findViewById(R.id.txtConsegna)).setTextColor(Color.parseColor(Utility.mem().ColorText));
        ((TextView)findViewById(R.id.txtAttesa)).setTextColor(Color.parseColor(Utility.mem().ColorText));
        ((TextView)findViewById(R.id.txtNote)).setTextColor(Color.parseColor(Utility.mem().ColorText));
        ((TextView)findViewById(R.id.txtNote)).setText(Utility.mem().getLbl("NOTE"));
        ((TextView)findViewById(R.id.txtNote)).setHint(Utility.mem().getLbl("DETTAGLIONOTE"));
        ((TextView)findViewById(R.id.txtNote)).setHintTextColor(Color.parseColor("#eeeeee"));
        ((TextView)findViewById(R.id.txtPag)).setTextColor(Color.parseColor(Utility.mem().ColorText));
        ((TextView)findViewById(R.id.txtTotali)).setTextColor(Color.parseColor(Utility.mem().ColorText));

        // When weighing is needed, the total label gets an HTML footnote matching the asterisk
        // that refreshTotalPrice adds to the price.
        if (Utility.mem().ordine.getRichiedePesata().equals("1")) {
        ((TextView)findViewById(R.id.txtTotali)).setText(Html.fromHtml(Utility.mem().getLbl("TOTDAPAGARE")+"<br/><small>*"+Utility.mem().getLbl("TOTALERICHIEDEPESATA")+"</small>"));
        } else {
            ((TextView)findViewById(R.id.txtTotali)).setText(Utility.mem().getLbl("TOTDAPAGARE"));
        }
        ((TextView)findViewById(R.id.txtPriceTotal)).setTextColor(Color.parseColor(Utility.mem().ColorPrice));


        // FONT

        Custom cstF=new Custom();
        cstF.setFontButton((Button)findViewById(R.id.bttFinisciTutto),true,24,true);
        cstF.setFontButton((Button)findViewById(R.id.bttRichiediFattura),true,24,true);
        cstF.setFontText((TextView)findViewById(R.id.txtConsegna),true,16);
        cstF.setFontText((TextView)findViewById(R.id.txtConsegnaA),true,18);
        cstF.setFontText((TextView)findViewById(R.id.txtAttesa),false,18);
        cstF.setFontText((TextView)findViewById(R.id.txtNote),false,18);
        cstF.setFontText((TextView)findViewById(R.id.txtPag),true,18);
        cstF.setFontText((TextView)findViewById(R.id.txtTotali),false,22);
        cstF.setFontText((TextView)findViewById(R.id.txtPriceTotal),false,22);

        cstF.setCustomActionBar(getSupportActionBar());
    }
}
