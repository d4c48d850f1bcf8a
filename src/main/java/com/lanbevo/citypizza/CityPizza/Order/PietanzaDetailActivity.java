package com.lanbevo.citypizza.CityPizza.Order;

import android.content.Intent;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.R;
import com.squareup.picasso.Picasso;

/**
 * Detail of a dish opened from the menu or the search: quantity from MinOrdinabile to MaxOrdinabile
 * in steps of UnitMisStep, the ingredients screen, the total price and the add to the order.
 * ModificaIngredientiActivity edits p through Utility.mem().pda and sets actionDismiss when it has
 * added the dish itself (openType "V"), so this screen closes on its next resume.
 */
public class PietanzaDetailActivity extends AppCompatActivity {

    public Pietanza p;
    public boolean actionDismiss = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pietanza_detail);
        getSupportActionBar().hide();
        Utility.mem().pda = this;
        p = (Pietanza) getIntent().getSerializableExtra(AlarmClock.EXTRA_MESSAGE);
        p.quantita = p.MinOrdinabile;

        Custom custom = new Custom();
        if (custom.isDetailFullscreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        ImageView imgCover = findViewById(R.id.imgCoverSez);
        if (!p.img.equals("")) {
            Picasso.get().load(p.img.contains("http") ? p.img : Utility.mem().baseURLimage + p.img).into(imgCover);
        }
        custom.customCoverDetail(imgCover);
        ((TextView) findViewById(R.id.txtTitle)).setText(p.value);
        ((TextView) findViewById(R.id.txtDescr)).setText((p.subtitle + "\n" + p.summary).trim());

        findViewById(R.id.bttMeno).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambiaQuantita(-p.UnitMisStep);
            }
        });
        findViewById(R.id.bttPiu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambiaQuantita(p.UnitMisStep);
            }
        });
        TextView bttModifica = findViewById(R.id.bttModifica);
        bttModifica.setText(Utility.mem().getLbl("Modifica ingredienti"));
        bttModifica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ModificaIngredientiActivity.class));
            }
        });
        TextView bttCompletato = findViewById(R.id.bttCompletato);
        bttCompletato.setText(Utility.mem().getLbl("AGGIUNGIORDINE"));
        bttCompletato.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A dish that asks for a number of variations (NumVarObbligo) is not added before
                // they are chosen.
                if (p.variazioni.size() < p.NumVarObbligatorie) {
                    Utility.showMsg(PietanzaDetailActivity.this, Utility.mem().getLbl("Scegli almeno [NUM] ingredienti").replace("[NUM]", "" + p.NumVarObbligatorie));
                    return;
                }
                Utility.mem().ordine.pietanze.add(p);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (actionDismiss) {
            finish();
        }
        mostraQuantita();
    }

    private void cambiaQuantita(int step) {
        if (p.quantita + step >= p.MinOrdinabile && p.quantita + step <= p.MaxOrdinabile) {
            p.quantita += step;
        }
        mostraQuantita();
    }

    // The price follows the quantity and the variations chosen in the ingredients screen.
    private void mostraQuantita() {
        ((TextView) findViewById(R.id.txtQuantita)).setText(p.UnitMisQta.equals("N") ? "" + p.quantita : p.quantita + " " + p.UnitMisQta);
        ((TextView) findViewById(R.id.txtPrice)).setText(Utility.getPriceFormat(p.getTotalPrice()));
    }
}
