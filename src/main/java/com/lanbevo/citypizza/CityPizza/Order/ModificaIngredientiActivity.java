/*
 * Shows the ingredients of the dish held in the shared pda state and lets the user confirm the
 * dish. onCreate reads the dish, fills the title and price, wires the confirm button and calls
 * loadData. loadData posts the dish code to the service. On success, fillIngredienti parses the
 * JSON array into ingredienti and binds it to the ListView through IngredientiAdapter. When the
 * window is attached, onAttachedToWindow anchors it to the bottom of the screen and applies the
 * shared colours and fonts through customizzami.
 */
package com.lanbevo.citypizza.CityPizza.Order;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Ingrediente;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.R;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;

/*
    Elenco ingredienti della pizze con popupo di personalizzazione elemento.
 */
public class ModificaIngredientiActivity extends AppCompatActivity
{
    /**
     * Dish being edited, read from Utility.mem().pda.p in onCreate; the confirm button adjusts its
     * quantita and, for openType "V", adds it to the order.
     */
    public Pietanza p;
    /**
     * Filled only by fillIngredienti, which appends. The adapter and the click listener both read
     * this list, so a row position is also an index into it.
     */
    public List<Ingrediente> ingredienti = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modifica_ingredienti);

        // The shared pda must already hold a dish here, since the title, price, button logic and
        // loadData all read p.
        p = Utility.mem().pda.p;

        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(p.value);
        TextView txtPrice = findViewById(R.id.txtPrice);
        txtPrice.setText(Utility.getPriceFormat(p.price));
        final Button b = (Button) findViewById(R.id.bttCompletato);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Raises a quantity at or below the minimum to the minimum: quantita 0 with
                // MinOrdinabile 1 becomes 1, while quantita 3 stays 3.
                if (p.quantita <= p.MinOrdinabile)
                    p.quantita = p.MinOrdinabile;

                // For openType "V" the dish is appended to the order and dismissal is signalled
                // through pda instead of finishing here; a second press adds nothing more.
                if (p.openType.equals("V"))
                {
                    if (!Utility.mem().pda.actionDismiss)
                        Utility.mem().ordine.pietanze.add(p);
                    Utility.mem().pda.actionDismiss = true;
                }
                else
                    finish();
            }
        });
        // The default label is set first, then replaced for openType "V", where pressing the
        // button adds to the order.
        b.setText(Utility.mem().getLbl("MODIFICACOMPLETATA"));
        if (p.openType.equals("V"))
            b.setText(Utility.mem().getLbl("AGGIUNGIORDINE"));
        loadData();
        // The Calligraphy interceptor makes views inflated through the wrapped context default to
        // SourceSansPro-Regular, reading per-view fonts from the fontPath attribute.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
        // Portrait is requested only below Android O; from O on, the orientation is left as
        // declared.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wrapping the base context lets ViewPump intercept inflation so the font interceptor can
        // act.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public void loadData()
    {
        // Without connectivity a message is shown, but the request is still sent; its failure
        // shows the same message.
        if (!Utility.hasConnectivity(Utility.mem().ma, true))
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));

        // Uses the standard ports 80 for HTTP and 443 for HTTPS.
        AsyncHttpClient client = new AsyncHttpClient(false,80,443);
        final RequestParams params = new RequestParams();
        // The dish code identifies the resource; the location travels in the query string rather
        // than the form body.
        params.add("IDResource", p.code);
        params.add("Type", "");
        params.add("ts", "" + new Random().nextInt(9000000));                                //Serve per evitare cache
        // The handler callbacks run on the thread that issued the request, so fillIngredienti can
        // touch views directly.
        client.post(Utility.mem().urlService + "?action=getIngredienti&IDLocation="+Utility.mem().location, params, new TextHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString)
            {
                Log.i("GINGU","RESULT:"+responseString+Utility.mem().urlService);
                fillIngredienti(responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                Log.i("GINGU","ERROR");
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"), ModificaIngredientiActivity.this);
            }
        });
    }
    private void fillIngredienti(String result)
    {
        try
        {
            // A response that is not a JSON array lands in the outer catch, which shows the
            // connection message; the list adapter is then never set.
            JSONArray array = new JSONArray(result);
            for (int i=0; i < array.length(); i++)
            {
                // The per-element try means one malformed entry is logged and skipped while the
                // remaining entries are still added.
                try
                {
                    Ingrediente ing = new Ingrediente();
                    ing.loadData(array, i);
                    ingredienti.add(ing);
                } catch (Exception e) {
                    Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());
                }
            }
            Log.i("GINUG","QUI ARRIVOOO");
            ListView lv = (ListView) findViewById(R.id.listFilter);
            // Binding happens only after parsing, so the list shows every entry that parsed.
            lv.setAdapter(new IngredientiAdapter(this, ingredienti, 100, R.layout.ingredienti_list_layout, this));
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.i("GINGU","CLICCATOOO");
                    // The item is looked up by the clicked position in ingredienti.
                    Ingrediente i = ingredienti.get(position);
           }   });
        } catch (Exception ex)
        {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"), ModificaIngredientiActivity.this);
            Log.i("ERRORE JsonARRAY", ex.getMessage());
        }
    }

    /**
     * Color.parseColor throws on a malformed colour string. Because this runs inside the try in
     * onAttachedToWindow, such an error is printed and the remaining styling steps are skipped.
     */
    private void customizzami()
    {
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setTextColor(Color.parseColor(Utility.mem().ColorText));
        Button bttCompletato = (Button) findViewById(R.id.bttCompletato);
        bttCompletato.setTextColor(Color.parseColor(Utility.mem().ColorTextBtn));
        // MULTIPLY tints the existing button background rather than replacing it.
        bttCompletato.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
        Custom c = new Custom();
        c.setFontText((TextView)findViewById(R.id.txtTitle), true, 24);
        c.setFontButton((Button)findViewById(R.id.bttCompletato), true, 22,true);
        c.setFontText((TextView)findViewById(R.id.txtPrice), false, 20);
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        try
        {
            Window window = this.getWindow();
            View v = window.getDecorView();
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            // Bottom gravity pins the window to the lower edge; updateViewLayout applies the
            // changed params to the decor view already on screen.
            lp.gravity = Gravity.BOTTOM;
            this.getWindowManager().updateViewLayout(v, lp);
            customizzami();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
