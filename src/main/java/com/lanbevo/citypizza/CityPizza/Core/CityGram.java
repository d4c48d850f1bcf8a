/*
 * Talks to the pizzeria back end and geocodes addresses. Each network method posts a form with an
 * "action" field to Utility.mem().urlService through its own AsyncHttpClient. In the response
 * callback it either parses the returned JSON array into the shared Utility.mem() state or shows a
 * dialog. loadLocation starts the chain: it stores location settings, colours, modules and
 * delivery points, and on the first load, when no labels exist yet, it starts loadLabels and
 * loadDayOpen; loadLabels then hands control back to MainActivity.startApp. getModulo reads the
 * module list that caricaModuli fills, and registration and login use it to choose their follow-up
 * steps, while the static geocoding helpers work alone on Android's Geocoder.
 */
package com.lanbevo.citypizza.CityPizza.Core;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.provider.AlarmClock;
import android.util.Log;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.MainActivity;
import com.lanbevo.citypizza.CityPizza.Model.PuntoConsegna;
import com.lanbevo.citypizza.CityPizza.R;
import com.lanbevo.citypizza.CityPizza.UrlExt.UrlExternalActivity;
import com.lanbevo.citypizza.CityPizza.Utente.RegistratiActivity;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no fields of its own, so an instance can be created per call. Every result is written into
 * the Utility.mem() singleton or shown through it, and later calls read those shared values back,
 * for example getModulo reading the modules stored by loadLocation.
 */
public class CityGram {

