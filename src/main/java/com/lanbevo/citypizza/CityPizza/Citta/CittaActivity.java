/*
 * Fills a plain list with the names of Utility.mem().punticonsegna and, on a tap, stores the
 * matching entry as the shared current delivery point before the screen finishes.
 */
package com.lanbevo.citypizza.CityPizza.Citta;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the delivery points; a tap makes it the current one (Utility.mem().crtPuntoConsegna) and
 * closes the screen. The caller (cart or registration) reads it again in its onResume.
 */
public class CittaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_citta);
        getSupportActionBar().setTitle(Utility.mem().getLbl("SELEZIONACITTA"));

        // Names are added in the same order as punticonsegna, so a row's position is also the
        // index of its delivery point; an empty punticonsegna gives an empty list with nothing to
        // tap.
        List<String> nomi = new ArrayList<String>();
        for (int i = 0; i < Utility.mem().punticonsegna.size(); i++) {
            nomi.add(Utility.mem().punticonsegna.get(i).nome);
        }
        ListView lv = (ListView) findViewById(R.id.listCitta);
        lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, nomi));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position picks the entry straight from punticonsegna; for example,
                // tapping the third row stores punticonsegna.get(2).
                Utility.mem().crtPuntoConsegna = Utility.mem().punticonsegna.get(position);
                finish();
            }
        });
    }
}
