/*
 * Shows the friends the current user has invited and lets them send a new invite. onCreate sets
 * the layout, starts fetching invited friends, then styles the screen. The fetch posts the user
 * token with action getAllAmiciInvitati, and the success callback parses the JSON array into
 * amiciList and binds it to the ListView through InvitaAmicoAdapter. The invite button opens a
 * name-and-phone dialog; confirmed input is posted with action invitaUnAmico, and a successful
 * reply calls loadData again so the list shows the new entry. Labels, colours, service URL,
 * location, language and token all come from the shared Utility.mem() state.
 */
package com.lanbevo.citypizza.CityPizza.Utente;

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
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Amico;
import com.lanbevo.citypizza.CityPizza.R;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class InvitaAmicoActivity extends AppCompatActivity {

    /**
     * Filled only by fillAmici and handed by reference to each new InvitaAmicoAdapter, so the
     * adapter reads this same list.
     */
    public List<Amico> amiciList = new ArrayList<Amico>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadData only queues an asynchronous request; its reply is handled later in a callback,
        // after the layout views exist for fillAmici to find.
        setContentView(R.layout.activity_invita_amico);loadData();

        getSupportActionBar().setTitle(Utility.mem().getLbl("AMICIINVITATI"));

        // Configures the global ViewPump with a Calligraphy interceptor, so text views inflated
        // through the wrapped context get the default font unless their fontPath attribute names
        // another.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        initView();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The ViewPump interceptor only acts on views inflated through this wrapped context.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private void loadData() {

        // When offline no request is sent and the list keeps whatever it showed before.
        if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
            return;
        }
        // Uses ports 80 and 443 for plain and secure connections.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        RequestParams params = new RequestParams();
        // The token travels in the POST body, while action, location and language go in the query
        // string.
        params.add("token", Utility.mem().u.token);

        client.post(Utility.mem().urlService + "?action=getAllAmiciInvitati&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                Log.i("GINGU", "RESULT:" + response + Utility.mem().urlService);
                // Clearing first makes a reload show only the server's current list instead of
                // appending to the old rows.
                amiciList.clear();
                fillAmici(response);


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {

                Log.i("GINGU", "ERROR");
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"), InvitaAmicoActivity.this);

            }

        });
    }

    /**
     * Parses the reply as a JSON array and lets Amico.loadData read element i from it; an element
     * that throws is logged and skipped, so a 3-element array whose second element fails gives 2
     * rows. If the reply is not a JSON array, the outer catch logs it and no adapter is set.
     */
    private void fillAmici(String response) {

        try {
            JSONArray requestArray = new JSONArray(response);
            for (int i = 0; i < requestArray.length(); i++) {
                try {
                    Amico amico = new Amico();
                    amico.loadData(requestArray, i);
                    amiciList.add(amico);
                } catch (Exception ex) {
                    Log.i("CITYPIZZA", "Error parse data" + ex.getMessage() + "  " + ex.getStackTrace());
                }
            }
            Log.i("GINUG", "QUI ARRIVOOO");
            final ListView listView = (ListView) findViewById(R.id.listFilter);
            TextView emptyView = (TextView) findViewById(R.id.empty);
            emptyView.setText(Utility.mem().getLbl("EMPTYINVITI"));
            // With zero rows the list shows this text view with the EMPTYINVITI label instead.
            listView.setEmptyView(emptyView);
            // A new adapter is created on every load, including the reload after an invite.
            InvitaAmicoAdapter adapter = new InvitaAmicoAdapter(this, amiciList, 100, R.layout.amici_list_layout, "");
            listView.setAdapter(adapter);
            // Tapping a row only writes a log line.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.i("GINGU", "CLICCATOOO");
                }
            });

        } catch (Exception ex) {

            Log.i("ERRORE JsonARRAY", ex.getMessage() + " STO QUI");

        }

    }

    private void initView() {

        customizzami();
    }

    private void customizzami() {
        // setStatusBarColor exists only from API 21, and the flag is needed for the window to draw
        // the status bar colour at all.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
        }
        // Each colour string goes through Color.parseColor, which throws IllegalArgumentException
        // if the stored value is not a valid colour.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utility.mem().ColorTabBar)));
        ((Button)findViewById(R.id.bttNuovoInvito)).setText(Utility.mem().getLbl("INVIANUOVOINVITO"));
        ((Button)findViewById(R.id.bttNuovoInvito)).setTextColor(Color.parseColor(Utility.mem().ColorTextBtn));
        // MULTIPLY tints the button's existing background drawable instead of replacing it, so its
        // shape and states stay.
        findViewById(R.id.bttNuovoInvito).getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
        ((TextView)findViewById(R.id.txtTitle)).setText(Utility.mem().getLbl("INTROAMICIINVITATI"));
        findViewById(R.id.bttNuovoInvito).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogNuovoInvito();
            }
        });

        Custom custom = new Custom();
        custom.setCustomActionBar(getSupportActionBar());
        custom.setFontText(((TextView)findViewById(R.id.txtTitle)),false,20);
    }

    /**
     * The fields are built in code and declared final so the positive-button callback can read
     * them after the user types.
     */
    private void showDialogNuovoInvito() {

        Custom custom = new Custom();
        LinearLayout ll = new LinearLayout(InvitaAmicoActivity.this);
        ll.setOrientation(LinearLayout.VERTICAL);
        final EditText edtAmico = new EditText(this);
        edtAmico.setHint(Utility.mem().getLbl("NOMEAMICO")+"...");
        ll.addView(edtAmico);
        final EditText edtPhone= new EditText(this);
        edtPhone.setHint(Utility.mem().getLbl("PHONE")+"...");
        ll.addView(edtPhone);

        int colore = Color.parseColor(Utility.mem().ColorBgBtn);
        new MaterialStyledDialog.Builder(this)
                .setTitle(custom.getCustomFont(Utility.mem().getLbl("NUOVOINVITOTITLE"),true))
                .setDescription(custom.getCustomFont(Utility.mem().getLbl("NUOVOINVITOBODY"),false))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderColorInt(colore)
                .setCustomView(ll, 20, 10, 20, 10)
                .setPositiveText(custom.getCustomFont(Utility.mem().getLbl("ENTRA"), true))
                .setNegativeText(custom.getCustomFont(Utility.mem().getLbl("ANNULLA"), true))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        // Trimming makes input made only of spaces count as empty.
                        String strNome = edtAmico.getText().toString().trim();
                        String strTel = edtPhone.getText().toString().trim();
                        if(strNome.equals("") || strTel.equals("")) {
                            // reopen the dialog until both fields are filled in
                            showDialogNuovoInvito();
                        }else{
                            // Both fields are non-empty here, so the invite request is sent.
                            registraNuovoAmico(strNome,strTel);
                        }
                    }
                }).show();
    }

    /**
     * Uses the same connectivity check as loadData and sends the name and phone alongside the
     * token.
     */
    private void registraNuovoAmico(String strNome, String strTel) {

        if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        RequestParams params = new RequestParams();
        params.add("token", Utility.mem().u.token);
        params.add("nome", strNome);
        params.add("tel", strTel);

        client.post(Utility.mem().urlService + "?action=invitaUnAmico&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                Log.i("GINGU", "RESULT:" + response + Utility.mem().urlService);
                // Reloading clears and refills amiciList and binds a fresh adapter, so the new
                // invite appears in the list.
                loadData();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {

                Log.i("GINGU", "ERROR");
                // Any HTTP failure shows the same no-connection message as the offline case.
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"), InvitaAmicoActivity.this);

            }

        });


    }

}