    /**
     * Starts a password reset for the given email and reports the outcome in a dialog on the given
     * context. Nothing in the shared state changes here; only dialogs and log lines come out of
     * it.
     */
    public void recuperaPwd(String email, final Context context) {

        // The connectivity message is only a warning: the request is still sent, and a failed
        // request shows the same message.
        if (!Utility.mem().hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        Custom c = new Custom();

        // A separate client is built per request; the flag and the two ports are AsyncHttpClient's
        // SSL-check switch and its HTTP and HTTPS ports.
        AsyncHttpClient mailClient = new AsyncHttpClient(false, 80, 443);
        RequestParams mailParams = new RequestParams();
        mailParams.add("action", "recuperoPassword");
        mailParams.add("email", email.trim());
        mailParams.add("IDLocation", Utility.mem().location);
        // "70" is the app build number; loadLocation compares the same value against the server's
        // minimum Android build.
        mailParams.add("version", "70");
        mailParams.add("recuperaVia", c.recuperaVia);

        // The handler runs once the reply arrives, so this method returns before any dialog
        // appears.
        mailClient.post(Utility.mem().urlService, mailParams, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Log.i("GINGU LOC", s);
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(s);
                    // One dialog is opened per element of the reply, so a reply with two elements
                    // opens two dialogs.
                    for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                        String status = jsonArray.getJSONObject(i1).getString("status");
                        // Any status other than exactly "OK" counts as a refusal and shows the
                        // NOPWDREC label.
                        if (status.equals("OK")) {
                            Utility.mem().showDone(Utility.mem().getLbl("TITLERECPWDOK"), Utility.mem().getLbl("DESCRRECPWDOK"), context);
                        } else {
                            Utility.mem().showError(Utility.mem().getLbl("NOPWDREC"), context);
                        }
                    }
                } catch (Exception ex) {
                    // A reply that is not a JSON array, or lacks "status", is only logged here, so
                    // the user sees no dialog at all.
                    Log.i("ERRORE loadLabels", ex.getMessage());
                }


            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                Log.i("GINGU LOC", "ERROR");
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"), context);
            }
        });
    }

    private void mostraMessaggioUpdateApp(final String urlToUpdate) {
        Custom c = new Custom();
        new MaterialStyledDialog.Builder(Utility.mem().ma)
                .setDescription(c.getCustomFont("Questa versione della App non è più supportata. Premi su AGGIORNA ORA per aggiornarla subito", false))
                .setTitle(c.getCustomFont("Aggiorna la App!", true))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderColor(R.color.warning)
                .withDarkerOverlay(true)
                .setCancelable(false)
                .setPositiveText(c.getCustomFont("Aggiorna ora", true))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Intent i = new Intent(Utility.mem().ma, UrlExternalActivity.class);
                        i.putExtra(AlarmClock.EXTRA_MESSAGE, urlToUpdate);
                        Utility.mem().ma.startActivity(i);
                        mostraMessaggioUpdateApp(urlToUpdate);
                    }
                })
                .show();
    }


    /**
     * Loads the settings of the current location (Utility.mem().location) and copies them into the
     * shared state. It is also the entry point that, on the first run, triggers label and
     * opening-hour loading. Its connectivity check behaves like the one in recuperaPwd.
     */
    public void loadLocation() {

        if (!Utility.mem().hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.add("action", "getLocation");
        params.add("IDLocation", Utility.mem().location);
        Log.i("GINGU", "RECUPERO LOCATION:" + Utility.mem().location + " ---- " + Utility.mem().urlService);

        client.post(Utility.mem().urlService, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Log.i("GINGU LOC", s);
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(s);
                    // Every element of the reply is applied in turn, so with several elements the
                    // last one's values remain.
                    for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                        // getString throws when a key is missing. The catch below then abandons
                        // this element and every later field and element.
                        final String buildMinAndroid = jsonArray.getJSONObject(i1).getString("BuildMinAndroid");
                        Log.i("GINGU", "ATTUALE:" + 70);
                        Log.i("GINGU", "MINIMO:" + buildMinAndroid);
                        // An empty minimum disables the version check. A non-numeric one throws
                        // from parseInt and ends parsing here.
                        if (!buildMinAndroid.equals("")) {
                            // Example: with BuildMinAndroid "72", 70 < 72 and the update dialog
                            // appears; with "70" or "65" nothing happens. Either way the loop goes
                            // on storing the fields below.
                            if (70 < Integer.parseInt(buildMinAndroid)) {
                                mostraMessaggioUpdateApp(jsonArray.getJSONObject(i1).getString("LinkAndroid"));


                            }
                        }


                        Utility.mem().logoUrl = jsonArray.getJSONObject(i1).getString("ImageUrl");
                        Utility.mem().locationName = jsonArray.getJSONObject(i1).getString("Name");
                        Utility.mem().logoUrl = jsonArray.getJSONObject(i1).getString("ImageUrl");
                        Utility.mem().ImageCopertina = jsonArray.getJSONObject(i1).getString("ImageCopertina");

                        Log.i("GINGU", "URL:" + jsonArray.getJSONObject(i1).getString("ImageUrl"));
                        Utility.mem().locationAddress = jsonArray.getJSONObject(i1).getString("Indirizzo");
                        Utility.mem().servizioAttivo = jsonArray.getJSONObject(i1).getString("ServizioAttivo");
                        Utility.mem().servizioTavoliAttivo = jsonArray.getJSONObject(i1).getString("ServizioTavoliAttivo");
                        Utility.mem().testoAttesa = jsonArray.getJSONObject(i1).getString("TestoAttesa");
                        Utility.mem().urlPrivacy = jsonArray.getJSONObject(i1).getString("UrlPrivacy");
                        Utility.mem().ColorBg = jsonArray.getJSONObject(i1).getString("ColorBg");
                        Utility.mem().ColorBgBtn = jsonArray.getJSONObject(i1).getString("ColorBgBtn");
                        Utility.mem().ColorDisabledBtn = jsonArray.getJSONObject(i1).getString("ColorDisabledBtn");

                        Utility.mem().ColorPrice = jsonArray.getJSONObject(i1).getString("ColorPrice");
                        Utility.mem().ColorTabBar = jsonArray.getJSONObject(i1).getString("ColorTabBar");
                        Utility.mem().ColorText = jsonArray.getJSONObject(i1).getString("ColorText");
                        Utility.mem().ColorTextBtn = jsonArray.getJSONObject(i1).getString("ColorTextBtn");
                        Utility.mem().ColorTxtBtnTrasparent = jsonArray.getJSONObject(i1).getString("ColorTxtBtnTrasparent");
                        // The cart and section colours are fixed here rather than read from the
                        // reply, so they reset to these values on every load.
                        Utility.mem().ColorCart = "#d00000";
                        Utility.mem().ColorTxtCart = "#FFFFFF";
                        Utility.mem().ColorSection = "#DDDDDD";
                        Utility.mem().ColorTxtSection = "#333333";

                        // Lat and Lon are stored as strings, unparsed.
                        Utility.mem().latRoute = jsonArray.getJSONObject(i1).getString("Lat");
                        Utility.mem().lonRoute = jsonArray.getJSONObject(i1).getString("Lon");
                        // CoinSpin is the only optional key; when it is absent, CoinsSpin keeps
                        // its earlier value. TotStories, NumMinPietanze and ImportoMinimo below
                        // are required and must be numeric.
                        if (jsonArray.getJSONObject(i1).has("CoinSpin")) {
                            Utility.mem().CoinsSpin = Integer.parseInt(jsonArray.getJSONObject(i1).getString("CoinSpin"));
                        }
                        Utility.mem().TotStories = Integer.parseInt(jsonArray.getJSONObject(i1).getString("TotStories"));
                        Log.i("GINGU", "STORIES:" + Utility.mem().TotStories);
                        Utility.mem().NumMinPietanze = Integer.parseInt(jsonArray.getJSONObject(i1).getString("NumMinPietanze"));

                        Utility.mem().ImportoMinimo = Double.parseDouble(jsonArray.getJSONObject(i1).getString("ImportoMinimo"));
                        // Modules and delivery points are replaced before the label branch below,
                        // so screens built from here onward already see the new lists.
                        caricaModuli(jsonArray.getJSONObject(i1).getJSONArray("Moduli"));

                        // caricaPuntiDiConsegna catches only JSONException. A non-numeric
                        // PrezzoExtra therefore surfaces in this method's catch and skips
                        // everything after this line.
                        caricaPuntiDiConsegna(jsonArray.getJSONObject(i1).getJSONArray("PuntiConsegna"));

                        // An empty label list marks the first load. loadLabels(false) ends in
                        // startApp, and loadDayOpen fills the opening-hours text, each in its own
                        // async request.
                        if (Utility.mem().labels.size() == 0) {
                            loadLabels(false);
                            loadDayOpen();
                        } else {
                            // On later loads the views are rebuilt at once. This happens before
                            // the five cashback values below are read, so those calls still see
                            // the previous cashback settings.
                            Utility.mem().ma.initAllView();
                            Utility.mem().ma.checkServizio(true);
                        }

                        // The cashback amounts are parsed last. A bad value here only loses the
                        // cashback fields, because everything above has already been stored.
                        Utility.mem().mincashbackCredito = Double.parseDouble(jsonArray.getJSONObject(i1).getString("mincashbackCredito"));
                        Utility.mem().importoMinimoCashback = Double.parseDouble(jsonArray.getJSONObject(i1).getString("importoMinimoCashback"));
                        Utility.mem().cashbackCredito = Double.parseDouble(jsonArray.getJSONObject(i1).getString("cashbackCredito"));
                        Utility.mem().maxcashbackCredito = Double.parseDouble(jsonArray.getJSONObject(i1).getString("maxcashbackCredito"));
                        Utility.mem().carrelloMinCashback = Double.parseDouble(jsonArray.getJSONObject(i1).getString("carrelloMinCashback"));


                    }
                } catch (Exception ex) {
                    // ex.getMessage() can be null, for example for some runtime exceptions.
                    Log.i("ERRORE loadLocation", ex.getMessage());
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                Log.i("GINGU LOC", "ERROR");
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
            }
        });
    }

    /**
     * Tells whether the module with the given code is enabled; codes are the "Name" values stored
     * by caricaModuli. When the build's isAggregatore resource is "1" and a child location is
     * selected (idLocationAgg not empty), only that location's objLocation.moduli are searched.
     * Otherwise the global Utility.mem().moduli list is used.
     */
    public static boolean getModulo(String codeMod) {
        if (Utility.mem().ma.getResources().getString(R.string.isAggregatore) != null) {
            if (Utility.mem().ma.getResources().getString(R.string.isAggregatore).equals("1")) {
                if (!Utility.mem().idLocationAgg.equals("")) {
                    for (int i = 0; i < Utility.mem().objLocation.moduli.size(); i++) {
                        if (Utility.mem().objLocation.moduli.get(i).code.equals(codeMod)) {
                            return true;
                        }
                    }
                    // In aggregator mode a miss returns false here without trying the global list,
                    // so a module enabled only on the parent reads as off.
                    return false;
                }
            }
        }

        // Linear search with exact, case-sensitive matching: "loginfacebook" does not match
        // "LOGINFACEBOOK". An empty list yields false.
        for (int i = 0; i < Utility.mem().moduli.size(); i++) {
            if (Utility.mem().moduli.get(i).code.equals(codeMod)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the shared delivery-point list with the entries of the given array, each read from
     * IDPuntoConsegna, PuntoConsegna and PrezzoExtra.
     */
    public void caricaPuntiDiConsegna(JSONArray jsonArray) {
        // The list is cleared first, so a bad entry leaves only the points parsed before it.
        // Example: if the third of five entries lacks "PrezzoExtra", two points remain.
        Utility.mem().punticonsegna.clear();
        try {
            for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                PuntoConsegna punto = new PuntoConsegna();
                punto.id = jsonArray.getJSONObject(i1).getString("IDPuntoConsegna");
                punto.nome = jsonArray.getJSONObject(i1).getString("PuntoConsegna");
                // PrezzoExtra arrives as a string and must parse as a double, e.g. "1.50"; a comma
                // decimal such as "1,50" throws NumberFormatException.
                punto.prezzo = Double.parseDouble(jsonArray.getJSONObject(i1).getString("PrezzoExtra"));
                Utility.mem().punticonsegna.add(punto);
            }
        } catch (JSONException e) {
            // Only JSON errors are handled here; number-format errors pass on to the caller.
            Log.i("ERRORE loadPuntiConsegna", e.getMessage());
        }
    }

    /**
     * Replaces the shared module list. Each module's code comes from the "Name" key, and that code
     * is what getModulo matches against.
     */
    public void caricaModuli(JSONArray jsonArray) {
        Log.i("GINGU", "CARICO MODULI");
        Utility.mem().moduli.clear();
        try {
            for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                Modulo mod = new Modulo();
                mod.id = jsonArray.getJSONObject(i1).getString("IDModulo");
                // The module code is the server's "Name" string, stored unchanged.
                mod.code = jsonArray.getJSONObject(i1).getString("Name");
                Utility.mem().moduli.add(mod);
            }
        } catch (JSONException e) {
            Log.i("ERRORE loadModuli", e.getMessage());
        }
    }

    /**
     * Builds the "service active" text for one weekday entry and stores it in
     * Utility.mem().dataoraservizio, where other screens read it.
     */
    private void setStrDataOraServizio(JSONObject jsonObject) {

        try {
            // GiornoSettimana must be present; the log call throws otherwise, and the whole text
            // is left unchanged.
            Log.i("GINGU SEETT", jsonObject.getString("GiornoSettimana"));
            JSONArray jsonArrayOrari = jsonObject.getJSONArray("Orari");
            String timeStr = "";
            // Example: Orari [{Dalle "12:00", Alle "15:00"}, {Dalle "19:00", Alle "23:00"}] gives
            // " 12:00 - 15:00  19:00 - 23:00 ". Each slot carries its own surrounding spaces, so
            // adjacent slots are separated by two.
            for (int i = 0; i < jsonArrayOrari.length(); i++) {
                timeStr += " " + jsonArrayOrari.getJSONObject(i).getString("Dalle") + " - " + jsonArrayOrari.getJSONObject(i).getString("Alle") + " ";
            }

            // With no slots the text becomes the label plus a single space. The label code
            // "Servizio Attivo" is passed to getLbl as is.
            Utility.mem().dataoraservizio = Utility.mem().getLbl("Servizio Attivo") + " " + timeStr;
            Log.i("GINGU", "DAY:" + Utility.mem().dataoraservizio);
        } catch (Exception e) {
            // Any parse failure keeps the previous dataoraservizio value.
            Log.i("GINGU", "ERROR Fascia date");
        }

    }


    /**
     * Fetches the weekly opening days in the current language and sets the hours text for today
     * only, through setStrDataOraServizio.
     */
    private void loadDayOpen() {

        if (!Utility.mem().hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.add("action", "getDayOpen");
        params.add("IDLang", Utility.mem().lang);
        params.add("IDLocation", Utility.mem().location);
        // A network failure is only logged, so the hours text stays as it was and no dialog is
        // shown.
        client.post(Utility.mem().urlService, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Log.i("GINGU DAY OPEN", s);
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(s);
                    // The two weekday-name loops only write to the log; they do not affect the
                    // matching below.
                    DateFormatSymbols dfs = new DateFormatSymbols(new Locale("it"));
                    String[] newDaylist = dfs.getShortWeekdays();
                    for (String day : newDaylist) {
                        Log.i("GIORNI", day + " ");
                    }
                    String[] newDaylist2 = dfs.getWeekdays();
                    for (String day : newDaylist2) {
                        Log.i("GIORNIWD", day + " ");
                    }
                    // The Italian full weekday name is lowercase, e.g. "lunedì". The server text
                    // is lowercased before comparing, so "Lunedì" matches while "Lunedi" without
                    // the accent does not.
                    String currentDay = new SimpleDateFormat("EEEE", Locale.ITALIAN).format(new Date());   //aggiunta Locale per avere giorni in italiano
                    for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                        // Every matching entry is applied, so when two entries share today's name
                        // the later one's hours win.
                        if (currentDay.equals(jsonArray.getJSONObject(i1).getString("GiornoSettimanaTxt").toLowerCase()))
                            setStrDataOraServizio(jsonArray.getJSONObject(i1));
                    }
                } catch (Exception ex) {
                    Log.i("ERRORE getDayOpen", ex.getMessage());
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                // No message is shown here, unlike the other requests.
                Log.i("GINGU", "ERROR");
            }
        });
    }

    /**
     * Subscribes this device to Firebase Cloud Messaging topics: always the general "citypizza"
     * topic, and also a topic for the current location when one is set. Results are only logged.
     */
    public void sistemaTopicFB() {
        FirebaseMessaging.getInstance().subscribeToTopic("citypizza").addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                String msg = "FIREBASE CITYPIZZA TOPIC OK";
                if (!task.isSuccessful()) {
                    msg = "ERROR FIREBASE CITYPIZZA TOPIC OK";
                }
                Log.i("FIREBASE CITYPIZZA", msg);
            }
        });

        // With an empty location id only the general topic is joined. Example: location "12" joins
        // "citypizza_location_12".
        if (!Utility.mem().location.equals("")) {
            FirebaseMessaging.getInstance().subscribeToTopic("citypizza_location_" + Utility.mem().location).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    String msg = "FIREBASE TOPIC OK:citypizza_location_" + Utility.mem().location;
                    // topicSpecifici runs once the subscription task completes, whether it
                    // succeeded or not.
                    Custom.topicSpecifici("location", true, "");
                    if (!task.isSuccessful()) {
                        msg = "ERROR FIREBASE LOCATION TOPIC OK";
                    }
                    Log.i("FIREBASE CITYPIZZA", msg);
                }
            });
        }

    }

    public void checkUserLogged(View view, boolean logout) {
    }

    /**
     * Registers a new user from the given User fields and password, then moves the registration
     * screen on. With the REGISTRAZIONESMS module it goes to an OTP step; without it, straight to
     * a success dialog.
     */
    public void registraUtente(final User u, final String pwd, final Context c) {
        if (!Utility.mem().hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.add("action", "registerUser");
        // The account is created on the aggregator's id when the build is an aggregator and one is
        // set; in every other case it goes on the current location.
        if (Utility.mem().ma.getResources().getString(R.string.isAggregatore) != null) {
            if (Utility.mem().ma.getResources().getString(R.string.isAggregatore).equals("1")) {
                if (!Utility.mem().aggregatore.equals("")) {
                    params.add("IDLocation", Utility.mem().aggregatore);
                } else {
                    params.add("IDLocation", Utility.mem().location);
                }
            } else {
                params.add("IDLocation", Utility.mem().location);
            }
        } else {
            params.add("IDLocation", Utility.mem().location);
        }
        params.add("name", u.nome);
        params.add("surname", u.cognome);
        params.add("email", u.email);
        params.add("pwd", pwd);
        params.add("phone", u.phone);
        params.add("address", u.address);
        params.add("language", Utility.mem().ma.getResources().getString(R.string.defaultLang));
        params.add("DataNascita", u.datanascita);
        // The two extra user choices and the delivery point are optional, and their parameters are
        // omitted when null.
        if (Utility.mem().crtExtraUtente1 != null)
            params.add("Extra1", Utility.mem().crtExtraUtente1.id);
        if (Utility.mem().crtExtraUtente2 != null)
            params.add("Extra2", Utility.mem().crtExtraUtente2.id);
        if (u.puntoConsegna != null)
            params.add("IDPuntoConsegna", u.puntoConsegna.id);
        params.add("version", "70");

        Random r = new Random();
        // nextInt(290) gives 0 to 289, and adding 10 gives a suffix from 10 to 299. Example:
        // surname "Ab", name "Cd" and draw 47 give "AbCd57". The suffix is random and not checked
        // for uniqueness here.
        params.add("username", u.cognome + u.nome + (r.nextInt(300 - 10) + 10));

        client.post(Utility.mem().urlService, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                // the response carries the OTP code, so it is not logged
                Log.i("GINGU", "REGISTRAZIONE RISPOSTA RICEVUTA");
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(s);
                    for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                        String status = jsonArray.getJSONObject(i1).getString("status");
                        // The status has the form "OK|<code>" or another value. The first token
                        // decides the outcome, and the second is read only in the OTP branch.
                        StringTokenizer st = new StringTokenizer(status, "|");
                        String statusCode = st.nextToken();
                        if (statusCode.equals("OK")) {
                            // With SMS registration on, a status of plain "OK" without a code
                            // makes nextToken throw. That case ends in the catch below with the
                            // generic error.
                            if (getModulo("REGISTRAZIONESMS")) {
                                String code = st.nextToken();
                                Utility.mem().showInputOTP(code, u.email, pwd, c);
                            } else {
                                Utility.mem().showDoneRegistrati("TITLELOGINOK", "LOGINOK", c);
                            }
                        } else {
                            // This cast, as those below, assumes the caller's context is a
                            // RegistratiActivity, which its only caller (User.registrati from
                            // RegistratiActivity) passes.
                            Utility.mem().showError(jsonArray.getJSONObject(i1).getString("message"), c);
                            ((RegistratiActivity) c).ripristinaBottoneRegistrati();
                        }
                    }
                } catch (Exception ex) {
                    // ex.getStackTrace() prints as an array reference, not as the trace.
                    Log.i("ERRORE loginUser", ex.getMessage() + " " + ex.getStackTrace());
                    Utility.mem().showError(Utility.mem().getLbl("ERRLOGINUSER"));
                    ((RegistratiActivity) c).ripristinaBottoneRegistrati();
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                Log.i("GINGU", "ERROR");
                ((RegistratiActivity) c).ripristinaBottoneRegistrati();
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"), c);
            }
        });
    }

    /**
     * Logs a user in with a username and password, or through an external provider via typeLogin,
     * idExt and tokenExt. On success it stores the returned profile with saveDataUtente and shows
     * the login dialog; closeOnTheEnd is passed through to that dialog.
     */
    public void doLogin(final String username, final String password, final Context c, final Boolean closeOnTheEnd, String typeLogin, String idExt, String tokenExt, String nome, String cognome, String EmailAdd, String phone) {
        if (!Utility.mem().hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.add("action", "loginUser");
        // Uses the same IDLocation choice as registraUtente: the aggregator id when set in an
        // aggregator build, otherwise the current location.
        if (Utility.mem().ma.getResources().getString(R.string.isAggregatore) != null) {
            if (Utility.mem().ma.getResources().getString(R.string.isAggregatore).equals("1")) {
                if (!Utility.mem().aggregatore.equals("")) {
                    params.add("IDLocation", Utility.mem().aggregatore);
                } else {
                    params.add("IDLocation", Utility.mem().location);
                }
            } else {
                params.add("IDLocation", Utility.mem().location);
            }
        } else {
            params.add("IDLocation", Utility.mem().location);
        }

        params.add("username", username);
        params.add("pwd", password);
        params.add("typeLogin", typeLogin);
        params.add("idExt", idExt);
        params.add("tokenExt", tokenExt);
        params.add("Nome", nome);
        params.add("Cognome", cognome);
        params.add("Email", EmailAdd);
        params.add("Telefono", phone);

        client.post(Utility.mem().urlService, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                // the response carries the session token, so it is not logged
                Log.i("GINGU", "LOGIN RISPOSTA RICEVUTA");
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(s);
                    for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                        String status = jsonArray.getJSONObject(i1).getString("status");

                        // The "user" array and its first element's fields are read before the
                        // status is checked, so every reply, including a refused one, must carry
                        // them. Without them the catch below shows ERRLOGINUSER instead of the
                        // server's message.
                        JSONArray jsonArrayDatiUser = jsonArray.getJSONObject(i1).getJSONArray("user");
                        String Role = jsonArrayDatiUser.getJSONObject(0).getString("Role");
                        String Surname = jsonArrayDatiUser.getJSONObject(0).getString("Surname");
                        String Phone = jsonArrayDatiUser.getJSONObject(0).getString("Phone");
                        String Address = jsonArrayDatiUser.getJSONObject(0).getString("Address");
                        // myAddress is overwritten even when the status turns out not to be OK.
                        Utility.mem().myAddress = Address;
                        String IDPerson = jsonArrayDatiUser.getJSONObject(0).getString("IDPerson");
                        String IDPuntoConsegna = jsonArrayDatiUser.getJSONObject(0).getString("IDPuntoConsegna");
                        String IDLocali = jsonArrayDatiUser.getJSONObject(0).getString("IDLocali");
                        String nomePuntoConsegna = jsonArrayDatiUser.getJSONObject(0).getString("PuntoConsegna");
                        String Name = jsonArrayDatiUser.getJSONObject(0).getString("Name");
                        String nomeCompleto = Name + " " + jsonArrayDatiUser.getJSONObject(0).getString("Surname");


                        // The status is "OK|<token>" on success. A bare "OK" makes the next
                        // nextToken throw and falls into the catch.
                        StringTokenizer st = new StringTokenizer(status, "|");
                        String statusCode = st.nextToken();
                        if (statusCode.equals("OK")) {
                            String token = st.nextToken();
                            User userOk = new User();
                            userOk.token = token;
                            if (username.equals("") && !EmailAdd.equals("")) {
                                userOk.email = EmailAdd;
                            } else {
                                userOk.email = username;
                            }

                            userOk.id = username;
                            userOk.role = Role;
                            // nome holds the full "Name Surname" string, while cognome holds the
                            // surname alone.
                            userOk.nome = nomeCompleto;
                            userOk.phone = Phone;
                            userOk.cognome = Surname;
                            userOk.address = Address;
                            userOk.id = IDPerson;
                            userOk.idLocali = IDLocali;
                            if (!IDPuntoConsegna.equals("") && !nomePuntoConsegna.equals("")) {
                                PuntoConsegna pc = new PuntoConsegna();
                                pc.id = IDPuntoConsegna;
                                pc.nome = nomePuntoConsegna;
                                userOk.puntoConsegna = pc;
                            } else {
                                // An empty PuntoConsegna object is stored instead of null when
                                // either field is blank.
                                userOk.puntoConsegna = new PuntoConsegna();
                            }

                            // The profile is saved before the dialog is shown, so the code behind
                            // the dialog's completion can already read it.
                            Utility.mem().saveDataUtente(userOk, c);

                            Utility.mem().showDoneLogin("TITLELOGINOK", "ACCESSOOK", c, closeOnTheEnd);
                        } else {
                            // On a refused login with the Facebook module enabled, the Facebook
                            // SDK is initialised and its session logged out before the error is
                            // shown. The catch below does the same.
                            if (getModulo("LOGINFACEBOOK")) {
                                Log.i("GINGU", "RIMUOVO FB:");
                                FacebookSdk.sdkInitialize(Utility.mem().ma);
                                LoginManager.getInstance().logOut();
                                Log.i("GINGU", "RIMOSSO FB:");
                            }
                            Utility.mem().showError(jsonArray.getJSONObject(i1).getString("message"), c);
                        }
                    }
                } catch (Exception ex) {
                    // Parse errors, including a reply without "user", show the generic login error
                    // rather than any server message.
                    Log.i("ERRORE loginUser", ex.getMessage());
                    Utility.mem().showError(Utility.mem().getLbl("ERRLOGINUSER"), c);
                    if (getModulo("LOGINFACEBOOK")) {
                        Log.i("GINGU", "RIMUOVO FB:");
                        FacebookSdk.sdkInitialize(Utility.mem().ma);
                        LoginManager.getInstance().logOut();
                        Log.i("GINGU", "RIMOSSO FB:");
                    }
                }


            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                Log.i("GINGU", "ERROR");
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"), c);
            }
        });
    }

    /**
     * Loads every label for the current language and location. childLoad true fills
     * labelsLocationChild; false fills the main labels list, whose emptiness loadLocation uses to
     * detect the first run. On success it always ends by calling startApp.
     */
    public void loadLabels(final Boolean childLoad) {
        if (!Utility.mem().hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        Log.i("GINGU", "SUGO:" + Utility.mem().urlService);
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.add("action", "getAllLabel");
        params.add("IDLang", Utility.mem().lang);
        params.add("IDLocation", Utility.mem().location);
        // Adds a random value from 0 to 8,999,999 as the "ts" parameter.
        params.add("ts", "" + (new Random().nextInt(9000000)));
        Log.i("GINGU", "CARICO LABEL");

        client.post(Utility.mem().urlService, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                // The chosen list is cleared only once a reply arrives, so on network failure the
                // old labels stay in use.
                if (childLoad) {
                    Utility.mem().labelsLocationChild.clear();
                } else {
                    Utility.mem().labels.clear();
                }
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(s);
                    for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                        Label l = new Label();
                        l.code = jsonArray.getJSONObject(i1).getString("code");
                        l.value = jsonArray.getJSONObject(i1).getString("value");

                        if (childLoad) {
                            Utility.mem().labelsLocationChild.add(l);
                        } else {
                            Utility.mem().labels.add(l);
                        }

                    }
                } catch (Exception ex) {
                    Log.i("ERRORE loadLabels", ex.getMessage());
                }

                // startApp runs even when parsing fails, so the app continues with an empty or
                // partial label list. It does not run on network failure, where onFailure shows
                // the connection message.
                Utility.mem().ma.startApp(!childLoad);

            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                Log.i("GINGU", "ERROR LABEL");
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
            }
        });

    }

    public void refreshFirebaseTopic(String idLocationTemp, Boolean iscityPizzaParent) {
    }

    /**
     * Sets the current location id, name and description from the build's string resources;
     * loadLocation and loadLabels later send this id.
     */
    public void loadDataLocation(MainActivity ma) {

        Utility.mem().location = Utility.mem().ma.getString(R.string.crtLocationId);
        Utility.mem().locationName = Utility.mem().ma.getString(R.string.crtLocName);
        Utility.mem().locationDescr = Utility.mem().ma.getString(R.string.crtLocDescr);
    }

    /**
     * Geocodes a free-text address and returns the first match's coordinates. The result is null
     * when there are no results, when the Geocoder returns null, or when it throws IOException,
     * for example with no network or no backend.
     */
    public static LatLng getLocationFromAddress(Context mContext, String strAddress) {
        Geocoder coder = new Geocoder(mContext);
        List<Address> address;
        LatLng p1 = null;
        try {
            // Up to 5 candidates are requested, but only the first is used.
            address = coder.getFromLocationName(strAddress, 5);
            if (address == null) {
                return null;
            }
            if (address.size() > 0) {
                Address location = address.get(0);
                p1 = new LatLng(location.getLatitude(), location.getLongitude());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return p1;
    }

    /**
     * Returns the first formatted address line for the given text. The result is null when nothing
     * is found and an empty string after an IOException, so callers must treat the two cases
     * differently.
     */
    public static String searchAddress(Context mContext, String address) {
        Geocoder coder = new Geocoder(mContext);
        List<Address> myAddress;
        try {
            myAddress = coder.getFromLocationName(address, 5);
            if (myAddress == null || myAddress.isEmpty()) {
                return null;
            }
            Address location = myAddress.get(0);
            return location.getAddressLine(0);
        } catch (IOException e) {
            e.printStackTrace();
            // An empty string here, unlike null above, signals a geocoder failure rather than no
            // match.
            return "";
        }

    }

    /**
     * Returns the house number of the first geocoding match, using the same null and empty-string
     * rules as searchAddress.
     */
    public static String getHouseNumber(Context mContext, String address) {
        Geocoder coder = new Geocoder(mContext);
        List<Address> myAddress;
        try {
            myAddress = coder.getFromLocationName(address, 5);
            if (myAddress == null || myAddress.isEmpty()) {
                return null;
            }
            Address location = myAddress.get(0);
            // getSubThoroughfare is null when the match has no house number. Example: "Via Roma,
            // 10, Milano" typically gives "10", while a plain city name gives null.
            return location.getSubThoroughfare();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

    }

}
