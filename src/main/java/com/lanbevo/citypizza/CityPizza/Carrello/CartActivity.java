/*
 * Shows the shared order's items in a list, adds discount rows for a coupon and for user credit,
 * and displays the total and a status banner. It then routes the user on to checkout, login, the
 * time picker, a QR screen or a chain of cross-selling screens. Most state lives in the
 * Utility.mem() singleton: the order (ordine.pietanze, coupon, orario), labels, colours and
 * thresholds. onResume decides whether to ask the getCoupon service for a coupon; fillCoupon
 * handles the reply, stores the coupon and calls rinfrescaTutto, which rebuilds the list through
 * loadCart and refreshes the total, banner and main button. The layout and menu change when the
 * kioskMode string resource is "1".
 */
package com.lanbevo.citypizza.CityPizza.Carrello;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.CouponItem;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.Model.Sezione;
import com.lanbevo.citypizza.CityPizza.Orario.OrarioActivity;
import com.lanbevo.citypizza.CityPizza.Order.OrderActivity;
import com.lanbevo.citypizza.CityPizza.QRCode.QRCodeActivity;
import com.lanbevo.citypizza.CityPizza.R;
import com.lanbevo.citypizza.CityPizza.Utente.AccediActivity;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartActivity extends AppCompatActivity {
    /**
     * After loadCart this is the same list object as Utility.mem().ordine.pietanze, not a copy, so
     * the coupon and credit rows added here are inserted into the order itself. The clear helpers
     * take them out again.
     */
    public List<Pietanza> itemsCart = new ArrayList<Pietanza>();
    /**
     * Cross-selling sections, either received from the launching intent or refilled by
     * verificaCrossSelling, then passed on to the next screen as a parcelable extra.
     */
    public ArrayList<Sezione> arrSezioniCrosselling = new ArrayList<Sezione>();
    /**
     * Position in the cross-selling chain; -1 means none has been shown yet. showCrosselling opens
     * index crtNavTypePos + 1, so from -1 the first section opened is index 0.
     */
    private Integer crtNavTypePos = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // getIntExtra returns the -100 default only when the key exists but does not hold an int,
        // because hasExtra has already confirmed the key is present.
        if (intent.hasExtra("crtNavTypePos"))
            crtNavTypePos = intent.getIntExtra("crtNavTypePos", -100);

        // Replaces the empty list created in the field initializer with the list carried by the
        // intent.
        if (intent.hasExtra("arrSezioniCrosselling"))
            arrSezioniCrosselling = intent.getParcelableArrayListExtra("arrSezioniCrosselling");

        boolean useKioskMode = false;

        // Kiosk mode is on only when the resource text is exactly "1"; any other value selects the
        // normal layout.
        if (getApplicationContext().getResources().getString(R.string.kioskMode)==null || !getApplicationContext().getResources().getString(R.string.kioskMode).equals("1")) useKioskMode = false; else useKioskMode = true;

        if (useKioskMode) {
            setContentView(R.layout.activity_cart_kiosk);
            // Must run after setContentView, because it looks up views in the kiosk layout that
            // was just set.
            sistemaVistaKiosk();
        }
        else
        {
            setContentView(R.layout.activity_cart);
        }



        // The title comes from the label table. This assumes the theme provides a support action
        // bar.
        getSupportActionBar().setTitle(Utility.mem().getLbl("ILTUOORDINE")); // set the top title
        initView();


        // Registers a process-wide ViewPump configuration whose Calligraphy interceptor applies
        // the default font to views inflated through the context wrapped in attachBaseContext.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
    }

    /**
     * A menu is inflated only in kiosk mode. Returning true with no items inflated leaves the
     * action bar without menu entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the ActionBar if it is present.
        boolean useKioskMode = false;

        if (getResources().getString(R.string.kioskMode)==null || !getResources().getString(R.string.kioskMode).equals("1")) useKioskMode = false; else useKioskMode = true;

        if (useKioskMode) {
            getMenuInflater().inflate(R.menu.menukiosk, menu);
            Log.i("GINGU","SONO IN CREATE");
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // item_chiudi comes from the kiosk menu and simply closes the cart.
        if (id == R.id.item_chiudi)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the time, waiting-time and coupon controls in kiosk mode. INVISIBLE keeps their layout
     * space, and rinfrescaTutto still writes text into these views.
     */
    private void sistemaVistaKiosk()
    {
        findViewById(R.id.bttCambiaOra).setVisibility(View.INVISIBLE);
        findViewById(R.id.imgTempo).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtAttesa).setVisibility(View.INVISIBLE);
        findViewById(R.id.divider).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtInfoOrario).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtConsegna).setVisibility(View.INVISIBLE);
        findViewById(R.id.bttAddCoupon).setVisibility(View.INVISIBLE);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context is what lets the ViewPump interceptors act on this activity's
        // inflation.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();


        // finish() only schedules closing, so the rest of onResume still runs after it.
        if (Utility.mem().riavvolgi)
            finish();

        Log.i("GINGU", "CONTORLLO COUPION");

        // A stored coupon causes an immediate redraw here; the branches below may still start a
        // network lookup that redraws the cart again.
        if (Utility.mem().ordine.coupon!=null) {
            Log.i("GINGU", Utility.mem().ordine.coupon.code);
            Log.i("GINGU","" + Utility.mem().ordine.coupon.isAuto);
            rinfrescaTutto();
        }

        // Four cases follow. First, if the chosen time slot carries a discount (non-empty
        // typeSconto) and there is no coupon or only an automatic one, the slot's coupon is
        // requested as automatic. Second, an automatic coupon left from a slot without a discount
        // is dropped. Third, with no coupon, an empty-code lookup lets the service answer for the
        // user's token. Otherwise a manual coupon is kept and redrawn. Example: typeSconto "" with
        // an automatic coupon takes the second branch.
        if (Utility.mem().ordine.orario!=null && !Utility.mem().ordine.orario.typeSconto.equals("") && (Utility.mem().ordine.coupon == null|| (Utility.mem().ordine.coupon.isAuto))) {
            // AUTOCOUPON
            tryToApplyCoupon(Utility.mem().ordine.orario.couponSconto, true);
            Log.i("GINGU", "try to add");
        }
        else
        if (Utility.mem().ordine.coupon != null && Utility.mem().ordine.coupon.isAuto) {
            // The coupon is nulled before loadCart so that no coupon row is rebuilt. itemsCart
            // already aliases the order list here, because rinfrescaTutto ran just above, so
            // clearOldCoupons removes the row from the order.
            Utility.mem().ordine.coupon = null;
            clearOldCoupons();
            loadCart();
            Log.i("GINGU","tolgo coupon");
        }
        else
        if (Utility.mem().ordine.coupon == null)
        {
            // With an empty code, tryToApplyCoupon only redraws when the user has no token.
            tryToApplyCoupon("",false);
        }
        else rinfrescaTutto();

    }

    /**
     * Rebuilds everything on screen from shared state. The banner starts as the service date and
     * time, may be replaced by a minimum-order warning, and is replaced again by the cashback
     * messages because those are set later.
     */
    private void rinfrescaTutto()
    {
        loadCart(); // Carica tutti gli articoli del carrello
        costruisciOrario();

        refreshTotalPrice();

        ((TextView) findViewById(R.id.txtAttesa)).setText(Utility.mem().testoAttesa);


        TextView tt = ((TextView) findViewById(R.id.txtInfoOrario));
        tt.setText(Utility.mem().dataoraservizio);
        tt.setBackgroundColor(Color.parseColor(Utility.mem().ColorTabBar));

        // Minimums apply only to order types other than TAKEAWAY and BUSINESS. These are the same
        // tests as in checkMinimi, but here they only change the banner. Example: NumMinPietanze 2
        // with one food item shows the item warning.
        if (!Utility.mem().currentOrderType.equals("TAKEAWAY") && !Utility.mem().currentOrderType.equals("BUSINESS"))
        {
            if (Utility.mem().NumMinPietanze>Utility.mem().ordine.getNumFoodPietanze())
            {
                tt.setText(Utility.mem().getLbl("AGGIUNGIALMENOPIETANZE").replace("[NUM]",Utility.mem().NumMinPietanze + ""));
                tt.setBackgroundColor(getResources().getColor(R.color.warning));
            }
            else
            if (Utility.mem().ImportoMinimo>Utility.mem().ordine.calcolaPrice(false,false))
            {
               tt.setText(Utility.mem().getLbl("AGGIUNGIALMENOIMPORTO").replace("[NUM]", Utility.getPriceFormat(Utility.mem().ImportoMinimo)));
               tt.setBackgroundColor(getResources().getColor(R.color.warning));
            }
        }

        // When the price from calcolaPrice(true, true) is below importoMinimoCashback, the banner
        // tells how much to reach. Otherwise, with a positive cashback percentage, a green
        // promotional banner is shown.
        if (CityGram.getModulo("CASHBACK") && Utility.mem().importoMinimoCashback > Utility.mem().ordine.calcolaPrice(true, true) && Utility.mem().cashbackCredito > 0) {
            tt.setText(Utility.mem().getLbl("RAGGIUNGIIMPORTOPERCASHBACK").replace("[IMPORTO]", Utility.getPriceFormat(Utility.mem().importoMinimoCashback)).replace("[CASHBACK]", Utility.mem().cashbackCredito + "%"));
            tt.setBackgroundColor(getResources().getColor(R.color.warning));
        }  else
        if (CityGram.getModulo("CASHBACK") && Utility.mem().cashbackCredito>0)
        {
            tt.setText(Utility.mem().getLbl("CASHBACKSUORDINE").replace("[CASHBACK]",Utility.mem().cashbackCredito + "%"));
            tt.setBackgroundColor(Color.parseColor("#1c9700"));
        }



        // The click listener is set again on every refresh; setOnClickListener keeps only the
        // latest one.
        Button bttAvanti = ((Button) findViewById(R.id.bttFinisciTutto));
        Log.i("GINGU","CI SONO TRO BTT");

        // For a non-empty menu type other than APP, and with neither the LIDO nor the BUSINESS
        // module on, the screen becomes a summary. The main button shows a message instead of
        // moving on to checkout.
        if (!Utility.mem().currentTipoMenu.equals("") && !Utility.mem().currentTipoMenu.equals("APP") && !CityGram.getModulo("LIDO") && !CityGram.getModulo("BUSINESS"))
        {
            ((TextView)findViewById(R.id.txtConsegna)).setText(Utility.mem().getLbl("TITLECONTACTLESS"));
            ((TextView)findViewById(R.id.txtAttesa)).setText(Utility.mem().getLbl("DESCRCONTACTLESS"));
            ((TextView)findViewById(R.id.txtInfoOrario)).setText(Utility.mem().getLbl("SUBTITLECONTACTLESS"));
            ((ImageView)findViewById(R.id.imgTempo)).setImageResource(R.drawable.posate);
            findViewById(R.id.bttCambiaOra).setVisibility(View.INVISIBLE);
            findViewById(R.id.bttAddCoupon).setVisibility(View.INVISIBLE);

            bttAvanti.setText(Utility.mem().getLbl("COMUNICACAMERIERE"));
            bttAvanti.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utility.mem().showMSG(Utility.mem().getLbl("PRONTOADORDINARE"),Utility.mem().getLbl("TITLECONTATTACAMERIERE"), CartActivity.this);
                }
            });


        } else
        {


            bttAvanti.setText(Utility.mem().getLbl("VAIALLOSTEPFINALE"));

            Log.i("GINGU","REGISTRO BTT");

            bttAvanti.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("GINGU","VADO AVANTI");
                    // The note is copied into shared state on every tap, before any of the
                    // navigation choices below.
                    Utility.mem().noteCarrello = ((EditText) findViewById(R.id.edtNoteCarrello)).getText().toString();
                    Log.i("GINGU","VADO AVANTI 2");

                    Utility utility = new Utility();
                    // LIDO with a CONTACTLESS menu goes straight to the QR screen and skips the
                    // minimum, time and login checks.
                    if (CityGram.getModulo("LIDO") && Utility.mem().currentTipoMenu.equals("CONTACTLESS")) {

                        Intent intent = new Intent(getApplicationContext(), QRCodeActivity.class);

                        startActivity(intent);
                        return;
                    }
                    else
                        if (checkMinimi()) return;

                    boolean isKiosk = false;

                    // Kiosk orders skip both the login check and cross-selling.
                    if (Utility.mem().ma.getResources().getString(R.string.kioskMode)==null || !Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1")) isKiosk = false; else isKiosk=true;



                    if (isKiosk)
                    {
                        // SIAMO IN MODALITA' KIOSK
                        Intent intent = new Intent(getApplicationContext(), LastStepCartActivity.class);
                        startActivity(intent);
                    }
                    else
                    if (utility.getUserLogged(getApplicationContext()) == null) {
                        Intent intent = new Intent(getApplicationContext(), AccediActivity.class);
                        startActivity(intent);
                    } else {

                        // With the cross-selling module on, the final step is reached only after
                        // the cross-selling lookup.
                        if (CityGram.getModulo("CROSSSELLING")) {
                            verificaCrossSelling();
                        }
                        else {
                            Intent intent = new Intent(getApplicationContext(), LastStepCartActivity.class);
                            startActivity(intent);
                        }
                    }
                }
            });

        }
    }

    /**
     * Builds a comma-separated list of the codes of the order's items, leaving out those flagged
     * skipCrosselling. Example: items A, B and C with B flagged give "A,C".
     */
    private void verificaCrossSelling() {

        // COSTRUIAMO L'ELENCO DEI CODICI DA PASSARE
        String codes = "";

        for (int i = 0; i < Utility.mem().ordine.pietanze.size(); i++) {
            if (Utility.mem().ordine.pietanze.get(i).skipCrosselling) continue;

            if (codes.equals(""))
                codes = Utility.mem().ordine.pietanze.get(i).code;
            else
                codes = codes + "," + Utility.mem().ordine.pietanze.get(i).code;
        }


        // Cleared before the request so that sections from an earlier run or from the intent are
        // not added twice.
        arrSezioniCrosselling.clear();

        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.add("codiciProdotti", codes);
        // Location and language travel in the query string; the product codes are sent in the POST
        // body.
        client.post(Utility.mem().urlService + "?action=getSezioniCrosselling&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("COUPON", responseString);
                try {


                    // The reply must be a JSON array of sections. An entry that fails
                    // Sezione.loadData is logged and skipped while the others are kept.
                    JSONArray arrOrderData = new JSONArray(responseString);

                    for (int i = 0; i < arrOrderData.length(); i++) {
                        try {
                            Sezione sz = new Sezione();
                            sz.loadData(arrOrderData, i);
                            arrSezioniCrosselling.add(sz);
                        } catch (Exception ei) {
                            Log.i("GINGU", "ERROR:" + ei.getMessage());
                        }
                    }

                    // If any sections were returned, the chain starts. With none, the final step
                    // opens directly and still receives the cross-selling extras.
                    if (arrSezioniCrosselling.size() > 0) {
                        showCrosselling();
                    }
                    else
                    {
                        Intent intent = new Intent(getApplicationContext(), LastStepCartActivity.class);
                        intent.putExtra("navType","CROSSSELLING");
                        intent.putExtra("crtNavTypePos",crtNavTypePos);
                        intent.putParcelableArrayListExtra("arrSezioniCrosselling",arrSezioniCrosselling);
                        startActivity(intent);
                    }

                } catch (Exception e) {
                    // A reply that is not a JSON array is reported as a connection problem.
                    Log.i("GINGU", "ERROR:" + e.getMessage());
                    Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"), CartActivity.this);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("GINGU", "ERROR");
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"), CartActivity.this);
            }

        });

    }

    /**
     * Opens the next section in OrderActivity while one remains. Example: with 2 sections and
     * crtNavTypePos 1, the new position is 2, which is not below 2, so the final step opens
     * instead.
     */
    private void showCrosselling()
    {

            Integer newCrtNavTypePos = crtNavTypePos+1;

            if (newCrtNavTypePos < arrSezioniCrosselling.size())
            {
                Intent intent = new Intent(getApplicationContext(), OrderActivity.class);
                intent.putExtra("navType","CROSSSELLING");
                intent.putExtra("crtNavTypePos",newCrtNavTypePos);
                intent.putParcelableArrayListExtra("arrSezioniCrosselling",arrSezioniCrosselling);
                startActivity(intent);
            }
            else
            {
                Intent intent = new Intent(getApplicationContext(), LastStepCartActivity.class);
                intent.putExtra("navType","CROSSSELLING");
                intent.putExtra("crtNavTypePos",newCrtNavTypePos);
                intent.putParcelableArrayListExtra("arrSezioniCrosselling",arrSezioniCrosselling);
                startActivity(intent);
            }

    }

    /**
     * Uses calcolaPrice(true, true) only under the same conditions that make loadCart add a credit
     * row: the CASHBACK module, a logged user with credito of at least mincashbackCredito, and
     * calcolaPrice(false, false) of at least carrelloMinCashback. Otherwise it uses
     * calcolaPrice(true, false).
     */
    private void refreshTotalPrice() {
        TextView txtTotal = ((TextView) findViewById(R.id.txtPriceTotal));


        if (CityGram.getModulo("CASHBACK") && Utility.mem().getUserLogged(Utility.mem().ma) != null && Utility.mem().getUserLogged(Utility.mem().ma).credito >= Utility.mem().mincashbackCredito && Utility.mem().ordine.calcolaPrice(false, false) >= Utility.mem().carrelloMinCashback)
            // CONSIDERA IL CASHBACK
            txtTotal.setText(Utility.getPriceFormat(Utility.mem().ordine.calcolaPrice(true, true)));
        else
            txtTotal.setText(Utility.getPriceFormat(Utility.mem().ordine.calcolaPrice(true, false)));


        // An asterisk is added when getRichiedePesata returns "1"; initView adds the matching
        // footnote.
        if (Utility.mem().ordine.getRichiedePesata().equals("1"))
            txtTotal.setText(txtTotal.getText() + "*");

    }

    /**
     * Builds the list from the order. The adapter, click listener and total are recreated on every
     * call, so it can be called again after any change.
     */
    private void loadCart() {
        try {
            ListView listview = (ListView) findViewById(R.id.listCartItems);

            itemsCart = Utility.mem().ordine.pietanze;


            Button bttAvanti = ((Button) findViewById(R.id.bttFinisciTutto));


            // Visibility is decided before the coupon and credit rows are added, so those rows
            // alone never show the button.
            if (itemsCart.size()==0) bttAvanti.setVisibility(View.INVISIBLE);
            else
              bttAvanti.setVisibility(View.VISIBLE);

            Log.i("GINGU","QUI COUNPON6");

            // clearOldCoupons runs first so that repeated calls keep a single coupon row. The
            // row's price is the negated discount.
            if (Utility.mem().ordine.coupon != null) {
                clearOldCoupons();

                // IMPOSTA ENTRATA SOLO UNA VOLTA
                Pietanza item = new Pietanza();
                item.price = -Utility.mem().ordine.coupon.calcolaSconto();
                item.quantita = 1;
                // The serviceType marker "C" identifies the coupon row. The clear helpers and the click
                // listener rely on it to find this row and to stop it being removed by the user.
                item.serviceType = "C";

                // A coupon whose value is 0 shows its text; any other value shows its code.
                if (Utility.mem().ordine.coupon.value==0)
                    item.value = Utility.mem().ordine.coupon.icon + " " + Utility.mem().ordine.coupon.testo;
                else
                    item.value = Utility.mem().ordine.coupon.icon + " " + Utility.mem().ordine.coupon.code;

                itemsCart.add(item);
            }

            // The credit row is capped at the order price. Example: credit 10 against a price of 8
            // gives a row of -8, while credit 5 against 8 gives -5. The old credit row is removed
            // first so there is only one.
            if (Utility.mem().getUserLogged(Utility.mem().ma) != null && Utility.mem().getUserLogged(Utility.mem().ma).credito > 0 && CityGram.getModulo("CASHBACK") && Utility.mem().getUserLogged(Utility.mem().ma).credito >= Utility.mem().mincashbackCredito && Utility.mem().ordine.calcolaPrice(false, false) >= Utility.mem().carrelloMinCashback) {
                clearOldCrediti();

                Pietanza item = new Pietanza();
                if (Utility.mem().getUserLogged(Utility.mem().ma).credito > Utility.mem().ordine.calcolaPrice(true,false)) item.price = -Utility.mem().ordine.calcolaPrice(true, false);
                else item.price = -Utility.mem().getUserLogged(Utility.mem().ma).credito;
                item.quantita = 1;
                item.serviceType = "U";
                item.value = Utility.mem().getLbl("CREDITOUTENTE");
                itemsCart.add(item);

            }



            Log.i("GINGU","QUI COUNPON7");

            refreshTotalPrice();

            Log.i("GINGU","QUI COUNPON8");


            // The adapter wraps itemsCart, which is the order list, so the rows include any coupon
            // and credit entries.
            CartAdapter adapter = new CartAdapter(CartActivity.this, itemsCart, 100, R.layout.cartitem_list_layout, false);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, final long id) {

                    Log.i("GINGU","CLICCATOOO");
                    // Positions index ordine.pietanze directly. This works because itemsCart and
                    // the order list are the same object.
                    Pietanza pct = Utility.mem().ordine.pietanze.get(position);

                    // Coupon and credit rows cannot be removed
                    if (pct.serviceType!=null && pct.serviceType.equals("C")) return;
                    if (pct.serviceType.equals("U")) return;

                    showDialogToRemove(position);
                }
            });


        } catch (Exception ea) {
            Log.i("ERRORE JsonARRAY QUI", ea.getMessage());
        }
    }

    /**
     * Removes only the first "U" row it finds and then stops. loadCart adds at most one such row
     * per call.
     */
    private void clearOldCrediti() {
        for (int i = 0; i<itemsCart.size(); i++)
        {
            if (itemsCart.get(i).serviceType.equals("U"))
            {
                itemsCart.remove(i);
                return;
            }
        }
    }

    /**
     * Removes only the first "C" row and stops. Removal shifts later positions down by one.
     */
    private void clearOldCoupons()
    {
        for (int i = 0; i<itemsCart.size(); i++)
        {
            if (itemsCart.get(i).serviceType.equals("C"))
            {
                itemsCart.remove(i);
                return;
            }
        }
    }

    /**
     * Asks for confirmation before deleting the item at the given list position.
     */
    private void showDialogToRemove(final int idx)
    {

        final Custom custom = new Custom();

        new MaterialStyledDialog.Builder(CartActivity.this)
                .setDescription(custom.getCustomFont(Utility.mem().getLbl("DESCRRIMUOVICART"),false))
                .setTitle(custom.getCustomFont(Utility.mem().getLbl("RIMUOVITOPICTITLE"),true))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setIcon(R.drawable.warningb)
                .setHeaderColor(R.color.warning)
                .withDarkerOverlay(true)
                .setPositiveText(custom.getCustomFont(Utility.mem().getLbl("TITLERIMUOVICARTITEM"),true))
                .setNeutralText(custom.getCustomFont(Utility.mem().getLbl("ANNULLA"),true))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        // The item is removed before clearOldCoupons so that idx still points at
                        // the row the user tapped.
                        Utility.mem().ordine.pietanze.remove(idx);

                        clearOldCoupons();

                        // Any coupon, automatic ones included, is dropped when an item is removed.
                        // Nothing is requested again here; the onResume logic looks for a coupon
                        // the next time the screen resumes.
                        Utility.mem().ordine.coupon = null;
                                // CANCELLA TUTTI I COUPON
                                rinfrescaTutto();


                    }
                })
                .show();

    }

    /**
     * With no time chosen, the "as soon as possible" label is shown. Otherwise the fixed text
     * "Consegna " is followed by the slot's value, not taken from the label table.
     */
    private void costruisciOrario()
    {
        TextView txtOrario = (TextView) findViewById(R.id.txtConsegna);

        if (Utility.mem().ordine.orario==null)
        {
            txtOrario.setText(Utility.mem().getLbl("CONSEGNAAPPENAPOSSIBILE"));
        }
        else
        {
            txtOrario.setText("Consegna " + Utility.mem().ordine.orario.value);
        }
    }

    /**
     * Sets up the views that do not depend on the cart contents; the cart-dependent parts are
     * drawn later by rinfrescaTutto.
     */
    private void initView() {





        EditText edt = (EditText) findViewById(R.id.edtNoteCarrello);

        if (CityGram.getModulo("NOTECARRELLO")) {
            edt.setHint(Utility.mem().getLbl("PLACEHOLDERNOTECARRELLO"));
        } else
        {
            // When the notes module is off, the field is collapsed to zero height rather than
            // removed. The main button still reads its empty text.
            ViewGroup.LayoutParams params = edt.getLayoutParams();
            params.height = 0;
            edt.setLayoutParams(params);
        }

        customizzami();


        Button bttCambiaOra = (Button) findViewById(R.id.bttCambiaOra);
        bttCambiaOra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), OrarioActivity.class);
                startActivity(intent);
            }
        });

        ((Button) findViewById(R.id.bttCambiaOra)).setText(Utility.mem().getLbl("CAMBIA"));

        TextView txt = ((TextView) findViewById(R.id.txtTotali));
        txt.setText(Utility.mem().getLbl("TOTDAPAGARE"));

        // Html.fromHtml renders the footnote on a smaller second line under the total label.
        if (Utility.mem().ordine.getRichiedePesata().equals("1"))
            txt.setText(Html.fromHtml(Utility.mem().getLbl("TOTDAPAGARE") + "<br/><small>*" + Utility.mem().getLbl("TOTALERICHIEDEPESATA") + "</small>"));

        Button bttAddCoupon = (Button) findViewById(R.id.bttAddCoupon);

        Log.i("GINGU", "COUPON:" + CityGram.getModulo("COUPONSCONTO"));

        // The coupon button works only with the COUPONSCONTO module. Without it the button stays
        // in the layout but is invisible.
        if (CityGram.getModulo("COUPONSCONTO")) {
            bttAddCoupon.setText(Utility.mem().getLbl("HAICODICESCONTO"));
            bttAddCoupon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInputCoupon();
                }
            });
        } else
            bttAddCoupon.setVisibility(View.INVISIBLE);
    }

    private void showRequireLogin() {
        Utility.showLoginDialog(this, false);
    }

    /**
     * Coupon entry needs a logged user with a non-empty token; otherwise the login dialog opens.
     * The typed code is sent as a manual coupon, not an automatic one.
     */
    private void showInputCoupon() {
        Boolean logged = true;

        if (Utility.mem().getUserLogged(this) == null || "".equals(Utility.mem().getUserLogged(this).token)) {
            logged = false;
        }

        if (logged) {

            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);


            final EditText edt = new EditText(this);
            edt.setHint(Utility.mem().getLbl("INSERISCICODICE") + "...");

            ll.addView(edt);

            int color = Color.parseColor(Utility.mem().ColorBgBtn);


            new MaterialStyledDialog.Builder(CartActivity.this)
                    .setTitle(Utility.mem().getLbl("ADDCOUPONTITLE"))
                    .setDescription(Utility.mem().getLbl("ADDCOUPONDESCR"))
                    .setStyle(Style.HEADER_WITH_TITLE)
                    .setHeaderColorInt(color)
                    .setCustomView(ll, 20, 10, 20, 10)
                    .setPositiveText(Utility.mem().getLbl("APPLICA"))
                    .setNegativeText(Utility.mem().getLbl("ANNULLA"))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            tryToApplyCoupon(edt.getText().toString(), false);
                        }
                    }).show();
        } else
            showRequireLogin();
    }


    /**
     * Asks the getCoupon service for a coupon for the given code and the user's token, then hands
     * the reply to fillCoupon. isAuto marks coupons that come from the chosen time slot.
     */
    private void tryToApplyCoupon(final String couponCode, final Boolean isAuto) {


        // The no-connection message does not stop the request below from being sent.
        if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }

        AsyncHttpClient clientcoupon = new AsyncHttpClient(false, 80, 443);
        String token = "";

        if (Utility.mem().getUserLogged(this) != null)
            token = Utility.mem().getUserLogged(this).token;

        Log.i("GINGU","VERIFICAO COUPON");
        Log.i("GINGU",couponCode);


        // With neither a code nor a token there is nothing to ask, so only the redraw runs.
        if (couponCode.equals("") && token.equals("")) {

            rinfrescaTutto();
            return;
        }

        Log.i("GINGU","VADO COUPON");

        RequestParams params = new RequestParams();

        // Code and token go in the POST body; action, location and language go in the query
        // string.
        params.add("Codice", couponCode);
        params.add("token", token);

        Log.i("Codice",couponCode);

        Log.i("url", Utility.mem().urlService + "?action=getCoupon&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang);

        clientcoupon.post(Utility.mem().urlService + "?action=getCoupon&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Log.i("COUPON", responseString);


                fillCoupon(responseString, isAuto, couponCode);


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("GINGU", "ERROR");
                // The cart is drawn without the lookup, and the user is told of the connection.
                rinfrescaTutto();
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"), CartActivity.this);
            }

        });



    }

    /**
     * The first parse treats any JSON object that has an "error" key as a refusal; org.json
     * getString never returns null, so the presence of the key alone is enough. A successful reply
     * is an array, so the JSONObject constructor throws and the catch lets processing continue.
     */
    private void fillCoupon(String responseString, Boolean isAuto, String couponCode)
    {
        try {
            JSONObject jobj = new JSONObject(responseString);
            String errMessage = jobj.getString("error");
            if (errMessage != null) {
                Log.i("GINGU", "E' un errore");
                // Error messages are shown only for codes typed by the user. Automatic coupons and
                // empty lookups fail silently; the cart is drawn either way.
                if (!isAuto && !couponCode.equals("")) Utility.mem().showError(Utility.mem().getLbl("NONVALIDO"), CartActivity.this);
                rinfrescaTutto();
                return;
            }

        } catch (Exception e1) {
            // NON E' UN ERRORE, CONTINUA ELABORAZIONE
            Log.i("GINGU", "Non è un errore");
        }


        try {

            Log.i("GINGU","QUI COUNPON1");
            // Each array entry becomes a CouponItem. When several entries pass the check, each one
            // overwrites ordine.coupon and redraws the cart, so the last one wins. Example: two
            // valid entries give two redraws, and the second coupon is kept.
            JSONArray arrOrderData = new JSONArray(responseString);

            Log.i("GINGU","QUI COUNPON2");

            for (int i = 0; i < arrOrderData.length(); i++) {
                Log.i("GINGU","QUI COUNPON3");
                try {

                    CouponItem cp = new CouponItem();
                    cp.isAuto = isAuto;
                    cp.loadData(arrOrderData, i);

                    Log.i("GINGU","QUI COUNPON4");


                    // The coupon's minimum is checked against the order price as computed by
                    // calcolaPrice(true, false). Below that minimum the coupon is not stored, and
                    // the method draws the cart and returns before any later array entries are read.
                    if (cp.minValue > Utility.mem().ordine.calcolaPrice(true, false)) {

                        if (!isAuto && !couponCode.equals(""))

                            Utility.mem().showError(Utility.mem().getLbl("CODICEVALIDOMAIMPORTONONSUFFICIENTE").replace("[MINVALUE]", cp.minValue + ""), CartActivity.this);
                        rinfrescaTutto();
                        return;
                    }

                    Log.i("GINGU","QUI COUNPON5");

                    Utility.mem().ordine.coupon = cp;

                    rinfrescaTutto();
                }
                catch (Exception ei)
                {
                    Log.i("CITYPIZZA", "Error parse data coupon" + ei.getMessage() + "  " + ei.getStackTrace());
                    // An entry that fails to parse is logged and the cart is redrawn; the loop
                    // moves on to the next entry.
                    rinfrescaTutto();
                }
            }

           // An empty array leaves the current coupon unchanged and only redraws.
           if (arrOrderData.length()==0) rinfrescaTutto();

        } catch (Exception e) {
            // A reply that is neither an error object nor an array only causes a redraw.
            Log.i("ERRORE JsonARRAY", e.getMessage());
            rinfrescaTutto();
        }
    }

    /**
     * Returns true when checkout must stop. The amount and item minimums apply only to order types
     * other than TAKEAWAY and BUSINESS, but a delivery time is required for every order type.
     */
    private boolean checkMinimi() {

        if (Utility.mem().currentOrderType.equals("TAKEAWAY") || Utility.mem().currentOrderType.equals("BUSINESS")) {
            // PUO' CONTINUARE TUTTO VERIFICATO
        } else {
            // VERIFICA I MINIMI

            if (Utility.mem().NumMinPietanze>Utility.mem().ordine.getNumFoodPietanze())
            {
                Utility.mem().showError(Utility.mem().getLbl("AGGIUNGIALMENOPIETANZE").replace("[NUM]",Utility.mem().NumMinPietanze + ""), this);
                return true;
            }
            else
            if (Utility.mem().ImportoMinimo>Utility.mem().ordine.calcolaPrice(false,false))
            {
                Utility.mem().showError(Utility.mem().getLbl("AGGIUNGIALMENOIMPORTO").replace("[NUM]", Utility.getPriceFormat(Utility.mem().ImportoMinimo)), this);
                return true;
            }
        }

        // VERIFICA ORARIO ED EVENTUALMENTE CHIAMA PAGINA ORARIO
        if (Utility.mem().ordine.orario==null)
        {
            // performClick calls the listener even on a hidden button, as in the kiosk layout, so
            // the time picker opens whenever no time slot is set.
            findViewById(R.id.bttCambiaOra).performClick();
            return true;
        }

        return false;
    }

    /**
     * Applies the colours held in shared state as hex strings. Color.parseColor throws
     * IllegalArgumentException on malformed values, so each colour must be valid before this runs
     * from initView.
     */
    private void customizzami()
    {

        Log.i("GINGU","SONO IN CART");

        // The status bar colour can only be set from API 21, which is Lollipop, upward.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
        }


        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utility.mem().ColorTabBar)));


    TextView txt = ((TextView) findViewById(R.id.txtInfoOrario));
    txt.setBackgroundColor(Color.parseColor(Utility.mem().ColorTabBar));
    txt.setTextColor(Color.parseColor(Utility.mem().ColorBg));



    Button btt = (Button)findViewById(R.id.bttCambiaOra);

        btt.setTextColor(Color.parseColor(Utility.mem().ColorBgBtn));

        btt = (Button)findViewById(R.id.bttFinisciTutto);

        btt.setTextColor(Color.parseColor(Utility.mem().ColorBg));
        // The MULTIPLY filter tints the button's existing background drawable with the button
        // colour rather than replacing it.
        btt.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);

    ((TextView)findViewById(R.id.txtTotali)).setTextColor(Color.parseColor(Utility.mem().ColorText));
    ((TextView)findViewById(R.id.txtConsegna)).setTextColor(Color.parseColor(Utility.mem().ColorText));
    ((TextView)findViewById(R.id.txtAttesa)).setTextColor(Color.parseColor(Utility.mem().ColorText));

     Custom custom = new Custom();

    // Fonts and sizes are applied through Custom after the colours above have been set.
    custom.setFontText((TextView) findViewById(R.id.txtConsegna), true,16);
    custom.setFontText((TextView) findViewById(R.id.txtAttesa), false,16);
    custom.setFontTextLeaveColor(txt, false,14);
    custom.setFontButton((Button) findViewById(R.id.bttCambiaOra),true,16,true);
    custom.setFontButton((Button) findViewById(R.id.bttAddCoupon),true,18,true);
    custom.setFontText((TextView) findViewById(R.id.txtTotali), true, 22);
    custom.setFontText((TextView) findViewById(R.id.txtPriceTotal), true, 22);
    custom.setFontButton((Button) findViewById(R.id.bttFinisciTutto),true,24,true);
    custom.setCustomActionBar(getSupportActionBar());
}

}
