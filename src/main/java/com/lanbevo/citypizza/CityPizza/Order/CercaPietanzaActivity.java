/*
 * Runs the menu search screen: it sends the query field's text to the service, parses the JSON
 * array reply into Pietanza objects and shows them in a list, with a cart summary bar over the
 * current order. onCreate builds the layout, then initView starts the first request, styles the
 * views and fills the cart bar. Replies arrive in fillPietanze, which rebuilds the pietanze list
 * and hands it to riempiLista. The adapter is built once from that list and reused afterwards.
 * onResume redraws the list and cart bar after the user returns from the cart or a product screen.
 */
package com.lanbevo.citypizza.CityPizza.Order;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Carrello.CartActivity;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.R;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CercaPietanzaActivity extends AppCompatActivity {



    /**
     * Results of the latest reply. fillPietanze rebuilds it, the adapter is built from it, and the
     * row click handler reads it by position.
     */
    public List<Pietanza> pietanze = new ArrayList<Pietanza>();

    /**
     * Stays null until the first reply parses. riempiLista creates it once and re-attaches the
     * same adapter after that.
     */
    private PietanzeListAdapter tlaPiet;

    /**
     * Index of the last row opened in the detail screen. riempiLista scrolls back to it, so
     * returning from a detail keeps the user near that row.
     */
    int lastPositionScroll =0;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cerca_pietanza);

        getSupportActionBar().hide();


        // ViewPump is set up globally each time this screen is created. Views inflated by
        // setContentView above get the set-up made by an earlier screen, through the context
        // wrapped in attachBaseContext.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());


        // At this point the search field is still empty, so the first request sends an empty
        // searchQuery.
        this.initView();

    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept inflation, so the Calligraphy font
        // set-up applies to this screen's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    /**
     * Sends the first request before any styling. The request is asynchronous, so the views are
     * styled and the cart bar filled before the reply comes back. Color.parseColor expects strings
     * such as #RRGGBB, and a colour setting it can't parse throws here and stops the screen from
     * being built.
     */
    private void initView(){
        this.loadData();
        this.customizzami();

        final View liCart = this.findViewById(R.id.viewCart);

        liCart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CartActivity.class);
                startActivity(intent);

            }
        });
        // MULTIPLY tints the bar's existing background drawable with the cart colour and keeps its
        // shape.
        liCart.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorCart), PorterDuff.Mode.MULTIPLY);


        findViewById(R.id.txtQuantCart).getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorCart), PorterDuff.Mode.MULTIPLY);
        ((TextView) findViewById(R.id.txtQuantCart)).setTextColor(Color.parseColor(Utility.mem().ColorTxtCart));
        ((TextView) findViewById(R.id.txtPrice)).setTextColor(Color.parseColor(Utility.mem().ColorTxtCart));


        Button bttSearch = (Button)this.findViewById(R.id.bttSearch);

        bttSearch.setText(Utility.mem().getLbl("CERCA"));

        bttSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Each tap sends a new request. A reply always clears and refills the list, so
                // when several requests overlap, the one that answers last decides what is shown.
                loadData();

            }
        });

        costruisciCart();


        EditText edtSearch = (EditText)this.findViewById(R.id.edtSearch);
        edtSearch.setHint(Utility.mem().getLbl("CERCANELMENU")+"...");


        edtSearch.requestFocus();

    }


    /**
     * Shows the cart bar only when an order exists and has at least one line. For example, an
     * order with two pizzas shows its quantity count and the price from calcolaPrice(true,false),
     * formatted by Utility.getPriceFormat.
     */
    private void costruisciCart(){
        View   liCart = this.findViewById(R.id.viewCart);
        TextView txtQuantCart = (TextView)this.findViewById(R.id.txtQuantCart);
        TextView txtVediCarrello = (TextView)this.findViewById(R.id.txtVediCarrello);
        TextView txtPrice = (TextView)findViewById(R.id.txtPrice);

        // INVISIBLE hides the four views but keeps their space in the layout, so the list does not
        // move when the cart fills.
        if (Utility.mem().ordine == null || Utility.mem().ordine.pietanze.size() == 0){


            liCart.setVisibility(View.INVISIBLE);
            txtQuantCart.setVisibility(View.INVISIBLE);
            txtVediCarrello.setVisibility(View.INVISIBLE);
            txtPrice.setVisibility(View.INVISIBLE);
        }else {
            liCart.setVisibility(View.VISIBLE);
            txtQuantCart.setVisibility(View.VISIBLE);
            txtVediCarrello.setVisibility(View.VISIBLE);
            txtPrice.setVisibility(View.VISIBLE);

            // Concatenating with an empty string makes the count text. Passing the bare int to
            // setText would make it look up a string resource id.
            txtQuantCart.setText("" + Utility.mem().ordine.calcolaQuantita());



            txtPrice.setText(Utility.getPriceFormat(Utility.mem().ordine.calcolaPrice(true,false)));

        }



    }





    @Override
    protected void onResume() {
        super.onResume();

        if (this.pietanze.size()>0){

            this.riempiLista();



            this.costruisciCart();
        }


    }



    /**
     * The request is sent even without connectivity. The message only informs the user, and the
     * post then usually ends in onFailure, which shows the same message.
     */
    private void loadData() {




        if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));

        }

        // The false flag keeps SSL certificate checks on. 80 and 443 are the HTTP and
        // HTTPS ports.
        AsyncHttpClient client = new AsyncHttpClient(false,80,443);



        EditText edtSearch = (EditText)this.findViewById(R.id.edtSearch);



        // An empty token is sent when no user is logged in.
        String tokenCustomer = "";


        if (Utility.mem().getUserLogged(this)!=null){
            tokenCustomer = Utility.mem().getUserLogged(this).token;
        }



        RequestParams params = new RequestParams();
        params.add("IDService","");
        params.add("IDCategory","");
        params.add("searchQuery",edtSearch.getText().toString());
        params.add("Popolare","");
        params.add("start","0");
        // Asks for up to 1000 items from offset 0 in one call. No further pages are ever
        // requested.
        params.add("limit","1000");
        params.add("onlyNextEvent","");
        params.add("token",tokenCustomer);
        params.add("Codice", Utility.mem().currentTipoMenu);
        params.add("typeOrdine", Utility.mem().currentOrderType);
        params.add("version","70");

        // Location and language go in the URL query, and the search fields go in the POST body.
        client.post(Utility.mem().urlService+"?action=getResourceList&IDLocation="+Utility.mem().location+"&IDLang="+Utility.mem().lang,params,new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("GINGU","RESULT:"+responseString+Utility.mem().urlService);

                // The whole body is handed on. It must be a JSON array for any result to show.
                fillPietanze(responseString);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                Log.i("GINGU","ERROR");
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"), CercaPietanzaActivity.this);
            }
        });






    }



    /**
     * Each element is parsed in its own try block, so one bad element is logged and skipped while
     * the rest are kept. For example, in an array of 5 where the third fails, 4 rows are shown.
     */
    private void fillPietanze(String sJSON){

        // The old results are cleared before parsing. A body that is not a JSON array therefore
        // leaves the list empty, shown so, with the connection message.
        pietanze.clear();




        try {
            JSONArray jsonArrayPietanze =  new JSONArray(sJSON);



            for (int i = 0; i < jsonArrayPietanze.length(); i++) {
                try{

                    Pietanza object = new Pietanza();

                    object.loadData(jsonArrayPietanze,i);

                    this.pietanze.add(object);

                }catch(Exception texc){
                    Log.i("CITYPIZZA", "Error parse data"+texc.getMessage()+"  "+texc.getStackTrace());
                }


            }

            this.riempiLista();





        }
        catch(Exception exc){
            // Notifying the adapter makes the cleared list show as empty. If the adapter was never
            // built, nothing is redrawn.
            if (this.tlaPiet!=null) this.tlaPiet.notifyDataSetChanged();
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"), CercaPietanzaActivity.this);
            Log.i("ERRORE JsonARRAY",exc.getMessage());
        }

    }

    /**
     * Passes the screen width in pixels to the adapter when it is first built. setAdapter runs on
     * every call and puts the list back at the top, so setSelection afterwards restores the saved
     * row.
     */
    private void riempiLista(){


        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int larghezza = size.x;

        ListView listPiet = (ListView)this.findViewById(R.id.listPietanze);

        Log.i("GINGU","POSTION:"+this.lastPositionScroll);

        if (this.tlaPiet==null){
            this.tlaPiet = new PietanzeListAdapter(Utility.mem().ma,this.pietanze,larghezza,R.layout.pietanze_list_layout,"");
        }


        listPiet.setAdapter(this.tlaPiet);

        listPiet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                    long id) {

                Log.i("GINGU","CLICCATOOO");

                // The position indexes pietanze directly, so the list and the adapter must hold
                // the same items in the same order.
                Pietanza p = pietanze.get(position);


                // Products of type "C" open ProdottiSempliceiActivity with the item under the key
                // "Pietanza". Every other type opens PietanzaDetailActivity with the item under
                // the AlarmClock.EXTRA_MESSAGE key string. Only this second path records the
                // scroll position.
                if (p.TipoProdotto.equals("C")) {
                    Intent intent = new Intent(getApplicationContext(), ProdottiSempliceiActivity.class);

                    intent.putExtra("Pietanza", p);

                    startActivity(intent);
                }else {
                    Intent intent = new Intent(getApplicationContext(), com.lanbevo.citypizza.CityPizza.Order.PietanzaDetailActivity.class);

                    lastPositionScroll = position;

                    intent.putExtra(AlarmClock.EXTRA_MESSAGE, p);

                    startActivity(intent);
                }

            }
        });


        listPiet.setSelection(this.lastPositionScroll);







    }


    /**
     * setStatusBarColor exists only from API 21. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for
     * the window to paint that colour. The action bar gets the same colour even though onCreate
     * hid it.
     */
    private void customizzami(){


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();


            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);


            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
        }



        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utility.mem().ColorTabBar)));


        ((EditText)findViewById(R.id.edtSearch)).setTextColor(Color.parseColor(Utility.mem().ColorText));

        ((Button)findViewById(R.id.bttSearch)).setTextColor(Color.parseColor(Utility.mem().ColorTextBtn));
        findViewById(R.id.bttSearch).getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);

        Custom custom = new Custom();

        // Sets the search field and button fonts at size 18.
        custom.setFontText((EditText)findViewById(R.id.edtSearch),true,18);

        custom.setFontButton((Button)findViewById(R.id.bttSearch),true,18,true);
    }





}
