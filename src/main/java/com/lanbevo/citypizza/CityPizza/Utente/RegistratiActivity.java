/*
 * Shows a registration form, fills its labels, hints and colors from the shared state in
 * Utility.mem(), and hands the entered data to User.registrati once the form passes its checks.
 * onCreate clears the two extra selections and builds the view through initView, which calls
 * customizzami first. onResume then copies the address, the two extra choices and the delivery
 * point from that shared state into the form, so values set while another screen was in front
 * appear on return. On submit, doRegistrati hides and disables the button and validates the fields
 * in a fixed order. It then either registers at once or, with the GEOFENCE module on, geocodes the
 * address and asks the service through checkGeofence whether the point lies in a served zone. An
 * empty answer opens a dialog that lets the user register anyway or cancel.
 */
package com.lanbevo.citypizza.CityPizza.Utente;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.CompoundButtonCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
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
import com.lanbevo.citypizza.CityPizza.R;
import com.lanbevo.citypizza.CityPizza.UrlExt.UrlExternalActivity;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;

public class RegistratiActivity extends AppCompatActivity {


    /**
     * Birth date in yyyy-MM-dd form, or "" when the field was left empty. doRegistrati resets and
     * fills it on each submit, and registratiFinalmente reads it, possibly later after the
     * geofence request or the dialog.
     */
    private String dataDinascita;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrati);


        //resetto i campi extra
        Utility.mem().crtExtraUtente1=null;
        Utility.mem().crtExtraUtente2=null;

        // The title, like every visible text here, comes from a label key looked up through getLbl
        // rather than from string resources.
        getSupportActionBar().setTitle(Utility.mem().getLbl("REGISTRATI"));
        // Must follow setContentView, because initView and customizzami look up views by id in
        // this layout.
        initView();


        // Registers a default font for views inflated through ViewPump. attachBaseContext below
        // wraps the context so that inflation passes through this interceptor.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("GINGU","RESUMOOOO");

        // With GEOFENCE the address field mirrors the shared myAddress. An empty myAddress leaves
        // whatever the field already holds.
        if(CityGram.getModulo("GEOFENCE")){
            final EditText edtAddress = (EditText)findViewById(R.id.edtAddress);

            if(!Utility.mem().myAddress.equals("")){
                edtAddress.setText(Utility.mem().myAddress);

            }




        }



        // The extra button shows the chosen value and accent colors only when an extra with a
        // non-empty id was picked. Since onCreate nulls both extras, the first resume keeps the
        // BTTEXTRA1 label set by initView.
        if (Utility.mem().crtExtraUtente1 != null && !Utility.mem().crtExtraUtente1.id.equals("")) {
            Button bttExtra1 = (Button) findViewById(R.id.bttExtra1);
            bttExtra1.setText(Utility.mem().crtExtraUtente1.value);
            bttExtra1.setTextColor(Color.parseColor(Utility.mem().ColorBg));
            bttExtra1.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
        }


        if (Utility.mem().crtExtraUtente2!= null && !Utility.mem().crtExtraUtente2.id.equals("")) {
            Button bttExtra2 = (Button) findViewById(R.id.bttExtra2);
            bttExtra2.setText(Utility.mem().crtExtraUtente2.value);
            bttExtra2.setTextColor(Color.parseColor(Utility.mem().ColorBg));
            bttExtra2.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
        }


        // Runs on every resume, so a delivery point picked in the city screen shows up when the
        // user comes back.
        rinfrescaTutto();
    }

    /**
     * Labels the city button with the chosen point and the CAMBIA label. For example, nome
     * "Centro" and a label "Cambia" give "Centro (Cambia)". With no point chosen, the button keeps
     * the SELEZIONACITTA text from customizzami.
     */
    private void rinfrescaTutto(){
        if(Utility.mem().crtPuntoConsegna!=null) {
            Button bttSeleCitta = (Button) findViewById(R.id.bttSeleCitta);
            bttSeleCitta.setText(Utility.mem().crtPuntoConsegna.nome+" ("+Utility.mem().getLbl("CAMBIA")+")");
        }
    }

    /**
     * Applies the theme colors, held as strings in Utility.mem(), to the bars, buttons, texts and
     * checkbox, and sets fonts. Color.parseColor throws IllegalArgumentException on a string it
     * cannot parse, so these values must be valid color strings.
     */
    private void customizzami(){
        // Window.setStatusBarColor exists only from API 21 (Lollipop).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = this.getWindow();

            // The status bar color takes effect only when the window draws the system bar
            // backgrounds.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));



        }

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utility.mem().ColorTabBar)));

        Button bttDoRegistrati = (Button)findViewById(R.id.bttDoRegistrati);
        bttDoRegistrati.setTextColor(Color.parseColor(Utility.mem().ColorBg));
        // MULTIPLY tints the button's existing background drawable instead of replacing it, so its
        // shape is kept.
        bttDoRegistrati.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);

        Button bttLeggiPrivacy = (Button)findViewById(R.id.bttLeggiPrivacy);
        // The privacy button uses the colors the other way round: button color for text,
        // background color for the fill.
        bttLeggiPrivacy.setTextColor(Color.parseColor(Utility.mem().ColorBgBtn));
        bttLeggiPrivacy.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBg), PorterDuff.Mode.MULTIPLY);

        TextView txtIntro = (TextView)findViewById(R.id.txtIntro);
        txtIntro.setTextColor(Color.parseColor(Utility.mem().ColorText));
        CheckBox chbPrivacy = (CheckBox)findViewById(R.id.chbPrivacy);
        chbPrivacy.setTextColor(Color.parseColor(Utility.mem().ColorText));

        // CompoundButton.setButtonTintList needs API 21, so older devices go through
        // CompoundButtonCompat.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
                CompoundButtonCompat.setButtonTintList(
                        (CheckBox)findViewById(R.id.chbPrivacy)
                        ,
                        ColorStateList.valueOf(Color.parseColor(Utility.mem().ColorBgBtn))
                );
            }
            else{
        chbPrivacy.setButtonTintList(ColorStateList.valueOf(Color.parseColor(Utility.mem().ColorBgBtn)));}

        // The city button is needed only when there is a choice to make: more than one delivery
        // point, or GEOFENCE, where it opens the address search instead of the city list.
        if( (Utility.mem().punticonsegna.size() > 1 ) || (CityGram.getModulo("GEOFENCE") )){
            Button bttSeleCitta = (Button)findViewById(R.id.bttSeleCitta);
            bttSeleCitta.setVisibility(View.VISIBLE);
            bttSeleCitta.setTextColor(Color.parseColor(Utility.mem().ColorBg));
            bttSeleCitta.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
            bttSeleCitta.setText(Utility.mem().getLbl("SELEZIONACITTA"));

            bttSeleCitta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(CityGram.getModulo("GEOFENCE")) {
                        cambiaIndirizzo();
                    }
                    else{
                    Intent intent = new Intent(getApplicationContext(), CittaActivity.class);
                    // "REGISTRATION" is sent as EXTRA_MESSAGE, but CittaActivity does not
                    // read it.
                    intent.putExtra(AlarmClock.EXTRA_MESSAGE, "REGISTRATION");
                    startActivity(intent);}
                }
            });
        }
        else{
            Button bttSeleCitta = (Button)findViewById(R.id.bttSeleCitta);
            // INVISIBLE rather than GONE, so the button still takes its space in the layout.
            bttSeleCitta.setVisibility(View.INVISIBLE);
        }

        Custom cst = new Custom();
        cst.setFontButton((Button)findViewById(R.id.bttSeleCitta),true,18,true);

        cst.setFontButton((Button)findViewById(R.id.bttExtra1),true,18,true);
        cst.setFontButton((Button)findViewById(R.id.bttExtra2),true,18,true);

        // The submit button gets the larger size, 24 against 18 for the other controls.
        cst.setFontButton((Button)findViewById(R.id.bttDoRegistrati),true,24,true);
        // CheckBox is a subclass of Button, so it can go through setFontButton.
        cst.setFontButton((CheckBox) findViewById(R.id.chbPrivacy),true,18,true);
        cst.setFontButton((Button)findViewById(R.id.bttLeggiPrivacy),true,18,true);

        cst.setFontText((TextView) findViewById(R.id.txtIntro),true,22);
        cst.setFontText((EditText)findViewById(R.id.edtCognome),true,18);
        cst.setFontText((EditText)findViewById(R.id.edtNome),true,18);
        cst.setFontText((EditText)findViewById(R.id.edtAddress),true,18);
        cst.setFontText((EditText)findViewById(R.id.edtEmail),true,18);
        cst.setFontText((EditText)findViewById(R.id.edtPhone),true,18);
        cst.setFontText((EditText)findViewById(R.id.edtPassword),true,18);

        cst.setFontText((EditText)findViewById(R.id.edtConfPassword),true,18);

        cst.setCustomActionBar(getSupportActionBar());

        cst.sistemaVistaRegister(this);


    }

    private void initView(){



        // Runs before the texts below are set, so customizzami's SELEZIONACITTA text is in place
        // before onResume can replace it with the chosen point.
        customizzami();
        TextView txtIntro = (TextView)findViewById(R.id.txtIntro);
        txtIntro.setText(Utility.mem().getLbl("DESCRREGISTRATI"));

        Button bttLeggiPrivacy = (Button)findViewById(R.id.bttLeggiPrivacy);
        bttLeggiPrivacy.setText(Utility.mem().getLbl("LEGGIPRIVACY"));
        bttLeggiPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The privacy URL goes to UrlExternalActivity as EXTRA_MESSAGE. The context comes
                // from Utility.mem().ma, not from this activity.
                Intent intent = new Intent(Utility.mem().ma, UrlExternalActivity.class);
                intent.putExtra(AlarmClock.EXTRA_MESSAGE, Utility.mem().urlPrivacy);
                startActivity(intent);            }
        });
        Button bttRegistrati = (Button)findViewById(R.id.bttDoRegistrati);
        bttRegistrati.setText(Utility.mem().getLbl("REGISTRATIBTT"));
        bttRegistrati.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRegistrati();
            }
        });


        ((EditText)findViewById(R.id.edtNome)).setHint(Utility.mem().getLbl("NOME"));
        ((EditText)findViewById(R.id.edtCognome)).setHint(Utility.mem().getLbl("COGNOME"));
        ((EditText)findViewById(R.id.edtEmail)).setHint(Utility.mem().getLbl("EMAIL"));
        ((EditText)findViewById(R.id.edtAddress)).setHint(Utility.mem().getLbl("ADDRESS"));
        ((EditText)findViewById(R.id.edtPhone)).setHint(Utility.mem().getLbl("PHONE"));
        ((EditText)findViewById(R.id.edtPassword)).setHint(Utility.mem().getLbl("PASSWORD"));
        ((EditText)findViewById(R.id.edtConfPassword)).setHint(Utility.mem().getLbl("CONFPASSWORD"));
        ((EditText)findViewById(R.id.edtDataNascita)).setHint(Utility.mem().getLbl("DATANASCITA"));
        ((Button)findViewById(R.id.bttExtra1)).setText(Utility.mem().getLbl("BTTEXTRA1"));
        ((Button)findViewById(R.id.bttExtra2)).setText(Utility.mem().getLbl("BTTEXTRA2"));
        ((CheckBox)findViewById(R.id.chbPrivacy)).setText(Utility.mem().getLbl("ACCETTOPRIVACY"));



        // Both extra buttons open the same ExtraActivity and differ only in the EXTRA_MESSAGE
        // string, "EXTRA1" or "EXTRA2".
        findViewById(R.id.bttExtra1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                    Intent intent = new Intent(getApplicationContext(), ExtraActivity.class);
                    intent.putExtra(AlarmClock.EXTRA_MESSAGE, "EXTRA1");
                    startActivity(intent);

            }
        });

        findViewById(R.id.bttExtra2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ExtraActivity.class);
                intent.putExtra(AlarmClock.EXTRA_MESSAGE, "EXTRA2");
                startActivity(intent);

            }
        });

        // With GEOFENCE the address cannot be typed, since the field is not focusable. It stays
        // enabled so a tap still reaches the listener that opens the address search.
        if(CityGram.getModulo("GEOFENCE")){
            EditText edtAddress = (EditText)findViewById(R.id.edtAddress);
            edtAddress.setFocusable(false);
            edtAddress.setEnabled(true);
            edtAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cambiaIndirizzo();
                }
            });
        }



    }

    private void cambiaIndirizzo(){

        // Clears the shared riavvolgi flag before the search screen opens.
        Utility.mem().riavvolgi=false;
        Intent intent = new Intent(getApplicationContext(), SearchAddressActivity.class);
        startActivity(intent);

    }




