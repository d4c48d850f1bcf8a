/*
 * Shows an orderable item list for the current location and menu, fetched from the remote service,
 * and lets the user add items to the shared order held by Utility.mem() and then go on to the
 * cart. onCreate picks a layout and wires the views in initView. loadTipiAlimenti then fetches the
 * sections; its success handler calls loadData, whose success handler calls fillPietanze, which
 * builds the section buttons and finally riempiLista to bind the grid. The navType extra turns the
 * screen into a cross-selling step: showCrosselling chains new instances of this activity through
 * arrSezioniCrosselling by position and ends at CartActivity. The pietanze, sezioni and idxSezioni
 * lists are shared by the network callbacks, the grid adapters and the click handlers, and
 * costruisciCart re-reads the shared order each time to refresh the cart bar and any automatic
 * coupon.
 */
package com.lanbevo.citypizza.CityPizza.Order;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Carrello.CartActivity;
import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.CouponItem;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.Model.Sezione;
import com.lanbevo.citypizza.CityPizza.Orario.OrarioActivity;
import com.lanbevo.citypizza.CityPizza.R;
import com.lanbevo.citypizza.CityPizza.UrlExt.UrlExternalActivity;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import info.hoang8f.android.segmented.SegmentedGroup;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loaded lists and view state live in these fields across onResume calls, so returning from
 * another screen re-binds the same data without a new request.
 */
public class OrderActivity extends AppCompatActivity {

    /**
     * Ordered sections for the cross-selling chain, received as a parcelable extra and passed on
     * unchanged to the next step; crtNavTypePos indexes into it.
     */
    public ArrayList<Sezione> arrSezioniCrosselling = new ArrayList<Sezione>();
    /**
     * Position of this step in arrSezioniCrosselling. It starts at -1, so showCrosselling computes
     * nextPos 0 when the chain begins from a normal menu screen.
     */
    private Integer crtNavTypePos=-1;
    /**
     * Sections from getTipiAlimenti. loadTipiAlimenti clears the list and fillTipiAlimenti appends
     * to it; SezioniListAdapter shows it in section view.
     */
    public List<Sezione> sezioni=new ArrayList<Sezione>();
    public List<Sezione> sezioniBevande=new ArrayList<Sezione>();
    /**
     * Items from getResourceList, in response order. fillPietanze appends without clearing, so a
     * caller that loads a new section clears the list first; the item adapter wraps this same
     * list.
     */
    public List<Pietanza> pietanze=new ArrayList<Pietanza>();
    public List<Pietanza> bevande=new ArrayList<Pietanza>();
    /**
     * Grid index of the first item of each section run, in section-button order; filled by
     * fillPietanze and read by the button click handlers.
     */
    public List<Integer> idxSezioni = new ArrayList<>();
    /**
     * Created on the first riempiLista call in item mode and then reused, so later calls re-bind
     * the same adapter over the same pietanze list.
     */
    private PietanzeListAdapter tlaPiet;
    private PietanzeListAdapter tlaBev;
    private SezioniListAdapter slaPiet;
    private ProgressDialog dialog;
    /**
     * Grid position of the section last tapped in section view.
     */
    private Integer crtSection;
    /**
     * Grid position that riempiLista restores. It is set when an item's detail screen opens and
     * reset to 0 when the segmented control changes.
     */
    int lastPositionScroll=0;
    /**
     * True while the grid shows sections instead of items. It only has an effect when the
     * VISTASEZIONI module is on and navType is empty.
     */
    private Boolean isSectionView=true;
    /**
     * Empty for the normal menu, or "CROSSSELLING" when showCrosselling starts this screen; that
     * value changes the request code, the click behaviour and the cart bar.
     */
    private String navType="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Extras are read before any layout work because initView, loadData and onResume branch on
        // navType and on the cross-selling position.
        if(intent.hasExtra("navType")){
            navType=intent.getStringExtra("navType");
        }

        if (intent.hasExtra("crtNavTypePos")) {
            // getIntExtra returns -100 only when the extra is present but cannot be read as an
            // int; a missing extra leaves the field at -1.
            crtNavTypePos = intent.getIntExtra("crtNavTypePos",-100);

        }

        if (intent.hasExtra("arrSezioniCrosselling")) {
            arrSezioniCrosselling=intent.getParcelableArrayListExtra("arrSezioniCrosselling");
        }


        // The kiosk layout is chosen only when the kioskMode string resource equals "1". Any
        // exception while reading it falls back to the standard layout with the action bar hidden.
        try{
            if(Utility.mem().ma.getResources().getString(R.string.kioskMode)!=null){
                if(Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1")){
                    setContentView(R.layout.activity_order_kiosk);
                    // The kiosk adjustments run right after setContentView because they look up
                    // views of the kiosk layout.
                    sistemaVistaKiosk();

                }else{
                    setContentView(R.layout.activity_order);
                    getSupportActionBar().hide();
                }
            }else{
                setContentView(R.layout.activity_order);
                getSupportActionBar().hide();
            }
        }catch (Exception ex){
            setContentView(R.layout.activity_order);
            getSupportActionBar().hide();
        }
        // User details are requested alongside the menu. Their callback only updates the logged
        // user's coins and credit and never touches the views.
        caricaDettagliUtente();

        getSupportActionBar().setTitle(Utility.mem().locationName);
        // initView has to run after setContentView, because it looks up and wires the views that
        // the network callbacks later fill.
        initView();


        loadTipiAlimenti();

