package com.lanbevo.citypizza.CityPizza.Aggregatore;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.R;

/**
 * Looks up the typed address with the geocoder: the address found becomes Utility.mem().myAddress
 * and its position myLocation, and the screen closes; the caller reads them in its onResume.
 */
public class SearchAddressActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_address);
        getSupportActionBar().setTitle(Utility.mem().getLbl("INDIRIZZO"));

        final EditText edt = (EditText) findViewById(R.id.edtAddress);
        edt.setText(Utility.mem().myAddress);
        Button btt = (Button) findViewById(R.id.bttCerca);
        btt.setText(Utility.mem().getLbl("CERCA"));
        btt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cerca(edt.getText().toString());
            }
        });
    }

    private void cerca(String testo) {
        // null: nothing found; "": the geocoder failed. Either way the address is not taken.
        String indirizzo = CityGram.searchAddress(getApplicationContext(), testo);
        if (indirizzo == null || indirizzo.equals("")) {
            Utility.showMsg(this, Utility.mem().getLbl("POSIZIONENONTROVATA"));
            return;
        }
        Utility.mem().myAddress = indirizzo;
        Utility.mem().myLocation = CityGram.getLocationFromAddress(getApplicationContext(), indirizzo);
        finish();
    }
}