/**
 * Validates the form and then registers, either directly or after the geofence check. The button
 * is hidden and disabled first so repeated taps cannot start a second registration. Each early
 * return must show and enable it again, or the form stays without a submit button.
 */
private void doRegistrati(){

    Button bttDoRegistrati = (Button)findViewById(R.id.bttDoRegistrati);
    bttDoRegistrati.setEnabled(false);
    bttDoRegistrati.setVisibility(View.INVISIBLE);

    // Reset on each submit so a date from an earlier attempt is not sent after the field is
    // cleared.
    dataDinascita="";


    // Non-lenient parsing rejects impossible dates: "31/02/2000" and "12/13/2000" both throw and
    // reach the catch. "05/03/1990" is reformatted to "1990-03-05". An empty field skips parsing
    // and leaves "".
    SimpleDateFormat displayFormat = new SimpleDateFormat("dd/MM/yyyy");

    try{
        EditText edtDataNascita = (EditText)findViewById(R.id.edtDataNascita);
        if(!edtDataNascita.getText().toString().equals("")) {
            displayFormat.setLenient(false);
            Date dataNascita = displayFormat.parse(edtDataNascita.getText().toString());
            displayFormat = new SimpleDateFormat("yyyy-MM-dd");
            dataDinascita = displayFormat.format(dataNascita);
        }
    }catch(Exception e){
        Utility.mem().showError("ERRFIELDDATANASCITA",this);
        bttDoRegistrati.setEnabled(true);
        bttDoRegistrati.setVisibility(View.VISIBLE);
        return;
    }

    // Trimmed before the check, so a field holding only spaces counts as empty.
    if(((EditText)findViewById(R.id.edtCognome)).getText().toString().trim().equals("")){
        Utility.mem().showError("ERRFIELDVUOTI",this);
        bttDoRegistrati.setEnabled(true);
        bttDoRegistrati.setVisibility(View.VISIBLE);
        return;
    }


    if(((EditText)findViewById(R.id.edtNome)).getText().toString().trim().equals("")){
        Utility.mem().showError("ERRFIELDVUOTI",this);
        bttDoRegistrati.setEnabled(true);
        bttDoRegistrati.setVisibility(View.VISIBLE);
        return;
    }
    if(((EditText)findViewById(R.id.edtEmail)).getText().toString().trim().equals("")){
        Utility.mem().showError("ERRFIELDVUOTI",this);
        bttDoRegistrati.setEnabled(true);
        bttDoRegistrati.setVisibility(View.VISIBLE);
        return;
    }
    if(((EditText)findViewById(R.id.edtAddress)).getText().toString().trim().equals("")){
        Utility.mem().showError("ERRFIELDVUOTI",this);
        bttDoRegistrati.setEnabled(true);
        bttDoRegistrati.setVisibility(View.VISIBLE);
        return;
    }

    // A delivery point must be picked only when more than one exists and GEOFENCE is off. With a
    // single point, crtPuntoConsegna may stay null.
    if(Utility.mem().punticonsegna.size() > 1   && Utility.mem().crtPuntoConsegna==null){

        if(!CityGram.getModulo("GEOFENCE")) {
            Utility.mem().showError("ERRPUNTOCONSEGNA", this);
            bttDoRegistrati.setEnabled(true);
            bttDoRegistrati.setVisibility(View.VISIBLE);
            return;
        }
    }
    if(((EditText)findViewById(R.id.edtPhone)).getText().toString().trim().equals("")){
        Utility.mem().showError("ERRFIELDVUOTI",this);
        bttDoRegistrati.setEnabled(true);
        bttDoRegistrati.setVisibility(View.VISIBLE);
        return;
    }
    if(((EditText)findViewById(R.id.edtPassword)).getText().toString().trim().equals("")){
        Utility.mem().showError("ERRFIELDVUOTI",this);
        bttDoRegistrati.setEnabled(true);
        bttDoRegistrati.setVisibility(View.VISIBLE);
        return;
    }
    if(((EditText)findViewById(R.id.edtConfPassword)).getText().toString().trim().equals("")){
        Utility.mem().showError("ERRFIELDVUOTI",this);
        bttDoRegistrati.setEnabled(true);
        bttDoRegistrati.setVisibility(View.VISIBLE);
        return;
    }

    if(!((CheckBox)findViewById(R.id.chbPrivacy)).isChecked() ){
        Utility.mem().showError("ERRPRIVACY",this);
        bttDoRegistrati.setEnabled(true);
        bttDoRegistrati.setVisibility(View.VISIBLE);
        return;
    }


        EditText edtPwd = (EditText) findViewById(R.id.edtPassword);
        EditText edtConfPwd= (EditText) findViewById(R.id.edtConfPassword);
        EditText edtEmail= (EditText) findViewById(R.id.edtEmail);

        // Both values are trimmed, so "abc " and "abc" match. The trimmed text is also what
        // registratiFinalmente sends as the password.
        if (!edtConfPwd.getText().toString().trim().equals(edtPwd.getText().toString().trim())) {
            Utility.mem().showError("ERRPWDNONCOINCIDE", this);
            bttDoRegistrati.setEnabled(true);
            bttDoRegistrati.setVisibility(View.VISIBLE);
            return;
        }

        if (!Utility.isValidEmail(edtEmail.getText().toString().trim())) {
            Utility.mem().showError("ERRMAILNONVALIDA", this);
            bttDoRegistrati.setEnabled(true);
            bttDoRegistrati.setVisibility(View.VISIBLE);
            return;
        }

    // With GEOFENCE, registration waits for the network check. Otherwise it runs at once.
    if(CityGram.getModulo("GEOFENCE")) {
        // The zone is checked at the address that the field shows, as at checkout.
        LatLng posAddress=CityGram.getLocationFromAddress(getApplicationContext(),((EditText)findViewById(R.id.edtAddress)).getText().toString());
        // When the address cannot be turned into a position, the user is told and the button comes
        // back, with no request sent.
        if (posAddress!=null) {
            checkGeofence(posAddress);
        } else {
            Utility.showMsg(this,Utility.mem().getLbl("POSIZIONENONTROVATA"));
            ripristinaBottoneRegistrati();
        }
    } else
        registratiFinalmente();


}


    /**
     * Posts the position to the service with action checkGeofence, the location and the language
     * in the query string. A JSON array in reply decides the next step: empty means the point lies
     * outside any served zone, so the user is asked, and non-empty means the registration goes
     * ahead.
     */
    private void checkGeofence(LatLng LL){
        Utility m = Utility.mem();

        if(!m.hasConnectivity(Utility.mem().ma,true)){
            m.showMSG(m.getLbl("TITLENOCONN"),m.getLbl("DESCRNOCONN"));
        }

        // The first argument to AsyncHttpClient keeps SSL certificate checks on. Ports 80 and 443
        // are the HTTP and HTTPS ports.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        // String concatenation turns the double into decimal text, for example 45.07 becomes
        // "45.07".
        params.add("Lat", "" + LL.latitude);
        params.add("Lon", "" + LL.longitude);


        client.post(Utility.mem().urlService+"?action=checkGeofence&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {

                Log.i("GINGU","RESULT:"+res+Utility.mem().urlService);



                try {


                    // A body that is not a JSON array throws, and the catch below only logs it.
                    JSONArray list = new JSONArray(res);
                    if (list.length() == 0) {

                        vediSeVuoiComunqueRegistrarsi();
                    } else {


                        registratiFinalmente();
                    }

                    // Runs after either branch. The dialog's show() returns at once, so this runs
                    // while the dialog is still open.
                    Button bttDoRegistrati = (Button)findViewById(R.id.bttDoRegistrati);
                    bttDoRegistrati.setEnabled(true);


                } catch (Exception e) {
                    Log.i("ERRORE JsonARRAY", e.getMessage());


                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Log.i("GINGU","ERROR");
            }
        });

    }



    /**
     * Warns that the address is outside the served zone. The positive button registers anyway, and
     * the negative one restores the submit button so the user can change the address.
     */
    private void vediSeVuoiComunqueRegistrarsi(){
        Custom cst = new Custom();
        new MaterialStyledDialog.Builder(this)
                .setDescription(cst.getCustomFont(Utility.mem().getLbl("ATTENZIONEZONA"),false))
                .setTitle(cst.getCustomFont(Utility.mem().getLbl("ZONANONSERVITA"),true))
                .setStyle(Style.HEADER_WITH_ICON)
                .setIcon(R.drawable.warningb)
                .setHeaderColor(R.color.warning)
                .withDarkerOverlay(true)
                .setPositiveText(cst.getCustomFont(Utility.mem().getLbl("REGISTRATIZONA"),true))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        registratiFinalmente();
                    }
                })
                .setNegativeText(cst.getCustomFont(Utility.mem().getLbl("CHIUDI"),true))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        ripristinaBottoneRegistrati();
                    }
                })

                .show();
    }