        // Installs the process-wide ViewPump with a Calligraphy default font; attachBaseContext
        // wraps each context with ViewPumpContextWrapper so that inflated views can pick it up.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
    }

    /**
     * Refreshes the logged user's coin and credit totals. The no-connection message is shown but
     * the request is still sent; when no user is logged in, nothing is requested.
     */
    private void caricaDettagliUtente(){
        if(!Utility.hasConnectivity(Utility.mem().ma, true)){
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"),Utility.mem().getLbl("DESCRNOCONN"));
        }
        // A new client is made for each request. The first argument false leaves the library's
        // NoHttpResponseException workaround off, and 80 and 443 are the HTTP and HTTPS ports.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        if(Utility.mem().getUserLogged(Utility.mem().ma)!=null) {
            String token = Utility.mem().getUserLogged(Utility.mem().ma).token;
            params.add("token",token);
            client.post(Utility.mem().urlService+"?action=getUser", params , new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int status, Header[] headers, String responseString) {
                    Log.i("GINGU","RESULT:"+responseString+Utility.mem().urlService);
                    try{
                        // Expects a JSON array and reads only its first object. TotCoins and
                        // TotCredito arrive as strings and are parsed here. If TotCoins is not
                        // numeric, both totals stay unchanged; if only TotCredito fails, coins are
                        // updated and credit is not. Either failure is only logged.
                        JSONArray jsonLocs=new JSONArray(responseString);
                        if(jsonLocs.length()>0){
                            int coins = Integer.parseInt(jsonLocs.getJSONObject(0).getString("TotCoins"));
                            Utility.mem().getUserLogged(Utility.mem().ma).coins=coins;
                            Double tot = Double.parseDouble(jsonLocs.getJSONObject(0).getString("TotCredito"));
                            Utility.mem().getUserLogged(Utility.mem().ma).credito=tot;

                        }
                        }catch (Exception jex){
                        Log.i("ERRORE JsonARRAY",jex.getMessage());  }


                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                    Log.i("GINGU","ERROR");
                }

            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only kiosk mode inflates the menu that holds item_chiudi, which onOptionsItemSelected
        // handles by finishing. The method returns true in both cases.
        if(getResources().getString(R.string.kioskMode)!=null) {
            if (getResources().getString(R.string.kioskMode).equals("1")) {
                MenuInflater menuInflater = getMenuInflater();
                menuInflater.inflate(R.menu.menukiosk, menu);
                Log.i("GINGU","SONO IN CREATE");

            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.item_chiudi ) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /**
     * Hides the time, search and info views of the kiosk layout with INVISIBLE, so they keep their
     * space in the layout.
     */
    private void sistemaVistaKiosk(){
        findViewById(R.id.bttCambiaOra).setVisibility(View.INVISIBLE);
        findViewById(R.id.imgTempo).setVisibility(View.INVISIBLE);
        findViewById(R.id.imgSearch).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtAttesa).setVisibility(View.INVISIBLE);
        findViewById(R.id.divider).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtInfoOrario).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtConsegna).setVisibility(View.INVISIBLE);
        ViewGroup.MarginLayoutParams cardViewMarginParams = null;
        View viewCart = findViewById(R.id.viewCart);
        viewCart.getLayoutParams();

        // The cast needs the cart view's parent to give it margin-capable layout params. The
        // margins are raw pixels (200 left and right, 55 bottom), not dp.
        cardViewMarginParams = (ViewGroup.MarginLayoutParams) viewCart.getLayoutParams();
        cardViewMarginParams.leftMargin=200;
        cardViewMarginParams.rightMargin=200;
        cardViewMarginParams.bottomMargin=55;

        viewCart.setLayoutParams(cardViewMarginParams);
    }
    /**
     * Applies the colours and fonts held in Utility.mem(). Every colour string goes through
     * Color.parseColor, which throws IllegalArgumentException on a malformed value, so these
     * colour fields must hold valid colours before initView calls this.
     */
    private void customizzami(){
        // The status bar colour needs API 21; older devices only get the action bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utility.mem().ColorTabBar)));
        TextView txtInfoOrario=(TextView)findViewById(R.id.txtInfoOrario);
        txtInfoOrario.setBackgroundColor(Color.parseColor(Utility.mem().ColorTabBar));
        txtInfoOrario.setTextColor(Color.parseColor(Utility.mem().ColorBg));
        TextView txtConsegna=(TextView)findViewById(R.id.txtConsegna);
        txtConsegna.setTextColor(Color.parseColor(Utility.mem().ColorText));
        TextView txtAttesa=(TextView)findViewById(R.id.txtAttesa);
        txtAttesa.setTextColor(Color.parseColor(Utility.mem().ColorText));
        TextView txtTitle=(TextView)findViewById(R.id.txtTitle);
        txtTitle.setTextColor(Color.parseColor(Utility.mem().ColorTabBar));
        Button bttCambiaOra=(Button)findViewById(R.id.bttCambiaOra);
        bttCambiaOra.setTextColor(Color.parseColor(Utility.mem().ColorBgBtn));
        bttCambiaOra.setText(Utility.mem().getLbl("CAMBIA"));
        Custom cs=new Custom();
        cs.setFontText(txtConsegna,true,14);
        cs.setFontText(txtAttesa,false,14);
        cs.setFontTextLeaveColor(txtInfoOrario,false,12);
        cs.setFontButton(bttCambiaOra,true,16,true);
        cs.setFontTextLeaveColor(((TextView)findViewById(R.id.txtVediCarrello)),true,20);
        cs.setFontTextLeaveColor(((TextView)findViewById(R.id.txtQuantCart)),true,20);
        cs.setFontTextLeaveColor(((TextView)findViewById(R.id.txtPrice)),true,20);
        cs.setFontText((TextView)findViewById(R.id.txtTitle),true,35);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
    @Override
    protected void onResume() {
        // Runs after onCreate and again whenever the user comes back from the detail, cart, search
        // or time screens.
        super.onResume();
        // The shared riavvolgi flag closes this screen; the rest of the method still runs before
        // the activity finishes.
        if(Utility.mem().riavvolgi){
            finish();
        }
        // On the first resume the items are still loading, so fillPietanze builds the list later.
        // On later resumes the list and cart bar are rebuilt to show quantities and totals changed
        // on other screens.
        if(pietanze.size()>0){
            riempiLista();
            costruisciCart();
        }
        TextView txtAttesa=(TextView)findViewById(R.id.txtAttesa);
        txtAttesa.setText(Utility.mem().testoAttesa);

        costruisciOrario();
        // The contactless texts and icon replace the delivery texts for any menu type other than
        // empty, APP or BUSINESS, unless the LIDO module is active.
        if(Utility.mem().currentTipoMenu.equals("") || Utility.mem().currentTipoMenu.equals("APP")|| Utility.mem().currentTipoMenu.equals("BUSINESS") || CityGram.getModulo("LIDO")){
            ;
        }else{
            TextView txtConsegna=(TextView)findViewById(R.id.txtConsegna);
            txtConsegna.setText(Utility.mem().getLbl("TITLECONTACTLESS"));
            TextView txtAttesa1=(TextView)findViewById(R.id.txtAttesa);
            txtAttesa1.setText(Utility.mem().getLbl("DESCRCONTACTLESS"));
            TextView txtInfoOrario=(TextView)findViewById(R.id.txtInfoOrario);
            txtInfoOrario.setText(Utility.mem().getLbl("SUBTITLECONTACTLESS"));
            ImageView imgTempo=(ImageView)findViewById(R.id.imgTempo);
            imgTempo.setImageResource(R.drawable.posate);
            Button bttCambiaOra=(Button)findViewById(R.id.bttCambiaOra);
            bttCambiaOra.setVisibility(View.INVISIBLE);
        }
        // In a cross-selling step the time image, search button and section strip are removed.
        // Widths of 1 and a height of 0 collapse them, and the title shows two labels, the second
        // in small text.
        if(navType.equals("CROSSSELLING")) {
            findViewById(R.id.imgTempo).setVisibility(View.INVISIBLE);
            findViewById(R.id.bttCambiaOra).setVisibility(View.INVISIBLE);
            findViewById(R.id.imgSearch).setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams cardParams = findViewById(R.id.imgTempo).getLayoutParams();
            cardParams.width = 1;
            findViewById(R.id.imgTempo).setLayoutParams(cardParams);
            ViewGroup.LayoutParams cardParams1 = findViewById(R.id.imgSearch).getLayoutParams();
            cardParams1.width = 1;
            findViewById(R.id.imgSearch).setLayoutParams(cardParams1);
            TextView txtConsegna = (TextView)findViewById(R.id.txtConsegna);
            txtConsegna.setTextColor(Color.parseColor(Utility.mem().ColorTabBar));
            TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
            txtTitle.setText(Html.fromHtml("<br/>"+Utility.mem().getLbl("Potresti aver bisogno anche di...")+"<br/><small>"+Utility.mem().getLbl("Tocca e aggiungi al carrello")+"</small>"));
            txtTitle.setTextSize(18f);
            txtConsegna.setVisibility(View.INVISIBLE);
            txtAttesa = (TextView)findViewById(R.id.txtAttesa);
            txtAttesa.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams cardParams2 = findViewById(R.id.horizontalScrollView).getLayoutParams();
            cardParams2.height = 0;

            findViewById(R.id.horizontalScrollView).setLayoutParams(cardParams2);
        }

    }

    /**
     * Fetches the sections for the current menu code, or for code CROSSSELLING in a cross-selling
     * step. Items are loaded only on success, through loadData with an empty section id, so
     * sections are filled before the item request starts. On failure the connection message is
     * shown and no items are requested.
     */
    private void loadTipiAlimenti(){
        sezioni.clear();
        sezioniBevande.clear();
        String codice=Utility.mem().currentTipoMenu;
        if(navType.equals("CROSSSELLING")){
            codice="CROSSSELLING";
        }
        if(!Utility.hasConnectivity(OrderActivity.this, true)){
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"),Utility.mem().getLbl("DESCRNOCONN"));
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        // start 0 and limit 1000 ask for up to 1000 sections in a single page.
        params.add("IDTypeService", "");
        params.add("start", "0");
        params.add("limit", "1000");
        params.add("Codice", codice);
        client.post(Utility.mem().urlService+"?action=getTipiAlimenti&IDLocation="+ Utility.mem().location+"&IDLang="+Utility.mem().lang, params , new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int status, Header[] headers, String responseString) {
                Log.i("GINGU","RESULT:"+responseString+Utility.mem().urlService);
                fillTipiAlimenti(responseString);
                loadData("");

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                Log.i("GINGU","ERROR");
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"),Utility.mem().getLbl("DESCRNOCONN"), OrderActivity.this);
            }

        });
    }

    /**
     * Requests the item list for one section, or all items when idSezione is empty, and hands the
     * response to fillPietanze. The request carries the menu code, the user token (empty when
     * nobody is logged in), the current order type and a fixed version value of 70.
     */
    private void loadData(String idSezione){
        if(!Utility.hasConnectivity(Utility.mem().ma, true)){
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"),Utility.mem().getLbl("DESCRNOCONN"));
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        String codice=Utility.mem().currentTipoMenu;
        if(navType.equals("CROSSSELLING")){
            // In a cross-selling step the caller's section id is replaced by the section at
            // crtNavTypePos when that position is below the list size. For example, with three
            // sections and position 1, the second section's id is sent.
            if(crtNavTypePos<arrSezioniCrosselling.size()){
                idSezione=arrSezioniCrosselling.get(crtNavTypePos).id;
            }
            codice="CROSSSELLING";
        }
        String token="";
        if(Utility.mem().getUserLogged(this)!=null) {
            token = Utility.mem().getUserLogged(this).token;
        }

        RequestParams params = new RequestParams();
        params.add("IDService",idSezione);
        params.add("IDCategory","");
        params.add("searchQuery","");
        params.add("Popolare","");
        params.add("start","0");
        params.add("limit","1000");
        params.add("onlyNextEvent","");
        params.add("Codice",codice);
        params.add("token",token);
        params.add("typeOrdine",Utility.mem().currentOrderType);
        params.add("version","70");
        Log.i("GINGU","VERSION:70");
        client.post(Utility.mem().urlService+"?action=getResourceList&IDLocation="+ Utility.mem().location+"&IDLang="+Utility.mem().lang, params , new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int status, Header[] headers, String responseString) {
                Log.i("GINGU","RESULT:"+responseString+Utility.mem().urlService);
                fillPietanze(responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                Log.i("GINGU","ERROR");
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"),Utility.mem().getLbl("DESCRNOCONN"), OrderActivity.this);
            }

        });
    }

    /**
     * Parses the item array, appends each item that loads, then rebuilds the horizontal strip of
     * section buttons and binds the grid. A bad element is logged and skipped, and the others
     * still load.
     */
    private void fillPietanze(String responseString){
        try {
            JSONArray jsonLocs=new JSONArray(responseString);

            for (int i = 0; i < jsonLocs.length(); i++) {
                try {
                    Pietanza pietanza = new Pietanza();
                    pietanza.loadData(jsonLocs,i);
                    pietanze.add(pietanza);
                }
                catch (Exception ex)
                {
                    Log.i("CITYPIZZA", "Error parse data" + ex.getMessage()+"  "+ex.getStackTrace());
                }
            }

            // The strip is emptied first so that repeated loads do not stack buttons. idxSezioni
            // is reset for the same reason; pietanze itself is not reset here.
            LinearLayout buttontarget=(LinearLayout)findViewById(R.id.llSectionScroll);
            buttontarget.removeAllViews();
            Log.i("GINGU",responseString);

            // All buttons share one layout params object with a 10 px left margin and a 5 px right
            // margin.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.setMargins(10, 0, 5, 0);
            idxSezioni.clear();
            Custom custom=new Custom();
            int idx=0;
            // A button is added wherever the section changes from the previous item, so items must
            // arrive grouped by section. For sections A, A, B, C, C, idxSezioni becomes 0, 2, 3
            // and three buttons are made; a section that appears again later in the list gets a
            // second button.
            for(int i=0;i<pietanze.size();i++){
                if (i== 0 || !pietanze.get(i-1).sezione.equals(pietanze.get(i).sezione)) {
                    Log.i("GINGU","POS SECTION:"+i+" -- NOME: "+pietanze.get(i).sezione);
                    idxSezioni.add(i);

                    Button tv = new Button(OrderActivity.this);
                    tv.setText("  " + pietanze.get(i).serviceName + "  ");

                    tv.setBackground(getResources().getDrawable(R.drawable.layout_bg_stroke));
                    tv.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorTabBar), PorterDuff.Mode.MULTIPLY);
                    tv.setTextColor(Color.parseColor(Utility.mem().ColorTextBtn));
                    // The height and padding values here are pixels.
                    tv.setHeight(40);
                    tv.setPadding(5, 0, 5, 0);
                    tv.setLayoutParams(lp);
                    // Holds a fixed copy of this button's ordinal, because idx keeps changing. In
                    // the example above, tapping button 1 scrolls the grid to item 2.
                    final int sectionIdx=idx;
                    tv.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            GridView grd=(GridView)findViewById(R.id.listPietanze);

                            grd.setSelection(idxSezioni.get(sectionIdx));
                        }});
                    Typeface custom_font = Typeface.createFromAsset(getAssets(),  "fonts/Poppins-SemiBold.ttf");
                    tv.setTypeface(custom_font);

                    custom.setButtonSection(tv);
                    buttontarget.addView(tv);
                    idx++;
                }
            }
            // The list is filled only after the section buttons exist. A JSON parse failure of the
            // whole response skips both the buttons and the list refresh, and shows the connection
            // message.
            riempiLista();
        }catch (Exception jex){
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"),Utility.mem().getLbl("DESCRNOCONN"), OrderActivity.this);
            Log.i("ERRORE JsonARRAY",jex.getMessage());
        }
    }


    /**
     * Configures the grid and binds it to either the items or the sections, with the matching
     * click handler. It runs again after every change that affects what the grid shows.
     */
    private void riempiLista(){
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Half the screen width in pixels. On a display 1080 pixels wide this is 540, which gives
        // kiosk columns of 530 and passes 540 to the adapters.
        int width = size.x/2;

        GridView listPietanze=(GridView)findViewById(R.id.listPietanze);
        if(getResources().getString(R.string.kioskMode)!=null) {
            if (getResources().getString(R.string.kioskMode).equals("1")) {
                listPietanze.setNumColumns(2);
                listPietanze.setColumnWidth(width-10);
            }else{
                listPietanze.setNumColumns(1);
                listPietanze.setColumnWidth(size.x);
            }
        }else{
            listPietanze.setNumColumns(1);
            listPietanze.setColumnWidth(size.x);
        }

        Log.i("GINGU","POSTION:"+lastPositionScroll);
        // Items are shown unless all three hold: the VISTASEZIONI module is on, the section view
        // is active and navType is empty. A cross-selling step therefore always lists items.
        if(!CityGram.getModulo("VISTASEZIONI") || !isSectionView || !navType.equals("")) {
            if(tlaPiet==null) {
                tlaPiet = new PietanzeListAdapter(Utility.mem().ma, pietanze, width, R.layout.pietanze_list_layout,navType);
            }
            listPietanze.setAdapter(tlaPiet);
            listPietanze.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                    Log.i("GINGU","CLICCATOOO");
                    // The click position indexes straight into pietanze, which matches the adapter
                    // that wraps the same list.
                    Pietanza pietanza =pietanze.get(i);
                    // A cross-selling tap adds the item at its MinOrdinabile quantity with
                    // skipCrosselling set, shows a red confirmation under the title and refreshes
                    // the list. The cart bar is not rebuilt in this branch.
                    if (navType.equals("CROSSSELLING")) {
                        pietanza.quantita=pietanza.MinOrdinabile;
                        pietanza.skipCrosselling=true;
                        Utility.mem().ordine.pietanze.add(pietanza);
                        TextView txtTitle=(TextView)findViewById(R.id.txtTitle);
                        txtTitle.setText(Html.fromHtml("<br/>"+Utility.mem().getLbl("Potresti aver bisogno anche di...")+"<br/><small><font color='red'>"+pietanza.value+" "+Utility.mem().getLbl("aggiunto al carrello")+"</font></small>"));
                        riempiLista();
                    } else {
                        // Outside cross-selling, type C opens ProdottiSempliceiActivity. An empty
                        // or V openType opens the detail screen and remembers the position for the
                        // next riempiLista. Any other openType adds the item directly, as the
                        // cross-selling branch does, and also refreshes the cart bar.
                        if (pietanza.TipoProdotto.equals("C")) {
                            Intent intent = new Intent(getApplicationContext(), ProdottiSempliceiActivity.class);
                            intent.putExtra("Pietanza", pietanza);
                            startActivity(intent);
                        } else {
                            if (pietanza.openType.equals("") || pietanza.openType.equals("V")) {
                                Intent intent = new Intent(getApplicationContext(), PietanzaDetailActivity.class);
                                lastPositionScroll=i;
                                intent.putExtra(AlarmClock.EXTRA_MESSAGE, pietanza);
                                startActivity(intent);

                            } else {
                                pietanza.quantita=pietanza.MinOrdinabile;
                                pietanza.skipCrosselling=true;
                                Utility.mem().ordine.pietanze.add(pietanza);
                                TextView txtTitle=(TextView)findViewById(R.id.txtTitle);
                                txtTitle.setText(Html.fromHtml("<br/>"+Utility.mem().getLbl("Potresti aver bisogno anche di...")+"<br/><small><font color='red'>"+pietanza.value+" "+Utility.mem().getLbl("aggiunto al carrello")+"</font></small>"));
                                riempiLista();
                                costruisciCart();
                            }
                        }
                    }
                }
            });
            listPietanze.setSelection(lastPositionScroll);
            // The discount banner uses only the first item's Scontistica and ScontisticaOraFine.
            // With Scontistica 15 the text is the SCONTISTICA label, then -15%, then the FINOALLE
            // label with [ORA] replaced by ScontisticaOraFine. Otherwise the shared
            // dataoraservizio text is shown.
            if(pietanze.size()>0 && pietanze.get(0).Scontistica>0){
                TextView txtInfoOrario = (TextView) findViewById(R.id.txtInfoOrario);
                txtInfoOrario.setBackgroundColor(Color.parseColor("#FF0000"));
                txtInfoOrario.setText(Utility.mem().getLbl("SCONTISTICA")+" -"+pietanze.get(0).Scontistica+"% "+Utility.mem().getLbl("FINOALLE").replace("[ORA]",pietanze.get(0).ScontisticaOraFine));
            }else{
                TextView txtInfoOrario = (TextView) findViewById(R.id.txtInfoOrario);
                txtInfoOrario.setText(Utility.mem().dataoraservizio);
            }
        }else {
            // A new section adapter is created on every call in section view.
            listPietanze.setAdapter(slaPiet=new SezioniListAdapter(Utility.mem().ma, sezioni, width, R.layout.sezioni_list_layout));
            listPietanze.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Switches to the item view before the request. pietanze is cleared so that
                    // fillPietanze fills it with this section only, and its riempiLista call then
                    // takes the item branch.
                    isSectionView=false;
                    crtSection=position;
                    pietanze.clear();
                    loadData(sezioni.get(position).id);
                }
            });
        }

    }

    @Override
    public void onBackPressed(){
        // Back from a section's items returns to the section grid instead of closing. The loaded
        // items stay in pietanze until the next section tap clears them.
        if(CityGram.getModulo("VISTASEZIONI") && !isSectionView && navType.equals("")) {
            isSectionView=true;
            riempiLista();
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Appends each section that parses to sezioni. A bad element or a response that is not an
     * array is only logged, leaving sezioni partial or empty; the caller loads the items either
     * way.
     */
    private void fillTipiAlimenti(String responseString){
        try {
            JSONArray jsonLocs = new JSONArray(responseString);
            for (int i = 0; i < jsonLocs.length(); i++) {
                try {

                    Sezione sezione = new Sezione();
                    sezione.loadData(jsonLocs, i);
                    sezioni.add(sezione);
                } catch (Exception ex) {
                    Log.i("BORGHI", "Error parse data" + ex.getMessage() + "  " + ex.getStackTrace());
                }

            }

        } catch (Exception jex) {
            Log.i("ERRORE JsonARRAY", jex.getMessage());
        }
    }

    /**
     * Shows the fixed word Consegna followed by the chosen time slot from the shared order, or the
     * CONSEGNAAPPENAPOSSIBILE label when no slot is set.
     */
    private void costruisciOrario(){
        TextView txtConsegna=(TextView)findViewById(R.id.txtConsegna);
        Log.i("GINGU","SONO QUI ORARIO");
        if(Utility.mem().ordine.orario!=null) {
            txtConsegna.setText("Consegna " + Utility.mem().ordine.orario.value);
        }else{
            Log.i("GINGU","SONO QUI");
            txtConsegna.setText(Utility.mem().getLbl("CONSEGNAAPPENAPOSSIBILE"));
        }

    }

    /**
     * Rebuilds the bottom cart bar from the shared order in this sequence: the label, then
     * visibility, item count and total, then the automatic coupon, then the cross-selling styling,
     * which overrides the label and price text set before it.
     */
    private void costruisciCart(){
        View viewCart=findViewById(R.id.viewCart);
        TextView txtQuantCart=(TextView)findViewById(R.id.txtQuantCart);
        TextView txtVediCarrello=(TextView)findViewById(R.id.txtVediCarrello);
        Custom custom=new Custom();

        // The VEDICARRELLO label is used for an empty or APP menu type, or when the LIDO or
        // BUSINESS module is on; other menu types use VEDIAPPUNTI. This test checks BUSINESS as a
        // module, while onResume checks it as a menu type.
        if(Utility.mem().currentTipoMenu.equals("") || Utility.mem().currentTipoMenu.equals("APP")  || CityGram.getModulo("LIDO") || CityGram.getModulo("BUSINESS")){
            txtVediCarrello.setText(custom.getCustomFont(Utility.mem().getLbl("VEDICARRELLO"),true));
        }else{
            txtVediCarrello.setText(custom.getCustomFont(Utility.mem().getLbl("VEDIAPPUNTI"),true));
        }

        TextView txtPrice=(TextView)findViewById(R.id.txtPrice);


        // An order with no items hides the bar. Otherwise the bar shows the quantity and the total
        // from calcolaPrice(true,false).
        if(Utility.mem().ordine!=null && Utility.mem().ordine.pietanze.size()==0){
            viewCart.setVisibility(View.INVISIBLE);
            txtQuantCart.setVisibility(View.INVISIBLE);
            txtVediCarrello.setVisibility(View.INVISIBLE);
            txtPrice.setVisibility(View.INVISIBLE);
        }else{
            viewCart.setVisibility(View.VISIBLE);
            txtQuantCart.setVisibility(View.VISIBLE);
            txtVediCarrello.setVisibility(View.VISIBLE);
            txtPrice.setVisibility(View.VISIBLE);
            txtQuantCart.setText(custom.getCustomFont(""+Utility.mem().ordine.calcolaQuantita(),true));
            txtPrice.setText(custom.getCustomFont(Utility.getPriceFormat(Utility.mem().ordine.calcolaPrice(true,false)),true));
        }
        // An automatic coupon is requested when the chosen slot has a discount type and the order
        // has either no coupon or an automatic one, so a coupon that is not automatic is never
        // replaced here. Without such a slot, an automatic coupon is dropped and the price is
        // recomputed.
        if(Utility.mem().ordine.orario != null && !Utility.mem().ordine.orario.typeSconto.equals("") && (Utility.mem().ordine.coupon==null || Utility.mem().ordine.coupon.isAuto)) {
            tryToApplyCoupon(Utility.mem().ordine.orario.couponSconto, true);
        }else{
            if(Utility.mem().ordine.coupon!=null && Utility.mem().ordine.coupon.isAuto){
                Utility.mem().ordine.coupon=null;
                txtPrice.setText(custom.getCustomFont(Utility.getPriceFormat(Utility.mem().ordine.calcolaPrice(true,false)),true));
            }
        }
        // Cross-selling turns the bar into a next-step button. The count and price views are
        // collapsed to zero width, and the price text becomes a fixed symbol.
        if(navType.equals("CROSSSELLING")) {
            viewCart.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorTabBar), PorterDuff.Mode.MULTIPLY);
            txtVediCarrello.setText(Utility.mem().getLbl("VAIAVANTI"));
            txtPrice.setText("\uD83D\uDC49");
            txtQuantCart.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams cardParams = txtQuantCart.getLayoutParams();
            cardParams.width = 0;
            txtQuantCart.setLayoutParams(cardParams);
            ViewGroup.LayoutParams cardParams1 = txtPrice.getLayoutParams();
            cardParams1.width = 0;
            txtPrice.setLayoutParams(cardParams1);
            TextView txtInfoOrario = (TextView)findViewById(R.id.txtInfoOrario);
            txtInfoOrario.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Posts a coupon code and the user token to getCoupon. fillCoupon applies the result
     * asynchronously; a failed request is only logged and leaves the order's coupon as it was.
     */
    private void tryToApplyCoupon(String couponcode,Boolean isAuto){
        if(!Utility.hasConnectivity(Utility.mem().ma, true)){
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"),Utility.mem().getLbl("DESCRNOCONN"));
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        String token="";
        if(Utility.mem().getUserLogged(this)!=null) {
            token = Utility.mem().getUserLogged(this).token;
        }
        RequestParams params = new RequestParams();

        params.add("Codice", couponcode);
        params.add("token", token);
        Log.i("Codice", couponcode);
        Log.i("url",Utility.mem().urlService+"?action=getCoupon&IDLocation="+ Utility.mem().location+"&IDLang="+Utility.mem().lang);
        client.post(Utility.mem().urlService+"?action=getCoupon&IDLocation="+ Utility.mem().location+"&IDLang="+Utility.mem().lang, params , new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int status, Header[] headers, String responseString) {
                Log.i("COUPON",responseString);
                fillCoupon(responseString,isAuto);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                Log.i("GINGU","ERROR");
            }

        });
    }
    /**
     * A response that parses as a JSON object with an error key ends here. Any other response,
     * including an array, makes this first parse throw, and the method goes on to the array parse
     * below.
     */
    private void fillCoupon(String responseString,Boolean isAuto){
        try{
            JSONObject jsonobj=new JSONObject(responseString);
            if(jsonobj.getString("error")!=null) {
                Log.i("GINGU", "E' un errore");
                return;
            }
        }catch (Exception jex){
            Log.i("GINGU", "Non è un errore");
        }
        try {
            Log.i("GINGU", "QUI COUNPON1");
            JSONArray jsonLocs=new JSONArray(responseString);
            Log.i("GINGU", "QUI COUNPON2");
            // Each coupon in the array is checked against the current total, and the last one that
            // passes is kept on the order.
            for (int i = 0; i < jsonLocs.length(); i++) {
                Log.i("GINGU", "QUI COUNPON3");
                try {
                    CouponItem couponItem = new CouponItem();
                    couponItem.isAuto=isAuto;
                    couponItem.loadData(jsonLocs,i);
                    Log.i("GINGU", "QUI COUNPON4");
                    // A coupon whose minimum exceeds the total stops the whole loop without being
                    // applied. With minValue 20 and a total of 15, the order keeps its previous
                    // coupon.
                    if(couponItem.minValue>Utility.mem().ordine.calcolaPrice(true,false)){
                        return;
                    }
                    Log.i("GINGU", "QUI COUNPON5");
                    Utility.mem().ordine.coupon=couponItem;

                    TextView txtPrice=(TextView)findViewById(R.id.txtPrice);
                    Custom custom=new Custom();
                    // The total shown is recomputed after the coupon has been stored on the order.
                    txtPrice.setText(custom.getCustomFont(Utility.getPriceFormat(Utility.mem().ordine.calcolaPrice(true,false)),true));

                }
                catch (Exception ex)
                {
                    Log.i("CITYPIZZA", "Error parse data" + ex.getMessage() + "  " + ex.getStackTrace());
                }
            }

        }catch (Exception jex){
            Log.i("ERRORE JsonARRAY",jex.getMessage());
        }
    }

    /**
     * Moves to the next cross-selling step by starting another instance of this activity at the
     * next position, or the cart once the positions run out. From the normal menu crtNavTypePos is
     * -1, so the first step is 0. With three sections, steps 0, 1 and 2 follow, and position 3
     * opens CartActivity with the same extras.
     */
    private void showCrosselling(){
        Integer nextPos=crtNavTypePos+1;
        if(nextPos<arrSezioniCrosselling.size()) {
            Intent intent = new Intent(getApplicationContext(), OrderActivity.class);
            intent.putExtra("navType", "CROSSSELLING");
            intent.putExtra("crtNavTypePos", nextPos);
            intent.putParcelableArrayListExtra("arrSezioniCrosselling", arrSezioniCrosselling);
            startActivity(intent);
        }else{
            Intent intent = new Intent(getApplicationContext(), CartActivity.class);
            intent.putExtra("navType", "CROSSSELLING");
            intent.putExtra("crtNavTypePos", nextPos);
            intent.putParcelableArrayListExtra("arrSezioniCrosselling", arrSezioniCrosselling);
            startActivity(intent);
        }
    }
/**
 * Wires the views of whichever layout was set, once, from onCreate. It collapses the section strip
 * when the section grid is used, sets the cart bar's click target and colours, and adds the
 * search, time-change and optional aggregator and info controls.
 */
private void initView(){
    if(CityGram.getModulo("VISTASEZIONI") && isSectionView && navType.equals("")) {
        Log.i("GINGU","MOSTROSEZIONE");
        HorizontalScrollView horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        ViewGroup.LayoutParams cardParams = horizontalScrollView.getLayoutParams();
        cardParams.height = 0;
        horizontalScrollView.setLayoutParams(cardParams);
    }
    // bttCreaPersonalizzata is always collapsed to zero height rather than hidden.
    Button bttCreaPersonalizzata=(Button)findViewById(R.id.bttCreaPersonalizzata);
    ViewGroup.LayoutParams cardParams = bttCreaPersonalizzata.getLayoutParams();
    cardParams.height = 0;
    bttCreaPersonalizzata.setLayoutParams(cardParams);
    SegmentedGroup segmented2 = (SegmentedGroup) findViewById(R.id.segmented2);

    segmented2.setTintColor(getResources().getColor(R.color.colorPrimaryDark));

    // Changing the segmented choice restarts the list from the top.
    segmented2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            lastPositionScroll=0;
            riempiLista();
        }
    });

    View viewCart = findViewById(R.id.viewCart);
    viewCart.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The cart bar starts the cross-selling chain only when that module is on and sections
            // were supplied; otherwise it opens the cart directly. Inside a cross-selling step,
            // the bar therefore moves on to the next position.
            if (CityGram.getModulo("CROSSSELLING") && arrSezioniCrosselling!=null && arrSezioniCrosselling.size()>0) {
                showCrosselling();
            }else{
                Intent intent = new Intent(getApplicationContext(), CartActivity.class);
                startActivity(intent);
            }
        }
    });
    // The cart bar and count backgrounds are tinted with ColorCart by multiplying it with the
    // drawable's own colours.
    viewCart.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorCart), PorterDuff.Mode.MULTIPLY);
    (findViewById(R.id.txtQuantCart)).getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorCart), PorterDuff.Mode.MULTIPLY);
    ((TextView)findViewById(R.id.txtQuantCart)).setTextColor(Color.parseColor(Utility.mem().ColorTxtCart));
    ((TextView)findViewById(R.id.txtPrice)).setTextColor(Color.parseColor(Utility.mem().ColorTxtCart));
    Button btt = (Button) findViewById(R.id.bttCambiaOra);
    btt.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), OrarioActivity.class);

            startActivity(intent);
        }
    });
    TextView txtVediCarrello=(TextView)findViewById(R.id.txtVediCarrello);
    txtVediCarrello.setText(Utility.mem().getLbl("VEDICARRELLO"));
    // costruisciCart runs before customizzami, so the label set just above is replaced according
    // to the menu type, and the fonts are applied afterwards.
    costruisciCart();
    customizzami();
    ImageButton bttSearch = (ImageButton)findViewById(R.id.imgSearch);
    bttSearch.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), CercaPietanzaActivity.class);

            startActivity(intent);
        }
    });
    // In aggregator builds the logo card is shown and the time and search buttons are hidden. The
    // logo address is baseURLimage plus logoUrl, loaded by Picasso.
    if(getResources().getString(R.string.isAggregatore)==null){;}else{
        if (getResources().getString(R.string.isAggregatore).equals("1")) {
            findViewById(R.id.cardView).setVisibility(View.VISIBLE);
            findViewById(R.id.bttCambiaOra).setVisibility(View.INVISIBLE);
            findViewById(R.id.imgSearch).setVisibility(View.INVISIBLE);
            ImageView imgCoverSez = (ImageView) findViewById(R.id.imgCoverSez);
            Picasso.get().load(Utility.mem().baseURLimage+Utility.mem().logoUrl).into(imgCoverSez);
        }
    }
    // The info button appears only when the INFOMENU module is on, and it opens showInfoMessage.
    if(CityGram.getModulo("INFOMENU")) {
        FloatingActionButton floatingActionButtonInfo = (FloatingActionButton) findViewById(R.id.floatingActionButtonInfo);
        floatingActionButtonInfo.setBackgroundColor(Color.parseColor(Utility.mem().ColorBgBtn));
        floatingActionButtonInfo.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(Utility.mem().ColorBgBtn)));
        floatingActionButtonInfo.show();
        floatingActionButtonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoMessage();
            }
        });
    }

}

    /**
     * Shows the info dialog. The extra action button is added only when the BTTINFOACTION1 label
     * is neither empty nor equal to the text BTTINFOACTION1 itself. Its action opens
     * UrlExternalActivity with a viewer address built from the BTTINFOACTIONURL label.
     */
    private void showInfoMessage(){
        Custom custom=new Custom();
        if(!Utility.mem().getLbl("BTTINFOACTION1").equals("") && !Utility.mem().getLbl("BTTINFOACTION1").equals("BTTINFOACTION1")) {
            new MaterialStyledDialog.Builder(OrderActivity.this)
                    .setDescription(custom.getCustomFont(Utility.mem().getLbl("DESCRINFOMSG"), false))
                    .setTitle(custom.getCustomFont(Utility.mem().getLbl("TITLEINFOMSG"), true))
                    .setStyle(Style.HEADER_WITH_TITLE)
                    .setCancelable(true)
                    .setHeaderColor(R.color.darkGray)
                    .withDarkerOverlay(true)
                    .setNegativeText(Utility.mem().getLbl("CHIUDI"))
                    .setPositiveText(Utility.mem().getLbl("BTTINFOACTION1"))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            Intent intent = new Intent(Utility.mem().ma, UrlExternalActivity.class);
                            intent.putExtra(AlarmClock.EXTRA_MESSAGE, "https://drive.google.com/viewerng/viewer?embedded=true&url=" + Utility.mem().getLbl("BTTINFOACTIONURL"));
                            startActivity(intent);
                        }
                    })
                    .show();
        }else{
            new MaterialStyledDialog.Builder(OrderActivity.this)
                    .setDescription(custom.getCustomFont(Utility.mem().getLbl("DESCRINFOMSG"), false))
                    .setTitle(custom.getCustomFont(Utility.mem().getLbl("TITLEINFOMSG"), true))
                    .setStyle(Style.HEADER_WITH_TITLE)
                    .setCancelable(true)
                    .setHeaderColor(R.color.darkGray)
                    .withDarkerOverlay(true)
                    .setNegativeText(Utility.mem().getLbl("CHIUDI"))
                    .show();

        }
    }

}
