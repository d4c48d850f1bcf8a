/*
 * Holds the app's shared state in one lazily created instance that mem() returns, and offers
 * helpers for dialogs, labels, dates, colours, maps, calls and login storage. Screens read and
 * write its public fields directly: server paths, label lists, theme colours, the current order,
 * the logged user and the saved address. getLbl turns label codes into display text, and most
 * dialog helpers pass their texts through it first. Login data lives in the "UserLogged"
 * preferences. saveDataUtente writes it and moves Firebase topic subscriptions, getUserLogged
 * reads it and caches the result in u, and logoutUser blanks it. ma must be assigned before
 * calling any method that uses it.
 */
package com.lanbevo.citypizza.CityPizza.Core;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.MainActivity;
import com.lanbevo.citypizza.CityPizza.Model.Extra;
import com.lanbevo.citypizza.CityPizza.Model.Location;
import com.lanbevo.citypizza.CityPizza.Model.Ordine;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.Model.PuntoConsegna;
import com.lanbevo.citypizza.CityPizza.Order.PietanzaDetailActivity;
import com.lanbevo.citypizza.CityPizza.R;
import com.lanbevo.citypizza.CityPizza.Utente.RegistratiActivity;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utility {

    /**
     * Created on the first call to mem() and reused by later calls; the static helpers reach the
     * shared state through it.
     */
    private static Utility _instance = null;
    /**
     * Default endpoint for server calls, with action and IDLang added as query parameters. mem()
     * replaces this and the two base URLs below when Custom supplies a non-empty base path.
     */
    public String urlService = "https://www.pizzeria.example/admin/phpService/AppServices.php";
    public String baseURL = "https://www.pizzeria.example/";
    public String baseURLimage = "https://www.pizzeria.example/admin/app_images/";
    /**
     * Main activity, used as the Context and resource source by getLbl, showError(String),
     * showMSG, logoutUser, saveAddressUtente, saveDataUtente, getPriceFormat and the connectivity
     * checks; a null value makes those calls fail.
     */
    public MainActivity ma;
    public PietanzaDetailActivity pda;
    public LatLng myLocation;
    public PuntoConsegna crtPuntoConsegna;
    /**
     * Code/value pairs that getLbl searches when the app is not an aggregator child; the first
     * matching code wins.
     */
    public List<Label> labels = new ArrayList<Label>();
    /**
     * Code/value pairs that getLbl searches instead of labels when the isAggregatore string
     * resource is "1" and idLocationAgg is not empty.
     */
    public List<Label> labelsLocationChild = new ArrayList<Label>();
    public List<Modulo> moduli = new ArrayList<Modulo>();
    public List<PuntoConsegna> punticonsegna = new ArrayList<PuntoConsegna>();
    /**
     * Current order; logoutUser swaps in a fresh Ordine so the next user starts with an empty one.
     */
    public Ordine ordine = new Ordine();
    /**
     * Sent as the IDLang query parameter on the OTP and resend requests.
     */
    public String lang = "ITA";
    /**
     * Location id used inside every Firebase topic name built here and sent as IDLocation when an
     * OTP is checked.
     */
    public String location = "";
    public String aggregatore = "";
    public String lat = "";
    public String lon = "";
    public String logoUrl = ""; //url del logo
    public String ImageCopertina = "";
    public String locationName = "";
    public String locationDescr = "";
    public String locationAddress = "";
    public String urlPrivacy = "";


    public String ColorBg = "#FFFFFF";
    /**
     * Parsed with Color.parseColor by showDoneLogin, showDoneRegistrati and showLoginDialog. The
     * empty default throws there, so it must hold a valid colour string before those dialogs open.
     */
    public String ColorBgBtn = "";
    public String ColorDisabledBtn = "";
    public String ColorPrice = "";
    public String ColorTabBar = "";
    public String ColorText = "";
    public String ColorTextBtn = "";
    public String ColorTxtBtnTrasparent = "";
    public String ColorCart = "#d00000";
    public String ColorTxtCart = "#FFFFFF";
    public String ColorSection = "#DDDDDD";
    public String ColorTxtSection = "#333333";
    public int CoinsSpin = 0;
    public int TotStories = 0;

    public String servizioAttivo = "0";
    public String servizioTavoliAttivo = "0"; // locali con servizio tavoli abilitato
    public String testoAttesa = "";
    public String dataoraservizio = "";
    public Boolean riavvolgi = false;

    /**
     * Request code passed to requestPermissions by makeACall; the activity gets it back in its
     * permission-result callback.
     */
    private static final int REQUEST_PHONE_CALL = 1;
    /**
     * Cache filled by getUserLogged and cleared by logoutUser; while it is non-null, getUserLogged
     * returns it without reading preferences.
     */
    public User u; //user logato
    public Extra crtExtraUtente1;
    public Extra crtExtraUtente2;
    public Location objLocation;
    public boolean loadingTopStories = false;
    public String currentOrderType = "";
    public String currentTipoMenu = "";
    public String currentOtherTypeMenu = "";
    public String richiediFattura = "";
    public Pietanza crtSemplice;

    public String extraData1 = "";
    public String extraData2 = "";
    public String extraData3 = "";
    public String myAddress = "";
    /**
     * A non-empty value switches getLbl to labelsLocationChild in an aggregator build.
     */
    public String idLocationAgg = "";
    /**
     * Set together with autoLoginPwd by showInputOTP once the server accepts the OTP.
     */
    public String autoLoginUser = "";
    public String autoLoginPwd = "";
    public String latRoute = "";
    public String lonRoute = "";
    public String noteCarrello = "";

    public double mincashbackCredito = 0;
    public  double importoMinimoCashback = 0;
    public double cashbackCredito = 0;
    public double maxcashbackCredito = 100;
    public double carrelloMinCashback = 0;

    public Boolean allineaTopicFB = true;
    public int NumMinPietanze = 0;
    public double ImportoMinimo = 0;

    /**
     * The first call builds the instance and applies the Custom base path; later calls return the
     * same object.
     */
    public static Utility mem()
    {
        if (_instance == null) {
            _instance = new Utility();
            Custom cst = new Custom();
            String basePath = cst.getBasePath();
            // The base path is prepended as is, so it needs a trailing slash. For example, "X/"
            // gives urlService "X/admin/phpService/AppServices.php" and baseURLimage
            // "X/admin/app_images/".
            if(!basePath.equals(""))
            {
                _instance.urlService = basePath + "admin/phpService/AppServices.php";
                _instance.baseURL = basePath;
                _instance.baseURLimage = basePath +"admin/app_images/";
            }

            return _instance;

        } else {
            return _instance;
        }
    }

    /**
     * Builds a non-cancelable progress dialog with a transparent window background and the custom
     * progressdialog layout, and returns it already shown so the caller can dismiss it.
     */
    public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        // show() throws BadTokenException when the context's window is no longer valid; the
        // exception is swallowed, so the caller still gets the dialog object.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            //
        }

        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The layout is set after show() so it replaces the content the dialog installs when first
        // shown.
        dialog.setContentView(R.layout.progressdialog);

        return dialog;
    }

    /**
     * Opens a map pin at latlon labelled Titolo, in the app package set on the intent.
     */
    public static void openMap (String latlon, String Titolo,  Context ctx)
    {
        // For example, latlon "45.1,9.2" and title "Pizzeria" give "geo:0,0?q=45.1,9.2(Pizzeria)".
        // The query carries the point, so the 0,0 centre is not used as the pin.
        Uri gmmIntentUri = Uri.parse("geo:0,0?q="+latlon+"("+ Titolo +")");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        // NEW_TASK lets startActivity run when ctx is not an Activity. If no app handles the
        // intent, startActivity throws.
        mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(mapIntent);
    }

    /**
     * Places the call directly when CALL_PHONE is granted. Otherwise it only asks for the
     * permission and returns, so the caller has to call again once the permission comes back.
     */
    public void makeACall(String Numero, Context ctx, Activity act)
    {

        // Numero is parsed as a whole URI, so it must already carry its scheme, such as "tel:"
        // followed by the number.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(Numero));

        if (ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted: request it
            ActivityCompat.requestPermissions(act,
                    new String[]{Manifest.permission.CALL_PHONE},
                    REQUEST_PHONE_CALL);
        } else {
            //You already have permission
           ctx.startActivity(callIntent);
        }
    }

    public static void addLocalNotification() {
        Log.i("GINGU", "AGGIUNGO NOTIFICA");
    }

    /**
     * Parses dataIn as day-month-year hours:minutes and returns it as abbreviated weekday, day,
     * abbreviated month and year in the default locale. If parsing fails, it logs the error and
     * returns an empty string.
     */
    public static String getDataUmana(String dataIn)
    {
        String outDate = "";
        SimpleDateFormat outputFormat = new SimpleDateFormat("EEE dd MMM yyyy", Locale.getDefault());
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy hh:mm", Locale.getDefault());
        try {
            Date date = format.parse(dataIn);
            outDate = outputFormat.format(date);
        } catch (Exception e)
        {
            Log.i("CITYGRAM", "ERROR:" + e.getMessage() + " " + e.getStackTrace()) ;
        }

        return outDate;
    }

    /**
     * Same output format, but dataIn is parsed with the caller's pattern. An invalid pattern or an
     * unparsable date both end in the catch and return an empty string.
     */
    public static String getDataUmana(String dataIn, String dateformat)
    {
        String outDate = "";
        try {
            SimpleDateFormat format = new SimpleDateFormat(dateformat, Locale.getDefault());
            Date date = format.parse(dataIn);
            SimpleDateFormat outputFormat = new SimpleDateFormat("EEE dd MMM yyyy", Locale.getDefault());
            outDate = outputFormat.format(date);
        } catch (Exception e)
        {
            Log.i("CITYGRAM", "ERROR:" + e.getMessage() + " " + e.getStackTrace()) ;
        }

        return outDate;
    }

    /**
     * Returns the value whose code matches inLbl, ignoring case and surrounding spaces, or inLbl
     * itself when nothing matches. For example, with a label code "ok" and value "Va bene",
     * getLbl(" OK ") returns "Va bene", while getLbl("XYZ") returns "XYZ".
     */
    public String getLbl(String inLbl){
        // Reads the aggregator flag through mem().ma, so ma must be set even when called on the
        // instance directly.
        Boolean isChild = (mem().ma.getResources().getString(R.string.isAggregatore) != null && mem().ma.getResources().getString(R.string.isAggregatore).equals("1") && !idLocationAgg.equals(""));
        String lblReturn = inLbl;
        if (isChild)
        {
            Log.i("GINGU", "Labels CHILD:" + mem().labels.size());
            for (Label lbl : labelsLocationChild) {
                // Both sides are trimmed and lower-cased on every comparison; a label with a null
                // code would throw here.
                if (lbl.code.toLowerCase().trim().equals(inLbl.toLowerCase().trim()))
                {
                    lblReturn = lbl.value;
                    break;
                }
            }

        } else
        {
            Log.i("GINGU", "Labels NORMALE:" + mem().labels.size());
            for (Label lbl : labels) {
                if (lbl.code.toLowerCase().trim().equals(inLbl.toLowerCase().trim()))
                {
                    lblReturn = lbl.value;
                    break;
                }
            }

        }
        return  lblReturn;
    }

    /**
     * errore is a label code translated through getLbl, so raw text also works because unmatched
     * codes come back unchanged. This version attaches the dialog to ma.
     */
    public void showError(String errore){
        Custom cst = new Custom();
        new MaterialStyledDialog.Builder(ma)
                .setDescription(cst.getCustomFont(getLbl(errore),false))
                .setTitle(cst.getCustomFont("Ops!", true))
                .setStyle(Style.HEADER_WITH_ICON)
                .setIcon(R.drawable.warningb)
                .setHeaderColor(R.color.warning)
                .withDarkerOverlay(true)
                .setPositiveText(cst.getCustomFont(getLbl("OK"), true))
                .show();
    }

    /**
     * Same warning dialog as above, built on the caller's context instead of ma.
     */
    public void showError(String errore, Context ctx){
        Custom cst = new Custom();
        new MaterialStyledDialog.Builder(ctx)
                .setDescription(cst.getCustomFont(getLbl(errore),false))
                .setTitle(cst.getCustomFont("Ops!", true))
                .setStyle(Style.HEADER_WITH_ICON)
                .setIcon(R.drawable.warningb)
                .setHeaderColor(R.color.warning)
                .withDarkerOverlay(true)
                .setPositiveText(cst.getCustomFont(getLbl("OK"), true))
                .show();
    }

    /**
     * Returns false for null and otherwise requires a full match of the platform email pattern, so
     * leading or trailing text fails.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;

        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Signs the user out by dropping Firebase topics, blanking the stored login and resetting the
     * cached user and the order.
     */
    public void logoutUser()
    {
        SharedPreferences sharedpreferences = ma.getSharedPreferences("UserLogged", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // The location's admin topic is dropped whether or not the user was an admin.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("citypizza_" + mem().location + "_admin");
        // The user's own topic stops too, so the next user on this device does not get this one's
        // notifications.
        User utente = getUserLogged(ma);
        // The user is read before the preferences are blanked and u is reset; after that,
        // getUserLogged would return null and the id needed for the topic name would be lost.
        if (utente != null)
        {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("citypizza_" + mem().location + "_" + utente.id);
            Custom.topicSpecifici("user", false, utente.id);
        }

        // Keys are set to empty strings rather than removed; getUserLogged treats an empty token
        // as logged out.
        editor.putString("Username", "");
        editor.putString("id", "");
        editor.putString("email", "");
        editor.putString("nome", "");
        editor.putString("cognome", "");
        editor.putString("phone", "");
        editor.putString("role", "");
        editor.putString("token", "");
        editor.putString("puntoConsegna", "");
        editor.putString("NomePuntoConsegna", "");

        editor.commit();

        // With u back to null, the next getUserLogged reads the blank preferences and returns
        // null.
        mem().u = new User();
        mem().u = null;
        mem().ordine = new Ordine();
    }

    /**
     * Info dialog on ma; the title, the message and the button text each go through getLbl.
     */
    public void showMSG(String titolo, String messaggio){
        new MaterialStyledDialog.Builder(ma)
                .setDescription(mem().getLbl(messaggio))
                .setTitle(getLbl(titolo))
                .setStyle(Style.HEADER_WITH_ICON)
                .setIcon(R.drawable.infobl)
                .setHeaderColor(R.color.colorPrimary)
                .withDarkerOverlay(true)
                .setPositiveText(mem().getLbl("HOCAPITO"))
                .show();
    }

    /**
     * mutate() gives this drawable its own state, so the tint does not spread to other drawables
     * loaded from the same resource. SRC_IN keeps the drawable's alpha shape and fills it with
     * color.
     */
    public static Drawable applyColorFilter(Drawable drawable, int color) {
        Drawable mutableDrawable = drawable.mutate();
        mutableDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return mutableDrawable;
    }

    public void showMSG(String titolo, String messaggio, Context ctx){
        new MaterialStyledDialog.Builder(ctx)
                .setDescription(mem().getLbl(messaggio))
                .setTitle(getLbl(titolo))
                .setStyle(Style.HEADER_WITH_ICON)
                .setIcon(R.drawable.infobl)
                .setHeaderColor(R.color.colorPrimary)
                .withDarkerOverlay(true)
                .setPositiveText(mem().getLbl("HOCAPITO"))
                .show();
    }

    /**
     * Like showMSG on ma. The positive callback is empty, so the button only closes the dialog.
     */
    public void showMSGTopic(String titolo, String messaggio){
        new MaterialStyledDialog.Builder(ma)
                .setDescription(mem().getLbl(messaggio))
                .setTitle(getLbl(titolo))
                .setStyle(Style.HEADER_WITH_ICON)
                .setIcon(R.drawable.infobl)
                .setHeaderColor(R.color.colorPrimary)
                .withDarkerOverlay(true)
                .setPositiveText(mem().getLbl("HOCAPITO"))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                    }
                })
                .show();
    }

    public void showDoneLogin( String titolo, String messaggio, Context ctx, Boolean chiudi)
    {
        Custom cst = new Custom();
        // The header colour comes from ColorBgBtn, which must already be a parseable colour.
        new MaterialStyledDialog.Builder(ctx)
                .setDescription(cst.getCustomFont(mem().getLbl( messaggio),false))
                .setTitle(cst.getCustomFont(mem().getLbl(titolo), true))
                .setStyle(Style.HEADER_WITH_ICON)
                .setIcon(R.drawable.done)
                .setHeaderColorInt(Color.parseColor(Utility.mem().ColorBgBtn))
                .withDarkerOverlay(true)
                .setPositiveText(cst.getCustomFont(mem().getLbl("OK"), true))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // When chiudi is true, ctx must be an AppCompatActivity, which gets
                        // finished. When it is false, ma's bottom navigation switches to the
                        // account tab.
                        if (chiudi){
                            ((AppCompatActivity)ctx).finish();
                        } else {
                            BottomNavigationView bnv = mem().ma.findViewById(R.id.nav_view);
                            bnv.setSelectedItemId(R.id.navigation_account);
                        }
                    }
                })
                .show();
    }

    /**
     * Shows the OTP entry dialog after registration. token is sent to the server, email is the
     * user's email and passw the password; on success email and passw are used for auto login.
     */
    public void showInputOTP( String token, String email, String passw, Context ctx)
    {

        Custom cst = new Custom();

        // The layout holds the single code field; the dialog is rebuilt with a new layout on each
        // reopen.
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText edt = new EditText(ctx);
        edt.setHint(mem().getLbl("PLACEHOLDEROTP") + "...");

        layout.addView(edt);

        // Neutral sends the typed code and positive asks for a new SMS. Each outcome that needs
        // another try calls showInputOTP again, opening a fresh dialog.
        new MaterialStyledDialog.Builder(ctx)
                .setTitle(cst.getCustomFont(mem().getLbl("TITLEOTP"), true))
                .setDescription(cst.getCustomFont(mem().getLbl("BODYOTP"), false))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setCustomView(layout, 20, 10, 20, 10)
                .setNeutralText(cst.getCustomFont(mem().getLbl("ENTRA"), true))
                .setPositiveText(cst.getCustomFont(mem().getLbl("RESENDSMS"), true))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The dialog is reopened before the resend request goes out, so the user
                        // can type the new code while it is in flight.
                        showInputOTP( token, email, passw, ctx);
                        // The connectivity check only shows a message; the request below is sent
                        // anyway.
                        if (!hasConnectivity(mem().ma, true)) mem().showMSG(mem().getLbl("TITLENOCONN"), mem().getLbl("DESCRNOCONN"));
                        // false keeps SSL certificate checks on in this client; 80 and 443 are
                        // the HTTP and HTTPS ports.
                        AsyncHttpClient client = new AsyncHttpClient(false,80,443);
                        RequestParams params = new RequestParams();
                        params.add("token", token);
                        // Only the token is posted. A successful reply is logged and not
                        // inspected.
                        client.post(mem().urlService + "?action=resendSms&IDLang=" + mem().lang,params,new TextHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String res) {
                                // called when response HTTP status is "200 OK"
                                Log.i("GINGU", "RESULT:" + res + mem().urlService);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                                // called when the request fails
                                Log.i("GINGU", "ERROR");
                                mem().showMSG(mem().getLbl("TITLENOCONN"), mem().getLbl("DESCRNOCONN"), ctx);
                            }

                        });                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // An empty code reopens the dialog and sends nothing.
                        if (edt.getText().toString().equals("")){
                            showInputOTP( token, email, passw, ctx);
                            return;
                        }
                        if (!hasConnectivity(mem().ma, true)) mem().showMSG(mem().getLbl("TITLENOCONN"), mem().getLbl("DESCRNOCONN"));
                        AsyncHttpClient client = new AsyncHttpClient(false,80,443);
                        RequestParams params = new RequestParams();
                        params.add("token", token);
                        params.add("otp", edt.getText().toString());
                        params.add("IDLocation", mem().location);
                        client.post(mem().urlService + "?action=enableAccountSms&IDLang=" + mem().lang,params,new TextHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String res) {
                                // called when response HTTP status is "200 OK"
                                Log.i("GINGU", "RESULT:" + res + mem().urlService);
                                try {
                                    // The reply is expected as a JSON array of objects, each with
                                    // a "status" field.
                                    JSONArray array = new JSONArray(res);

                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.getJSONObject(i);

                                        String status = obj.getString("status");

                                        // On "OK" the credentials are kept for auto login and ctx,
                                        // which must be a RegistratiActivity, is finished.
                                        if (status.equals("OK")) {
                                            Utility.mem().autoLoginUser = email;
                                            Utility.mem().autoLoginPwd = passw;
                                            ((RegistratiActivity)ctx).finish();
                                        } else {
                                            // Any other status reopens the dialog for another
                                            // code. A reply with several non-OK objects would open
                                            // one dialog per object.
                                            showInputOTP(token, email, passw, ctx);
                                        }
                                    }

                                } catch (Exception e) {
                                    Log.i("ERRORE loginUser", e.getMessage());
                                    // A reply that is not the expected JSON reopens the dialog and
                                    // shows the no-connection message.
                                    showInputOTP(token, email, passw, ctx);
                                    mem().showMSG(mem().getLbl("TITLENOCONN"), mem().getLbl("DESCRNOCONN"), ctx);
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                                // called when the request fails
                                Log.i("GINGU", "ERROR");
                                // The code dialog comes back, so the code can be sent again.
                                showInputOTP(token, email, passw, ctx);
                                mem().showMSG(mem().getLbl("TITLENOCONN"), mem().getLbl("DESCRNOCONN"), ctx);
                            }

                        });

                    }
                })
                .show();
    }

    /**
     * Success dialog whose OK button finishes ctx; ctx must be a RegistratiActivity or the cast
     * throws.
     */
    public void showDoneRegistrati( String titolo, String messaggio, Context ctx)
    {

        Custom cst = new Custom();

        new MaterialStyledDialog.Builder(ctx)
                .setDescription(cst.getCustomFont(mem().getLbl( messaggio),false))
                .setTitle(cst.getCustomFont(mem().getLbl(titolo), true))
                .setStyle(Style.HEADER_WITH_ICON)
                .setIcon(R.drawable.done)
                .setHeaderColorInt(Color.parseColor(Utility.mem().ColorBgBtn))
                .withDarkerOverlay(true)
                .setPositiveText(cst.getCustomFont(mem().getLbl("OK"), true))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        ((RegistratiActivity)ctx).finish();
                    }
                })
                .show();
    }

    /**
     * Success dialog with the primary header colour and no action beyond closing.
     */
    public void showDone( String titolo, String messaggio, Context ctx)
    {
        Custom cst = new Custom();

        new MaterialStyledDialog.Builder(ctx)
                .setDescription(cst.getCustomFont(mem().getLbl( messaggio),false))
                .setTitle(cst.getCustomFont(mem().getLbl(titolo), true))
                .setStyle(Style.HEADER_WITH_ICON)
                .setIcon(R.drawable.done)
                .setHeaderColor(R.color.colorPrimary)
                .withDarkerOverlay(true)
                .setPositiveText(cst.getCustomFont(mem().getLbl("OK"), true))
                .show();
    }

    /**
     * Returns false when there is no active network. Otherwise it returns true if the network is
     * connected or, when checkCellular is true, if it is roaming.
     */
    public static boolean hasConnectivity(Context context, boolean checkCellular) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && (activeNetwork.isConnected() || (checkCellular && activeNetwork.isRoaming()));
    }

    /**
     * Stores myAddress and myLocation in the "MyAddress" preferences as strings; myLocation must
     * be non-null.
     */
    public void saveAddressUtente(){
        SharedPreferences sharedpreferences = ma.getSharedPreferences("MyAddress", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.putString("address", myAddress);
        editor.putString("lat", myLocation.latitude + "");
        editor.putString("lon", myLocation.longitude + "");

        editor.commit();
    }

    /**
     * Returns the stored address, or "" if none was saved. When the stored coordinates parse, it
     * also restores myLocation and myAddress.
     */
    public String getAddressUtente(Context ctx){

        SharedPreferences sharedpreferences = ctx.getSharedPreferences("MyAddress",Context.MODE_PRIVATE);

        String address = sharedpreferences.getString("address", "");
        String lat = sharedpreferences.getString("lat", "");
        String lon = sharedpreferences.getString("lon", "");

        try {

            // Missing coordinates are empty strings, which parseDouble rejects; the catch then
            // leaves myLocation and myAddress as they were.
            myLocation = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
            myAddress = address;

        } catch (Exception e){ Log.i("GINGU","Location parse error");}

       return address;
    }

    /**
     * Stores the user in the "UserLogged" preferences and moves Firebase subscriptions: admin
     * topics for admins, then the user's own topic, dropping the previous user's topic when the id
     * changes.
     */
    public void saveDataUtente(User user, Context ctx){
        // The previous user is read before the new one is written, else the preferences would give
        // back the user being saved.
        User olduser = getUserLogged(ctx);
        //Prepara preference per la login:
        SharedPreferences sharedpreferences = ma.getSharedPreferences("UserLogged", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.putString("id", user.id);
        editor.putString("email", user.email);
        editor.putString("nome", user.nome);
        editor.putString("role", user.role);
        editor.putString("token", user.token);
        editor.putString("cognome", user.cognome);
        editor.putString("phone", user.phone);
        editor.putString("address", user.address);
        editor.putString("idLocali", user.idLocali);

        // Without a delivery point, the earlier point keys are left as they were.
        if (user.puntoConsegna != null)
        {
            editor.putString("puntoConsegna", user.puntoConsegna.id);
            editor.putString("NomePuntoConsegna", user.puntoConsegna.nome);
        }


        editor.commit();

        // The admin topic is dropped first, so a non-admin user does not inherit it; an admin
        // subscribes again below.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("citypizza_" + mem().location + "_admin");

        // The role is the saved user's own.
        if (user.role.toLowerCase().equals("admin")) {

            //se è un locale aggregatore automaticamente lo isucrivo ai topic dei locali affiliati a quell'utente...
            //altrimenti semplicemente al topic locale corrispondente...

            if (mem().ma.getResources().getString(R.string.isAggregatore) != null && mem().ma.getResources().getString(R.string.isAggregatore).equals("1")){

                // For example, idLocali "12,,34" splits into "12", "" and "34". The empty entry is
                // skipped, so topics citypizza_12_admin and citypizza_34_admin are subscribed.
                String[] allIdLocali = user.idLocali.split(",");
                for (int i = 0; i < allIdLocali.length; i++) {
                 if (!allIdLocali[i].equals("")){

                     final String idLoc = allIdLocali[i];

                     // Subscription runs asynchronously, and its result is only logged.
                     FirebaseMessaging.getInstance().subscribeToTopic("citypizza_" + idLoc + "_admin")
                             .addOnCompleteListener(new OnCompleteListener<Void>() {
                                 @Override
                                 public void onComplete(@NonNull Task<Void> task) {
                                     String ok = "FIREBASE TOPIC OK:citypizza_" + idLoc + "_admin";
                                     String ko = "ERROR FIREBASE LOCATION AGGREGATORE ADMIN TOPIC OK";
                                     if (!task.isSuccessful()) {
                                         ok = ko;
                                     }
                                     Log.i("FIREBASE CITYPIZZA", ok);
                                 }
                             });

                 }
                }

            } else
            {

                // A non-aggregator admin gets the admin topic of the current location.
                FirebaseMessaging.getInstance().subscribeToTopic("citypizza_" + mem().location + "_admin")
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                String ok = "FIREBASE TOPIC OK:citypizza_" + mem().location + "_admin";
                                String ko = "ERROR FIREBASE LOCATION TOPIC OK";
                                if (!task.isSuccessful()) {
                                    ok = ko;
                                }
                                Log.i("FIREBASE CITYPIZZA", ok);
                            }
                        });

            }
        }

        //unsubscribe topic user precedentemente loggato (not the same user saved again):
        if (olduser != null && !olduser.id.equals(user.id))
        {
            // For example, with location "7", switching from user "41" to "42" drops
            // citypizza_7_41 here before citypizza_7_42 is added below.
            FirebaseMessaging.getInstance().unsubscribeFromTopic("citypizza_" + mem().location + "_" + olduser.id);
            Custom.topicSpecifici("user", false, olduser.id);
        }


        // The user's topic name is the location and the user id, for example citypizza_7_42.
        FirebaseMessaging.getInstance().subscribeToTopic("citypizza_" + mem().location + "_" + user.id)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        String ok = "FIREBASE TOPIC OK:citypizza_" + mem().location + "_" + user.id;
                        String ko = "ERROR FIREBASE LOCATION TOPIC OK";
                        // The Custom user topic is enabled when the subscription task completes,
                        // whether it succeeded or not.
                        Custom.topicSpecifici("user", true, user.id);
                        if (!task.isSuccessful()) {
                            ok = ko;
                        }
                        Log.i("FIREBASE CITYPIZZA", ok);
                    }
                });
    }



    /**
     * Returns the cached user or rebuilds one from the "UserLogged" preferences. It returns null
     * when the stored token is empty, which covers a fresh install and a logout.
     */
    public User getUserLogged(Context ctx){

        // A cached user is returned even if the preferences changed since it was cached.
        if (mem().u != null) return mem().u;

        String nome = "";
        String id = "";
        String email = "";
        String cognome = "";
        String token = "";
        String role = "";
        String phone = "";
        String address = "";
        String puntoDiConsegna = "";
        String nomePuntoDiConsegna = "";

        SharedPreferences sharedpreferences = ctx.getSharedPreferences("UserLogged", Context.MODE_PRIVATE);

        // Keys that are missing keep their "" default, so a partly saved login still builds a User
        // as long as the token exists.
        if (sharedpreferences.contains("nome")) {
            nome =  sharedpreferences.getString("nome", "");
        }

        if (sharedpreferences.contains("id")) {
            id =  sharedpreferences.getString("id", "");
        }

        if (sharedpreferences.contains("email")) {
            email =  sharedpreferences.getString("email", "");
        }

        if (sharedpreferences.contains("role")) {
            role =  sharedpreferences.getString("role", "");
        }

        if (sharedpreferences.contains("token")) {
            token =  sharedpreferences.getString("token", "");
        }

        if (sharedpreferences.contains("cognome")) {
            cognome =  sharedpreferences.getString("cognome", "");
        }

        if (sharedpreferences.contains("phone")) {
            phone =  sharedpreferences.getString("phone", "");
        }

        if (sharedpreferences.contains("address")) {
            address =  sharedpreferences.getString("address", "");
        }

        if (sharedpreferences.contains("puntoConsegna")) {
            puntoDiConsegna =  sharedpreferences.getString("puntoConsegna", "");
        }

        if (sharedpreferences.contains("NomePuntoConsegna")) {
            nomePuntoDiConsegna =  sharedpreferences.getString("NomePuntoConsegna", "");
        }

        if (token.equals("") || token == null) {
            return null;
        } else {
            Log.i("GINGU", "LOGGATO");
            User u = new User();
            u.initData(id, nome, email, token, role, phone, cognome, address, puntoDiConsegna, nomePuntoDiConsegna);
            // The result is cached on the singleton, so later calls skip the preference reads
            // until logoutUser resets u.
            mem().u = u;
            return u;
        }
    }

    /* Utente login form */
    public static void showLoginDialog( Context fromCtx, Boolean chiudi)
    {
        // Builds an email and password form inside a styled dialog; the positive button hands both
        // values to checkLogin, and the negative one only closes the dialog.
        Custom cst = new Custom();

        LinearLayout layout = new LinearLayout(fromCtx);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText edt = new EditText(fromCtx);
        final EditText edtPwd = new EditText(fromCtx);
        // Setting the variation without a text class is paired with the transformation method
        // below, which masks the typed characters.
        edtPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edt.setHint(mem().getLbl("EMAIL") + "...");
        edtPwd.setHint(mem().getLbl("PASSWORD") + "...");

        edtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());

        layout.addView(edt);
        layout.addView(edtPwd);

        int colorBg =  Color.parseColor(Utility.mem().ColorBgBtn);

        new MaterialStyledDialog.Builder(fromCtx)
                .setTitle(cst.getCustomFont(mem().getLbl("LOGINTITLE"), true))
                .setDescription(cst.getCustomFont(mem().getLbl("LOGINDESCR"), false))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderColorInt(colorBg)
                .setCustomView(layout, 20, 10, 20, 10)
                .setPositiveText(cst.getCustomFont(mem().getLbl("ENTRA"), true))
                .setNegativeText(cst.getCustomFont(mem().getLbl("ANNULLA"), true))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The external-login arguments are empty because this is an email and
                        // password login.
                        checkLogin(fromCtx, edt.getText().toString(), edtPwd.getText().toString(), chiudi, "" , "" , "" , "" , "" , "" , "");
                    }
                })
                .show();
    }

    /**
     * error is shown as the title as given, without going through getLbl; the description is a
     * single space.
     */
    public static void showMsg(Context ctx, String error){

        Custom cst = new Custom();
        new MaterialStyledDialog.Builder(ctx)
                .setDescription(" ")
                .setTitle(cst.getCustomFont(error, true))
                .setStyle(Style.HEADER_WITH_ICON)
                .setIcon(R.drawable.warningb)
                .setHeaderColor(R.color.warning)
                .withDarkerOverlay(true)
                .setPositiveText(cst.getCustomFont(mem().getLbl("CHIUDI"), true))
                .show();

    }

    /**
     * Asks for an email and, on the positive button, hands it to CityGram.recuperaPwd; the neutral
     * button just closes the dialog.
     */
    public static void showLoginRecuperaPassword( Context fromCtx)
    {
        Custom cst = new Custom();

        LinearLayout layout = new LinearLayout(fromCtx);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText edt = new EditText(fromCtx);
        edt.setHint(mem().getLbl("EMAIL") + "...");
        layout.addView(edt);

        new MaterialStyledDialog.Builder(fromCtx)
                .setTitle(cst.getCustomFont(mem().getLbl("RECPWDTITLE"), true))
                .setDescription(cst.getCustomFont(mem().getLbl("RECPWDESCR"), false))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setCustomView(layout, 20, 10, 20, 10)
                .setPositiveText(cst.getCustomFont(mem().getLbl("RECUPERA"), true))
                .setNeutralText(cst.getCustomFont(mem().getLbl("ANNULLA"), true))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The field is sent as typed, with no email check here.
                        new CityGram().recuperaPwd(edt.getText().toString(), fromCtx);
                    }
                })
                .show();
    }

    /**
     * Forwards every argument to a new CityGram's doLogin; the email login passes empty strings
     * for the external-login fields.
     */
    public static void checkLogin(Context ctx, String email, String password, Boolean chiudi, String typeLogin, String idExt, String tokenExt, String nome, String cognome, String emailAdd, String phone ){
        CityGram cg = new CityGram();
        cg.doLogin(email, password, ctx, chiudi, typeLogin, idExt, tokenExt, nome, cognome, emailAdd, phone);
    }

    /*
     FUNZIONI GENERICHE
     */

    public Drawable fillColor(String hex, Drawable mDrawable)
    {
        // Builds a colour matrix whose red, green and blue rows drop the source colour and add
        // constant offsets taken from hex, while the alpha row keeps the source alpha.
        int color = Color.parseColor(hex);

        // Sostituisce il colore RGB con quello indicato, mantenendo l'alpha
        float[] matrix = {
                0, 0, 0, 0, (color & 0x00FF0000) / 65535,
                0, 0, 0, 0, (color & 0x0000FF00) / 255,
                0, 0, 0, 0, color & 0x000000FF,
                0, 0, 0, 1, 0
        };
        // The filter is set on the passed drawable itself, which is also the return value; it is
        // not mutated first.
        mDrawable.setColorFilter(new ColorMatrixColorFilter(matrix));

        return mDrawable;
    }

    /**
     * Scales by densityDpi over 160, the platform's baseline density. For example, 10 dp at 480
     * dpi gives 10 × 3 = 30 px.
     */
    public static float convertDpToPixel(float dp, Context context)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Renders the drawable at its intrinsic size into a bitmap and wraps it as a map marker icon;
     * the drawable's bounds are changed as a side effect.
     */
    public BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        Canvas canvas = new Canvas();
        // Intrinsic width and height must be positive; drawables that report -1 make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }


    public static String getPriceFormat(double price)
    {
        // Formats price with the currencyFormat string resource in the default locale, then
        // appends a space and the currency resource. For example, if those resources were "%.2f"
        // and "€", 3.5 would give "3.50 €".
        return String.format(Utility.mem().ma.getResources().getString(R.string.currencyFormat), price) + " " + Utility.mem().ma.getResources().getString(R.string.currency);
    }

}
