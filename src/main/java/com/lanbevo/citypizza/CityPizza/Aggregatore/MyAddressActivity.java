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
 * The delivery address of the marketplace build, opened with the current one under "ADDRESS": the
 * typed address is looked up with the geocoder, the address found becomes Utility.mem().myAddress
 * and its position myLocation, both are saved for the next start, and the screen closes;
 * MainActivity reloads the restaurant list in its onResume.
 */
public class MyAddressActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_address);
        getSupportActionBar().setTitle(Utility.mem().getLbl("INDIRIZZO"));

        final EditText edt = (EditText) findViewById(R.id.edtAddress);
        edt.setText(getIntent().getStringExtra("ADDRESS"));
        Button btt = (Button) findViewById(R.id.bttSalva);
        btt.setText(Utility.mem().getLbl("SALVA"));
        btt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                salva(edt.getText().toString());
            }
        });
    }

    private void salva(String testo) {
        // null: nothing found; "": the geocoder failed. Either way nothing is saved.
        String indirizzo = CityGram.searchAddress(getApplicationContext(), testo);
        if (indirizzo == null || indirizzo.equals("")) {
            Utility.showMsg(this, Utility.mem().getLbl("POSIZIONENONTROVATA"));
            return;
        }
        Utility.mem().myAddress = indirizzo;
        Utility.mem().myLocation = CityGram.getLocationFromAddress(getApplicationContext(), testo);
        Utility.mem().saveAddressUtente();
        finish();
    }
}
