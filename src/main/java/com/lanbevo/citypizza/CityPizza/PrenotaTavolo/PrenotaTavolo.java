/*
 * Builds a table-booking form styled with the location's colours and fonts, checks the typed date
 * and time, and posts the booking to the service. onCreate sets the layout and title, installs the
 * Calligraphy font interceptor and calls customizzami, which fills the hints and labels and wires
 * the button to doPrenota. doPrenota validates the input locally, sends the form with the user's
 * token and reads the reply. On status OK a confirmation dialog closes the screen; otherwise the
 * server's message is shown. Colours, labels and the logged user all come from the shared
 * Utility.mem() state.
 */
package com.lanbevo.citypizza.CityPizza.PrenotaTavolo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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
import com.lanbevo.citypizza.CityPizza.Core.User;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.R;

import cz.msebera.android.httpclient.Header;
import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Books a table at the current location: date and time, people and a note go to newPrenotazione.
 * The bookings are then listed, and can be cancelled, in the orders tab.
 */
public class PrenotaTavolo extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prenota_tavolo);
        getSupportActionBar().setTitle(Utility.mem().getLbl("PRENOTATAVOLO"));
        // Replaces the process-wide ViewPump configuration with a Calligraphy interceptor whose
        // default font is SourceSansPro-Regular; it affects views inflated through contexts
        // wrapped as in attachBaseContext.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        customizzami();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate; wrapping the base context lets ViewPump intercept this activity's
        // view inflation.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void customizzami() {
        // setStatusBarColor exists only from API 21, and it takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Color.parseColor accepts strings such as "#RRGGBB" and throws
            // IllegalArgumentException on anything else, which would stop onCreate.
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utility.mem().ColorTabBar)));
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        // The header shows two lines: the location name, then its address.
        txtTitle.setText(Utility.mem().locationName + "\n" + Utility.mem().locationAddress);
        ((EditText) findViewById(R.id.edtDataOra)).setHint(Utility.mem().getLbl("Data e ora (gg/mm/aaaa hh:mm)"));
        ((EditText) findViewById(R.id.edtNumPersone)).setHint(Utility.mem().getLbl("Persone"));
        ((EditText) findViewById(R.id.edtNote)).setHint(Utility.mem().getLbl("NOTE"));
        Button bttPrenota = (Button) findViewById(R.id.bttPrenota);
        bttPrenota.setText(Utility.mem().getLbl("PRENOTATAVOLO"));
        bttPrenota.setTextColor(Color.parseColor(Utility.mem().ColorTextBtn));
        // MULTIPLY tints the button's existing background with ColorBgBtn, so the drawable keeps
        // its shape.
        bttPrenota.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
        bttPrenota.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPrenota();
            }
        });

        Custom custom = new Custom();
        custom.setCustomActionBar(getSupportActionBar());
        custom.setFontText(txtTitle, true, 22);
        custom.setFontButton(bttPrenota, true, 24, true);
    }

    private void doPrenota() {
        final String dataOra = ((EditText) findViewById(R.id.edtDataOra)).getText().toString().trim();
        // Non-lenient, as for the birth date: 31/02 or 25:00 are refused rather than rolled over.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        format.setLenient(false);
        try {
            // The parse only checks the text: the string is sent exactly as typed. Text that does
            // not fit the pattern, such as "domani", throws, and the method returns before any
            // request is made.
            format.parse(dataOra);
        } catch (Exception e) {
            Utility.mem().showError("Data e ora non valide", this);
            return;
        }
        // The connectivity check only shows a notice and does not return, so the post is still
        // attempted and, without a network, ends in onFailure.
        if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        // Without a logged user the token is empty and the server answers with its message.
        User u = Utility.mem().getUserLogged(this);
        // false keeps the library's default scheme setup; 80 and 443 are the HTTP and HTTPS ports.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.add("token", u == null ? "" : u.token);
        params.add("DataOra", dataOra);
        // People and note are sent as trimmed raw text; an empty field is sent as an empty value.
        params.add("NumPersone", ((EditText) findViewById(R.id.edtNumPersone)).getText().toString().trim());
        params.add("Note", ((EditText) findViewById(R.id.edtNote)).getText().toString().trim());
        // Location and language travel in the query string, while the form fields go in the POST
        // body.
        client.post(Utility.mem().urlService + "?action=newPrenotazione&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                Log.i("GINGU", "RESULT:" + res + Utility.mem().urlService);
                try {
                    // The reply is expected to be a JSON array whose first object holds "status"
                    // and, on failure, "message"; malformed JSON is caught below and only logged.
                    JSONObject obj = new JSONArray(res).getJSONObject(0);
                    if (obj.getString("status").equals("OK")) {
                        Custom cu = new Custom();
                        // The dialog cannot be cancelled, so only its OK button closes it, and
                        // that button also finishes the activity.
                        new MaterialStyledDialog.Builder(PrenotaTavolo.this)
                                .setTitle(cu.getCustomFont(Utility.mem().getLbl("FATTO"), true))
                                .setDescription(cu.getCustomFont(Utility.mem().getLbl("Prenotazione confermata") + ": " + dataOra, false))
                                .setStyle(Style.HEADER_WITH_ICON)
                                .setCancelable(false)
                                .setIcon(R.drawable.done)
                                .setHeaderColorInt(Color.parseColor(Utility.mem().ColorBgBtn))
                                .withDarkerOverlay(true)
                                .setPositiveText(cu.getCustomFont(Utility.mem().getLbl("OK"), true))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        finish();
                                    }
                                })
                                .show();
                    } else {
                        // If "message" is missing, getString throws and the catch below only logs
                        // it, so nothing is shown.
                        Utility.mem().showError(obj.getString("message"), PrenotaTavolo.this);
                    }
                } catch (Exception e) {
                    Log.i("ERRORE JsonARRAY", e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // A network or HTTP failure is only logged; the form stays open with its input, so
                // the user can press the button again.
                Log.i("GINGU", "ERROR");
            }
        });
    }
}
