/*
 * Screen where the user enters invoice details, prefilled from the "UserLogged" preferences. On
 * confirm, the company name and VAT number are required. Valid input is written back to the same
 * preferences and sets the shared Utility.mem().richiediFattura flag to "1". The decline button
 * resets that flag to "0". Both paths close the activity, so callers learn the outcome by reading
 * richiediFattura afterwards rather than through an activity result.
 */
package com.lanbevo.citypizza.CityPizza.Fattura;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.R;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class FatturaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fattura);
        // getSupportActionBar() is used without a null check here and in customizzami, so the
        // activity theme must provide an action bar.
        getSupportActionBar().setTitle(Utility.mem().getLbl("DATIFATTURAZIONE"));
        // Installs the global ViewPump font interceptor; attachBaseContext wraps the context with
        // ViewPumpContextWrapper so inflated views pick up the Calligraphy default font.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // Runs after setContentView, because every step in initView looks up views by id in the
        // inflated layout.
        initView();
    }
    /**
     * Sets localized hints, with a trailing "*" on the two mandatory fields, wires both buttons,
     * applies colours and then fills the fields with any saved values.
     */
    private void initView(){
        ((TextView) findViewById(R.id.txtIntro)).setText(Utility.mem().getLbl("RICHIEDIFATTURADESCR"));
        ((EditText) findViewById(R.id.edtRagioneSociale)).setHint(Utility.mem().getLbl("RAGIONESOCIALE")+"*");
        ((EditText) findViewById(R.id.edtIndirizzoFattura)).setHint(Utility.mem().getLbl("INDIRIZZO"));
        ((EditText) findViewById(R.id.edtPartitaIva)).setHint(Utility.mem().getLbl("PARTITAIVA")+"*");
        ((EditText) findViewById(R.id.edtCodUnivoco)).setHint(Utility.mem().getLbl("CODICEUNIVOCO"));
        ((EditText) findViewById(R.id.edtCodFisc)).setHint(Utility.mem().getLbl("CODICEFISCALE"));
        ((EditText) findViewById(R.id.edtPec)).setHint(Utility.mem().getLbl("PEC"));

        findViewById(R.id.bttConfermaFattura).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndGoFattura();
            }
        });
        // Declining only clears the request flag; saved billing data in preferences is kept for
        // next time.
        findViewById(R.id.bttNonVoglioFattura).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.mem().richiediFattura = "0";
                finish();
            }
        });

        customizzami(); //personalizza i colori


        // Runs last so the saved values replace the empty fields after hints and colours are set.
        loadData();
    }
    /**
     * Each missing key falls back to "", so a first visit shows empty fields with their hints.
     */
    private void loadData(){
        SharedPreferences sharedPref =  Utility.mem().ma.getSharedPreferences("UserLogged",Context.MODE_PRIVATE);
        String ragioneSociale = sharedPref.getString("ragioneSociale","");
        String indirizzoFattura = sharedPref.getString("indirizzoFattura","");
        String partitaIva = sharedPref.getString("piva","");
        String codUnivoco = sharedPref.getString("coduni","");
        String codFisc = sharedPref.getString("codfisc","");
        String pec = sharedPref.getString("pec","");
        ((EditText) findViewById(R.id.edtRagioneSociale)).setText(ragioneSociale);
        ((EditText) findViewById(R.id.edtIndirizzoFattura)).setText(indirizzoFattura);
        ((EditText) findViewById(R.id.edtPartitaIva)).setText(partitaIva);
        ((EditText) findViewById(R.id.edtCodUnivoco)).setText(codUnivoco);
        ((EditText) findViewById(R.id.edtCodFisc)).setText(codFisc);
        ((EditText) findViewById(R.id.edtPec)).setText(pec);

    }
    /**
     * Values are trimmed before checking, so a field holding only spaces counts as empty and is
     * saved without its surrounding blanks.
     */
    private void checkAndGoFattura(){
        String ragioneSociale = ((EditText) findViewById(R.id.edtRagioneSociale)).getText().toString().trim();
        String indirizzoFattura = ((EditText) findViewById(R.id.edtIndirizzoFattura)).getText().toString().trim();
        String partitaIva = ((EditText) findViewById(R.id.edtPartitaIva)).getText().toString().trim();
        String codUnivoco = ((EditText) findViewById(R.id.edtCodUnivoco)).getText().toString().trim();
        String codFisc = ((EditText) findViewById(R.id.edtCodFisc)).getText().toString().trim();
        String pec = ((EditText) findViewById(R.id.edtPec)).getText().toString().trim();

        // Only ragioneSociale and partitaIva are mandatory; for example, a filled company name
        // with an empty VAT number shows the error and keeps the screen open with nothing saved.
        if(ragioneSociale.equals("") || partitaIva.equals("")){
            Utility.mem().showError("ERRFIELDVUOTIFATTURA",FatturaActivity.this); //empty fields
        }else{
            Utility.mem().richiediFattura = "1";
            SharedPreferences sharedPref = Utility.mem().ma.getSharedPreferences("UserLogged",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("ragioneSociale",ragioneSociale);
            editor.putString("indirizzoFattura",indirizzoFattura);
            editor.putString("piva",partitaIva);
            editor.putString("coduni",codUnivoco);
            editor.putString("codfisc",codFisc);
            editor.putString("pec",pec);
            // commit writes synchronously, so the data is on disk before finish returns control to
            // the previous screen.
            editor.commit();
            finish();
        }

    }

    /**
     * Colour strings from Utility.mem() go through Color.parseColor, which throws
     * IllegalArgumentException on a malformed value and would abort setup.
     */
    private void customizzami(){
        // setStatusBarColor exists only from API 21 (Lollipop), so older devices keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utility.mem().ColorTabBar)));
        ((Button) findViewById(R.id.bttConfermaFattura)).setTextColor(Color.parseColor(Utility.mem().ColorBg));
        // MULTIPLY tints the existing button background with the configured colour instead of
        // replacing the drawable.
        findViewById(R.id.bttConfermaFattura).getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
        ((Button) findViewById(R.id.bttConfermaFattura)).setText(Utility.mem().getLbl("CONFERMADATIFATTURA"));
        ((Button) findViewById(R.id.bttNonVoglioFattura)).setTextColor(Color.parseColor("#111111"));
        findViewById(R.id.bttNonVoglioFattura).getBackground().setColorFilter(Color.parseColor("#eeeeee"), PorterDuff.Mode.MULTIPLY);
        ((Button) findViewById(R.id.bttNonVoglioFattura)).setText(Utility.mem().getLbl("NONVOGLIOFATTURA"));
        // The decline button is shown only when an invoice was already requested; INVISIBLE keeps
        // its layout space so the other views do not shift.
        if(Utility.mem().richiediFattura.equals("1")){
            findViewById(R.id.bttNonVoglioFattura).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.bttNonVoglioFattura).setVisibility(View.INVISIBLE);
        }
        Custom c = new Custom();
        c.setCustomActionBar(getSupportActionBar());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
