/*
 * Picker for one user extra, chosen by the EXTRA_MESSAGE string. "EXTRA1" or "EXTRA2" selects the
 * title label and which shared slot, crtExtraUtente1 or crtExtraUtente2, receives the choice.
 * loadData fills the list from Custom().getDataExtra through an ExtraAdapter, and both the
 * adapter's rows and the list's item listener write the picked Extra into that slot. The confirm
 * button only closes the screen, because the choice is already saved by then. Once attached, the
 * window moves to the bottom of the screen and is recolored.
 */
package com.lanbevo.citypizza.CityPizza.Utente;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Extra;
import com.lanbevo.citypizza.CityPizza.R;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

public class ExtraActivity extends AppCompatActivity {
    private String typeCaller;
    public List<Extra> extraList = new ArrayList<Extra>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extra);

        // typeCaller must be set before loadData and initView, which call equals on it and would
        // throw if the extra is missing.
        typeCaller = getIntent().getStringExtra(AlarmClock.EXTRA_MESSAGE);
        loadData();
        initView();
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // The portrait lock is requested only below API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
    private void initView(){
        TextView txTitle = (TextView)findViewById(R.id.txtTitle);
        // Any other value leaves the title as the layout defines it.
        if (typeCaller.equals("EXTRA1"))
            txTitle.setText(Utility.mem().getLbl("BTTEXTRA1"));
        else if (typeCaller.equals("EXTRA2"))
            txTitle.setText(Utility.mem().getLbl("BTTEXTRA2"));

        Button btt = (Button)findViewById(R.id.bttCompletato);
        // onAttachedToWindow runs after onCreate, and its customizzami call replaces this label
        // with COMPLETATO.
        btt.setText(Utility.mem().getLbl("CONFERMACITTA"));
        btt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    private void loadData(){
        ListView lv= (ListView) findViewById(R.id.listFilter);
        extraList=new Custom().getDataExtra(typeCaller);
        // The adapter gets the same list instance that the click listener indexes, so list
        // positions match.
        ExtraAdapter eA=new ExtraAdapter(this,extraList,100,R.layout.extra_list_layout,typeCaller);
        lv.setAdapter(eA);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("GINGU","CLICCATOOO");
                Extra e=extraList.get(position);
                // Values other than EXTRA1 and EXTRA2 store nothing.
                if (typeCaller.equals("EXTRA1")) Utility.mem().crtExtraUtente1=e;
                else if (typeCaller.equals("EXTRA2")) Utility.mem().crtExtraUtente2=e;
            }
        });
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
    private void customizzami(){
        ((TextView) findViewById(R.id.txtTitle)).setTextColor(Color.parseColor(Utility.mem().ColorText));

        ((Button) findViewById(R.id.bttCompletato)).setTextColor(Color.parseColor(Utility.mem().ColorTextBtn));
        findViewById(R.id.bttCompletato).getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
        ((Button) findViewById(R.id.bttCompletato)).setText(Utility.mem().getLbl("COMPLETATO"));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            //modifico la posizione della finestra
            View d = this.getWindow().getDecorView();
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) d.getLayoutParams();
            // Setting BOTTOM gravity on the decor view's window layout params and calling
            // updateViewLayout moves the window to the bottom edge.
            p.gravity = Gravity.BOTTOM;
            this.getWindowManager().updateViewLayout(d, p);
            // Coloring runs inside the try, so if the layout update throws, the colors are skipped
            // too.
            customizzami();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
