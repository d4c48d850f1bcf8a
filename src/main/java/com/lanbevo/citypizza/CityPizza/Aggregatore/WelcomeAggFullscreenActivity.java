package com.lanbevo.citypizza.CityPizza.Aggregatore;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.R;

/**
 * Shown full screen by MainActivity at the first start of the marketplace build, while no delivery
 * address is saved: its button leads to MyAddressActivity, which saves one.
 */
public class WelcomeAggFullscreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_agg_fullscreen);
        getSupportActionBar().hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ((TextView) findViewById(R.id.txtTitle)).setText(Utility.mem().locationName);
        Button btt = (Button) findViewById(R.id.bttIndirizzo);
        btt.setText(Utility.mem().getLbl("INDIRIZZO"));
        btt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), MyAddressActivity.class));
                finish();
            }
        });
    }
}