/**
 * Shows and enables the submit button again. Used when geocoding gives no position and when the
 * zone dialog is dismissed with the negative button.
 */
public void ripristinaBottoneRegistrati(){
    Button bttDoRegistrati = (Button)findViewById(R.id.bttDoRegistrati);
    bttDoRegistrati.setEnabled(true);
    bttDoRegistrati.setVisibility(View.VISIBLE);
}

    /**
     * Builds a User from the trimmed fields, the chosen delivery point and the converted birth
     * date, then calls registrati. The password is passed as an argument and is not set on the
     * User.
     */
    private void registratiFinalmente(){
        EditText edtPwd = (EditText) findViewById(R.id.edtPassword);



        User user = new User();

        user.address = ((EditText)findViewById(R.id.edtAddress)).getText().toString().trim();
        user.cognome = ((EditText)findViewById(R.id.edtCognome)).getText().toString().trim();
        user.email = ((EditText)findViewById(R.id.edtEmail)).getText().toString().trim();
        user.nome = ((EditText)findViewById(R.id.edtNome)).getText().toString().trim();
        user.phone = ((EditText)findViewById(R.id.edtPhone)).getText().toString().trim();
        // May be null when there is a single delivery point or when GEOFENCE skipped the choice.
        user.puntoConsegna = Utility.mem().crtPuntoConsegna;


        Log.i("GINGU","DATA DI NASCITA:"+dataDinascita);
        user.datanascita = dataDinascita;

        user.registrati(edtPwd.getText().toString().trim(),this);

        // Only the enabled state is set here. Visibility is left as doRegistrati set it.
        Button bttDoRegistrati = (Button)findViewById(R.id.bttDoRegistrati);
        bttDoRegistrati.setEnabled(true);


    }






}
