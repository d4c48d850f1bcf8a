/*
 * Handles a QR-code step before the final cart screen. onCreate styles the screen once through
 * customizzami and hides the continue button. onResume runs after onCreate and on every return to
 * this screen, and it shows that button only when the shared Utility.mem() values extraData1 and
 * extraData2 are both non-empty. The scan button goes through launchActivity, which first asks for
 * the camera permission when needed and keeps the target in mClss until
 * onRequestPermissionsResult. Continuing stores the typed text in extraData3 and opens
 * LastStepCartActivity.
 */
package com.lanbevo.citypizza.CityPizza.QRCode;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanbevo.citypizza.CityPizza.Carrello.LastStepCartActivity;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.R;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class QRCodeActivity extends AppCompatActivity {

    /**
     * Holds the activity to open once the permission dialog closes. It is set only on the request
     * path of launchActivity.
     */
    private Class<?> mClss;

    /**
     * This request code is matched in onRequestPermissionsResult; results carrying any other code
     * start nothing.
     */
    private static final int ZXING_CAMERA_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_q_r_code);

        getSupportActionBar().setTitle(Utility.mem().locationName );
        
        initView();
        // Installs a process-wide ViewPump setup with Source Sans Pro as the default font.
        // attachBaseContext routes this activity's inflation through ViewPump.
        ViewPump.init(ViewPump.builder().addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/SourceSansPro-Regular.ttf").setFontAttrId(R.attr.fontPath).build())).build());
       
	}

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // finish() does not return from this method, so the rest of onResume still runs on the
        // finishing activity.
        if(Utility.mem().riavvolgi){
            finish();
        }

        Button btnVaiAvanti = (Button) findViewById(R.id.bttVaiAvantiQRCode);
        TextView txtIstruzioni = (TextView) findViewById(R.id.txtIstruzioniQrCode);
        // Both values must be non-empty. If either is empty, the instructions go back to black
        // text and the button's visibility is left as it was.
        if(!Utility.mem().extraData1.equals("") && !Utility.mem().extraData2.equals("")){
            btnVaiAvanti.setVisibility(View.VISIBLE);
            txtIstruzioni.setText(Utility.mem().getLbl("QRCODEOK"));
          txtIstruzioni.setTextColor(Color.parseColor(Utility.mem().ColorPrice));
            
        }
        else{
        	txtIstruzioni.setText(Utility.mem().getLbl("ISTRUZIONIQRCODE"));
        	txtIstruzioni.setTextColor(Color.parseColor("#000000"));
        	
        }

    }


    private void initView(){

        customizzami();

    }


    private void customizzami(){


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
        }

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utility.mem().ColorTabBar))); 

        ((TextView) findViewById(R.id.txtIstruzioniQrCode)).setText(Utility.mem().getLbl("ISTRUZIONIQRCODE"));
        Button btnRilevaQrCode = (Button) findViewById(R.id.bttRilevaQRcode);
        btnRilevaQrCode.setTextColor(Color.parseColor(Utility.mem().ColorBg));
        // MULTIPLY tints the button's existing background with ColorBgBtn instead of replacing its
        // drawable.
        btnRilevaQrCode.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
        btnRilevaQrCode.setText(Utility.mem().getLbl("RILEVAQRCODE"));
        btnRilevaQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchActivity(SimpleScannerActivity.class);
            }
        });


        Button btnVaiAvanti = (Button) findViewById(R.id.bttVaiAvantiQRCode);
        btnVaiAvanti.setTextColor(Color.parseColor(Utility.mem().ColorBg));
        btnVaiAvanti.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
        btnVaiAvanti.setText(Utility.mem().getLbl("VAIALLOSTEPFINALE"));
        btnVaiAvanti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText txtExtraData = (EditText) findViewById(R.id.edtExtraData);
                // An empty field blocks continuing unless it is INVISIBLE. A VISIBLE or GONE empty
                // field shows the error.
                if(txtExtraData.getText().toString().equals("") && txtExtraData.getVisibility()!=View.INVISIBLE ){
                    Utility.mem().showMSG("TITLEERRQRCODE","BODYERRQRCODE",QRCodeActivity.this);

                }
                else{
                    // Written to shared Utility.mem() state before the next screen starts. When
                    // the field is INVISIBLE and empty, an empty string is stored.
                    Utility.mem().extraData3 = txtExtraData.getText().toString();
                    Intent intent = new Intent(getApplicationContext(), LastStepCartActivity.class);
                    startActivity(intent);
                }


            }
        });

        // The button starts hidden, and onResume, which follows onCreate, decides whether to show
        // it.
        btnVaiAvanti.setVisibility(View.INVISIBLE);


        EditText edtExtraData =  (EditText) findViewById(R.id.edtExtraData);
        Custom cu = new Custom();
        cu.numeroQrCodeObbligatorio(edtExtraData);
        edtExtraData.setHint(Utility.mem().getLbl("INSERISCINUMOMBRELLONE"));


    }



    public void launchActivity( Class<?> clss ) {
        // With the permission already granted, the target opens at once; otherwise the request
        // result decides.
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED ) {
            mClss = clss;
            ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.CAMERA }, ZXING_CAMERA_PERMISSION );
        } else {
            Intent intent = new Intent( this, clss );
            startActivity( intent );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once the camera is allowed, the screen that asked for it opens.
        if (requestCode == ZXING_CAMERA_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(this, mClss));
        }
    }

    }
