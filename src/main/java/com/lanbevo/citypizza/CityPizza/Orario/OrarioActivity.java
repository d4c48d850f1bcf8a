/*
 * OrarioActivity fetches Orario entries from the service and lets the user pick one before
 * closing. onCreate calls loadData, which posts the order type with location and language to the
 * getAllTempiConsegna action. On success, fillOrari parses the JSON array into orari, sets up the
 * GridView and attaches OrariAdapter, which records a tap in Utility.mem().ordine.orario. The
 * confirm button only finishes the activity, so the result is whatever the adapter stored.
 * onAttachedToWindow moves the window to the bottom of the screen and applies colors and fonts.
 */
package com.lanbevo.citypizza.CityPizza.Orario;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Orario;
import com.lanbevo.citypizza.CityPizza.R;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class OrarioActivity extends AppCompatActivity {

    /**
     * Filled by fillOrari and shared by reference with OrariAdapter; each successful response
     * appends to it.
     */
    public List<Orario> orari = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orario);

        // The request is asynchronous, so initView runs before any data arrives and the grid is
        // filled later from the callback.
        loadData();
        initView();

        // Installs a Calligraphy interceptor with a default font; attachBaseContext wraps the
        // context so inflation passes through ViewPump.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());



        // Orientation is locked to portrait only below API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    private void initView(){
        TextView txtTitle=findViewById(R.id.txtTitle);

        txtTitle.setText(Utility.mem().getLbl("TEMPODICONSEGNA"));
        // Closing is enough, because the adapter already stored the choice when a row was tapped.
        Button btnCompleta=findViewById(R.id.bttCompletato);

        btnCompleta.setText(Utility.mem().getLbl("CONFERMAORARIO"));
        btnCompleta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void loadData(){
        // Without connectivity, a message is shown but the request still runs and then reaches
        // onFailure.
        if(!Utility.hasConnectivity(Utility.mem().ma, true)){
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }

        // Uses ports 80 and 443 for HTTP and HTTPS.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        // The order type goes in the POST body, while location and language go in the query
        // string.
        params.add("TipoConsegna",Utility.mem().currentOrderType);
        // The timeout is 150000 ms, i.e. 150 seconds.
        client.setTimeout(150000);

        client.post(Utility.mem().urlService + "?action=getAllTempiConsegna&IDLocation=" + Utility.mem().location+"&IDLang="+Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                Log.i("GINGU", "RESULT:" + s+Utility.mem().urlService);
                // The callback runs on the thread that created the handler, here the UI thread, so
                // fillOrari can touch views.
                fillOrari(s);

            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                // The list stays empty and the user is told of the connection.
                Log.i("GINGU", "ERROR");
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"), OrarioActivity.this);
            }
        });


    }

    private void fillOrari(String sResult){
        try {
            // The whole response must be a JSON array; otherwise the outer catch logs the error
            // and no adapter or empty view is set.
            JSONArray myArray = new JSONArray(sResult);

            for (int z = 0; z < myArray.length(); z++) {
                // A per-element try skips a bad element and keeps the rest.
                try{
                    Orario orario = new Orario();
                    orario.loadData(myArray,z);
                    orari.add(orario);

                } catch (Exception e) {
                    Log.i("CITYPIZZA","Error parse data"+e.getMessage()+"  "+e.getStackTrace());
                }
            }
            Log.i("GINUG","QUI ARRIVOOO");
            GridView gv=findViewById(R.id.listFilter);
            // With the GRIGLIAORARI module on, the grid uses 2 columns and a column width of the
            // display width minus 80 px, e.g. 1000 for a 1080 px display.
            if(CityGram.getModulo("GRIGLIAORARI")) {
                Display display = Utility.mem().ma.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                gv.setNumColumns(2);
                gv.setColumnWidth(size.x-80);


            }

            // The empty view shows EMPTYORARI whenever the adapter has no items.
            final TextView emptyView = (TextView)findViewById(android.R.id.empty);
            emptyView.setText(Utility.mem().getLbl("EMPTYORARI"));
            gv.setEmptyView(emptyView);

            // With no entries there is nothing to confirm, so the button is hidden.
            if(orari.size()==0){
                findViewById(R.id.bttCompletato).setVisibility(View.INVISIBLE);
            }else{
                findViewById(R.id.bttCompletato).setVisibility(View.VISIBLE);
            }
            // 100 is passed as the adapter's wCol.
            gv.setAdapter(new OrariAdapter(OrarioActivity.this, orari, 100,R.layout.orari_list_layout));

            // This listener only logs; selection is handled by the click listener on each row's
            // text view inside OrariAdapter.
            gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.i("GINGU","CLICCATOOO");

                }
            });



        } catch (Exception e) {
            Log.i("ERRORE JsonARRAY", e.getMessage());

        }
    }

    // METODOPER CUSTOMIZZARE
    private void customizzami(){


        // Called from onAttachedToWindow once the views exist; an unparsable color string throws
        // and is caught there.
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setTextColor(Color.parseColor(Utility.mem().ColorText));


        Button btnCompleta= (Button) findViewById(R.id.bttCompletato);
        btnCompleta.setTextColor(Color.parseColor(Utility.mem().ColorTextBtn));
        // MULTIPLY tints the button's existing background instead of replacing it.
        btnCompleta.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);

        Custom custom= new Custom();
        custom.setFontText(txtTitle,true,24);

        custom.setFontButton(btnCompleta,true,22,true);

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            Window window = getWindow();
            View v = window.getDecorView();
            // Setting gravity to BOTTOM and updating the decor view's layout moves the window to
            // the bottom of the screen.
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams)v.getLayoutParams();
            lp.gravity = Gravity.BOTTOM;
            getWindowManager().updateViewLayout(v, lp);

            // Inside the same try, an exception from the window step also skips customizzami, and
            // either failure is only printed.
            customizzami();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
