/*
 * Shows one order, passed in the launching Intent under "Ordine", and lets an admin change its
 * status. onCreate reads the order, fills the text views and item list through initFields, then
 * applies theme colours and fonts in customizzami. When the logged user's role is "admin" and the
 * isAggregatore string reads "1", the floating button opens a status picker built by addButton. A
 * choice goes through a confirm dialog in changeStatusOrdine, then doCambiaStato posts it. On a
 * successful post the shared ordine field takes the new status and initFields redraws the screen
 * from it.
 */
package com.lanbevo.citypizza.CityPizza.ui.Ordini;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.lanbevo.citypizza.CityPizza.Carrello.CartAdapter;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Ordine;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.R;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.util.ArrayList;
import java.util.List;

public class DettaglioOrdineActivity extends AppCompatActivity {
    /**
     * The order on screen. addButton, doCambiaStato and initFields all read it, and doCambiaStato
     * overwrites its status after a successful update.
     */
    private Ordine ordine;
    /**
     * Replaced by the order's own pietanze list in initFields, and that same list is handed to the
     * CartAdapter.
     */
    public List<Pietanza> itemsCart=new ArrayList<>();
    /**
     * The status picker. It is assigned when the floating button is tapped, and any enabled status
     * button dismisses it before the confirm dialog opens.
     */
    Dialog dialogStatus;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dettaglio_ordine);

        Intent cIntent=getIntent();
        // Every later step dereferences this order, so the activity expects the extra to be
        // present.
        ordine=(Ordine)cIntent.getSerializableExtra("Ordine");

        initFields();


        customizzami();



        // The Calligraphy interceptor gives views SourceSansPro-Regular by default, and a view can
        // pick another font through the fontPath attribute.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());


        final FloatingActionButton fab = findViewById(R.id.floatingActionButton);
        // The colour is set both as background and as tint list, so ColorBgBtn shows on the
        // button.
        fab.setBackgroundColor(Color.parseColor(Utility.mem().ColorBgBtn));
        fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(Utility.mem().ColorBgBtn)));
        // The click listener is only attached when the user is an admin and the isAggregatore
        // resource reads "1".
        if (Utility.mem().getUserLogged(this).role.equals("admin")&&Utility.mem().ma.getResources().getString(R.string.isAggregatore)!=null&&Utility.mem().ma.getResources().getString(R.string.isAggregatore).equals("1")) {
            fab.show();
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One vertical column with 24 px side margins, holding one button per status.
                    LinearLayout layoutCust=new LinearLayout(DettaglioOrdineActivity.this);
                    layoutCust.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    ((ViewGroup.MarginLayoutParams) layoutCust.getLayoutParams()).setMargins(24, 0, 24, 0);
                    layoutCust.setOrientation(LinearLayout.VERTICAL);
                    // Each label is paired with the status code sent as IDStato: 1 received, 7
                    // confirmed, 2 in progress and 8 ready. Codes 3, 6 and 4 are added only when
                    // isAggregatore reads "0", and 5 cancelled always comes last.
                    addButton("Ordine Ricevuto","1",layoutCust);
                    addButton("Ordine Confermato","7",layoutCust);
                    addButton("In Lavorazione","2",layoutCust);
                    addButton("Pronto","8",layoutCust);
                    if (getResources().getString(R.string.isAggregatore) != null &&getResources().getString(R.string.isAggregatore).equals("0")) {
                        addButton("In Arrivo", "3", layoutCust);
                        addButton("In Ritardo","6",layoutCust);
                        addButton("Consegnato","4",layoutCust);
                    }
                    addButton("Annullato","5",layoutCust);
                    Custom cust=new Custom();

                    // The picker's only dialog button has an empty callback and just closes it;
                    // the actual change starts from a status button.
                    dialogStatus= new MaterialStyledDialog.Builder(DettaglioOrdineActivity.this)
                            .setDescription(cust.getCustomFont(Utility.mem().getLbl("SELEZIONACAMBIOSTATO"),false))
                            .setTitle(cust.getCustomFont(Utility.mem().getLbl("CAMBIASTATO"),true))
                            .setStyle(Style.HEADER_WITH_TITLE)
                            .setCustomView(layoutCust)
                            .setHeaderColor(R.color.darkGray)
                            .withDarkerOverlay(true)
                            .setPositiveText(cust.getCustomFont(Utility.mem().getLbl("Chiudi senza fare nulla"),true))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                }
                            })
                            .show();

                }
            });
        }
    }

    /**
     * Adds one status button to the picker, labelled through getLbl(txt). The button whose code
     * equals the order's current status is disabled and tinted with ColorDisabledBtn, so the
     * current status can't be sent again. For example, with status "2" the "In Lavorazione" button
     * is greyed. Every other button closes the picker and opens the confirm dialog, passing the
     * untranslated txt as the status name.
     */
    private void addButton(String txt, final String idStat,LinearLayout layoutCust)
    {
        Button btnStatOrd=new Button(this);
        btnStatOrd.setText(Utility.mem().getLbl(txt));btnStatOrd.setAllCaps(false);btnStatOrd.setTextColor(Color.parseColor(Utility.mem().ColorBg));
        // MULTIPLY tints the button's default background drawable instead of replacing it.
        btnStatOrd.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
        if (ordine.status.equals(idStat))
        {
            btnStatOrd.setEnabled(false);
            btnStatOrd.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorDisabledBtn), PorterDuff.Mode.MULTIPLY);
        }
        else {
            btnStatOrd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogStatus.dismiss();
                    changeStatusOrdine(idStat,txt);
                }
            });
        }
        layoutCust.addView(btnStatOrd);
    }

    /**
     * Asks for confirmation. The title comes from the STAICAMBIANDOSTATO label, with [NUOVOSTATO]
     * replaced by nomeStato. The positive button has no callback, so it only closes the dialog.
     * The negative button posts the change with sendNotifica "0", and the neutral one posts it
     * with "1".
     */
    private void changeStatusOrdine(final String idStato, String nomeStato)
    {
        Custom cust=new Custom();
        new MaterialStyledDialog.Builder(this)
                .setTitle(cust.getCustomFont(Utility.mem().getLbl("STAICAMBIANDOSTATO").replace("[NUOVOSTATO]",nomeStato),true))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderColor(R.color.warning)
                .withDarkerOverlay(true)
                .setPositiveText(cust.getCustomFont(Utility.mem().getLbl("ANNULLACAMBIOSTATO"),true))
                .setNegativeText(cust.getCustomFont(Utility.mem().getLbl("CAMBIASENZANOTIFICA"),true))
                .setNeutralText(cust.getCustomFont(Utility.mem().getLbl("CAMBIAEINVIANOTIFICA"),true))
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        doCambiaStato(idStato, "1");
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        doCambiaStato(idStato, "0");
                    }
                })
                .show();


    }

    /**
     * Sends the status change to the service. When there is no connectivity a message is shown
     * first, and the request is built and posted afterwards in either case.
     */
    private void doCambiaStato(String idStato,String sendNotifica)
    {
        if (!Utility.mem().hasConnectivity(Utility.mem().ma,true))
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"),Utility.mem().getLbl("DESCRNOCONN"));
        // The false flag keeps SSL certificate checks on; 80 and 443 are the HTTP and HTTPS ports.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        // Form fields: the service action, the order's location and id, the logged user's token,
        // the new status code and the "1"/"0" notification flag.
        RequestParams params = new RequestParams();
        params.add("action","updateStatoOrdine");
        params.add("IDLocation",ordine.idlocation);
        params.add("IDOrdine",ordine.id);
        params.add("token", Utility.mem().getUserLogged(this).token);
        params.add("IDStato",idStato);
        params.add("sendNotifica",sendNotifica);
        // The handler treats any 2xx response as success, whatever its body says.
        client.post(Utility.mem().urlService, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The in-memory order takes the new status, so the picker greys it from now on,
                // then the screen is redrawn from it.
                ordine.status=idStato;
                initFields();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.i("GINGU","ERROR LABEL");
                // Shown over this screen: the status stays as it was.
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"),Utility.mem().getLbl("DESCRNOCONN"),DettaglioOrdineActivity.this);
            }
        });
    }


    /**
     * Themes the screen. The status bar and action bar take ColorTabBar, the detail views take
     * ColorText and the price takes ColorPrice. Custom then sets fonts, at size 16 for the three
     * detail views and 18 for the total label and price.
     */
    private void customizzami()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // setStatusBarColor only takes effect while the window draws the system bar
            // backgrounds, and both calls need API 21, hence the version check.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
        }

        this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utility.mem().ColorTabBar)));

        ((TextView)findViewById(R.id.txtDataOra)).setTextColor(Color.parseColor(Utility.mem().ColorText));
        ((TextView)findViewById(R.id.txtAddress)).setTextColor(Color.parseColor(Utility.mem().ColorText));
        ((TextView)findViewById(R.id.txtPagamento)).setTextColor(Color.parseColor(Utility.mem().ColorText));
        ((TextView)findViewById(R.id.txtTotal)).setTextColor(Color.parseColor(Utility.mem().ColorText));
        ((TextView)findViewById(R.id.txtTotalprice)).setTextColor(Color.parseColor(Utility.mem().ColorPrice));

        Custom custom=new Custom();
        custom.setCustomActionBar(this.getSupportActionBar());
        custom.setFontTextLeaveColor((TextView)findViewById(R.id.txtDataOra),false,16);
        custom.setFontTextLeaveColor((TextView)findViewById(R.id.txtAddress),false,16);
        custom.setFontTextLeaveColor((TextView)findViewById(R.id.txtPagamento),false,16);
        custom.setFontTextLeaveColor((TextView)findViewById(R.id.txtTotal),true,18);
        custom.setFontTextLeaveColor((TextView)findViewById(R.id.txtTotalprice),true,18);
    }

    /**
     * Fills the views from ordine, from onCreate and again after each successful status update, so
     * every value shown follows the current field contents.
     */
    private void initFields()
    {
        TextView txtDataOra=(TextView)findViewById(R.id.txtDataOra);
        // The default header is the customer name in ColorTabBar, then the location, then the
        // order date.
        txtDataOra.setText(Html.fromHtml("<b><font color='" + Utility.mem().ColorTabBar + "'>" + ordine.nominativo + "</font></b><br/><b>" + ordine.location + "</b><br/>" + Utility.mem().getLbl("ORDINEDEL") + ": " + ordine.dataora));
        // With a non-empty link, the header becomes the date plus an underlined tracking label,
        // and tapping it opens the link through ACTION_VIEW.
        if (!ordine.link.equals("")) {
            txtDataOra.setText(Html.fromHtml(Utility.mem().getLbl("ORDINEDEL") + ": <b>" + ordine.dataora +
                    "</b> - <u>"+Utility.mem().getLbl("SEGUIILTUOORDINE")+"</u>"));
            txtDataOra.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent vIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ordine.link));
                    startActivity(vIntent);
                }
            });
        }
        ((TextView)findViewById(R.id.txtAddress)).setText(Html.fromHtml(Utility.mem().getLbl("CONSEGNAA") + ": <b>" + ordine.address + "</b>"));
        TextView txtPagamento=(TextView)findViewById(R.id.txtPagamento);
        // The time slot in bold, then the payment type. The note line is appended only when the
        // note isn't empty.
        String strPagamento="<b>" + ordine.orario.value + "</b><br/>" + Utility.mem().getLbl("Pagamento e consegna") + ": <b>" + ordine.payType.nome + "</b>";
        if (!ordine.note.equals(""))
            strPagamento+="<br/>"+Utility.mem().getLbl("NOTE")+": "+ordine.note;
        txtPagamento.setText(Html.fromHtml(strPagamento));

        ((TextView)findViewById(R.id.txtTotalprice)).setText(Utility.getPriceFormat(ordine.total));
        ((TextView)findViewById(R.id.txtTotal)).setText(Utility.mem().getLbl("TOTDAPAGARE"));

        // The coins line is only written when coins is above zero; otherwise the view keeps
        // whatever text it already had.
        if (ordine.coins>0)
            ((TextView)findViewById(R.id.txtCoinsGuadagnati)).setText(Utility.mem().getLbl("COINSGUADAGNATI")+": "+ordine.coins+"\uD83D\uDCB0");

        // Any exception while binding the list is logged under "ERRORE JsonARRAY" and the rest of
        // the screen stays as filled.
        try {
            final ListView listContenutoOrdine = (ListView)findViewById(R.id.listContenutoOrdine);
            itemsCart=ordine.pietanze;
            listContenutoOrdine.setAdapter(new CartAdapter(this, itemsCart,100, R.layout.cartitem_list_layout, true));
            // The listener body is empty, so tapping an item does nothing.
            listContenutoOrdine.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                }
            });




        }
        catch (Exception exc)
        {
            Log.i("ERRORE JsonARRAY",exc.getMessage());
        }
    }
}
