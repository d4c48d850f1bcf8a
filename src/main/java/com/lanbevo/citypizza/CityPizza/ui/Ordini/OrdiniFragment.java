/*
 * Shows the logged-in user's orders and, when the table-booking module is on, their table bookings
 * in one ListView, fetched from a web service. onCreateView checks for a user with a token, wires
 * the switch and the tab buttons, and starts loadData. loadData posts to the service and hands the
 * raw JSON to fillOrdini. fillOrdini rebuilds the shared ordini or prenotazioni list, binds a new
 * adapter and installs a click handler that sends unpaid orders to payment pages, offers to cancel
 * bookings, or opens the detail screen. The dialog field holds the current progress spinner and is
 * shared by loadData, fillOrdini and doAnnullaPreno, so each request creates it before its
 * callback dismisses it.
 */
package com.lanbevo.citypizza.CityPizza.ui.Ordini;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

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
import com.lanbevo.citypizza.CityPizza.Model.Ordine;
import com.lanbevo.citypizza.CityPizza.Model.Prenotazione;
import com.lanbevo.citypizza.CityPizza.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class OrdiniFragment extends Fragment {

    /**
     * Bundle keys under which newInstance stores its two strings; onCreate reads them back with
     * the same keys.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Rebuilt in place by fillOrdini on each orders load, after the switch filter, so it holds
     * exactly what the adapter shows and a click position indexes straight into it.
     */
    public List<Ordine> ordini = new ArrayList<Ordine>();
    /**
     * Rebuilt by fillOrdini on each bookings load with every parsed entry, and read by the
     * bookings click handler at click time.
     */
    public List<Prenotazione> prenotazioni = new ArrayList<Prenotazione>();
    /**
     * Spinner of the latest request; replaced by loadData and doAnnullaPreno, and dismissed by
     * fillOrdini or by a failure callback.
     */
    public ProgressDialog dialog;
    /**
     * Looked up from the view the first time fillOrdini runs and kept, so later loads rebind the
     * same ListView.
     */
    private ListView lv;

    /**
     * The framework recreates fragments through this no-argument constructor, so setup data has to
     * travel in the arguments Bundle.
     */
    public OrdiniFragment() {
        // Required empty public constructor
    }

    /**
     * Passes the two strings through the arguments Bundle, which the framework keeps across
     * recreation, rather than through constructor parameters.
     */
    public static OrdiniFragment newInstance(String param1, String param2) {
        OrdiniFragment fragment = new OrdiniFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the plain constructor; both fields
        // then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Starts an asynchronous POST for either the user's orders (tipo "ORDER") or their table
     * bookings (any other value). The parsed result arrives later through fillOrdini. The dialog
     * field is replaced on every call, so fillOrdini dismisses the spinner from the most recent load.
     */
    private void loadData(final View v, final String tipo) {
        Log.i("GINGU","CARICO ORDINI");
        // Created before the request so whichever callback runs has a spinner to dismiss.
        dialog = Utility.createProgressDialog(getContext());
        // Any value other than "ORDER" takes the bookings branch; the callers in this class pass
        // "ORDER" or "PRENO".
        if(tipo.equals("ORDER")) {
            if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
            }
            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
            RequestParams params = new RequestParams();
            params.add("token", Utility.mem().getUserLogged(getContext()).token);
            // Paging is fixed: the request asks for offset 0 with a limit of 100.
            params.add("start", "0");
            params.add("limit", "100");
            // Orders are scoped by location and language in the query string, while the token and
            // the paging values go in the POST body.
            client.post(Utility.mem().urlService + "?action=getOrdiniUser&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    Log.i("GINGU", "RESULT:" + response + Utility.mem().urlService);
                    // Hands the raw body to fillOrdini with the same tipo, which decides how it is
                    // parsed and which adapter is bound.
                    fillOrdini(response, v, tipo);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                    // The list keeps whatever it showed before and fillOrdini is not called; the
                    // spinner goes away and the user is told the request did not get through.
                    Log.i("GINGU", "ERROR");
                    dialog.dismiss();
                    Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
                }
            });
        }else{
            if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
            }
            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
            RequestParams params = new RequestParams();
            params.add("token", Utility.mem().getUserLogged(getContext()).token);
            params.add("start", "0");
            params.add("limit", "100");
            // The bookings action is sent with the language but without the location used for
            // orders.
            client.post(Utility.mem().urlService + "?action=getPrenotazioniTavolo&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    Log.i("GINGU", "RESULT:" + response + Utility.mem().urlService);
                    fillOrdini(response, v, tipo);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                    Log.i("GINGU", "ERROR");
                    dialog.dismiss();
                    Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
                }
            });
        }
    }


    /**
     * Rebuilds the list from a JSON array response, either orders ("ORDER") or table bookings (any
     * other type), and binds it to the shared ListView. The progress dialog created by loadData is
     * dismissed at the end even when parsing throws, so a malformed response still clears the
     * spinner.
     */
    private void fillOrdini(String response, final View v, final String tipo) {
        // The switch state is read at parse time, so the filter follows whatever the switch shows
        // when the response arrives.
        final Switch switchAperti = (Switch) v.findViewById(R.id.switchOrdiniAperti);
        try  {
            if(tipo.equals("ORDER")) {
                // Cleared before parsing so a reload replaces rather than appends; if the
                // JSONArray constructor throws, the list stays empty and no new adapter is bound.
                ordini.clear();
                JSONArray jsonlist = new JSONArray(response);
                for (int i = 0; i < jsonlist.length(); i++) {
                    // Each element is parsed in its own try, so one malformed entry is logged and
                    // skipped while the rest still load.
                    try {
                        Ordine ord = new Ordine();
                        ord.loadData(jsonlist, i);
                        // with the switch on, closed orders (status 4 and 5) are left out
                        if(switchAperti.isChecked() && !ord.status.equals("4") && !ord.status.equals("5") || !switchAperti.isChecked())
                            this.ordini.add(ord);
                        // Only the first element of the response is checked. An unpaid PayPal
                        // order whose payment is not already "IN VERIFICA" brings up a blocking
                        // prompt to retry the payment. This check does not depend on the switch
                        // filter, so the prompt can appear even when that order is left out of the
                        // list.
                        if(i==0 && ord.payType.nome.equals("PayPal") && ord.pagato.equals("0") && !ord.pagatoStatus.equals("IN VERIFICA")){
                            // The positive button opens the PayPal form for this order's id in the
                            // browser; no handler is attached to the negative button, and the
                            // prompt cannot be cancelled by tapping outside.
                            final Custom cu = new Custom();
                            new MaterialStyledDialog.Builder(getContext())
                                    .setDescription(cu.getCustomFont(Utility.mem().getLbl("Il tuo ordine di " + Utility.getPriceFormat(ord.total) + " risulta non pagato. Vuoi riprovare adesso il pagamento con PayPal?"),false))
                                    .setTitle(cu.getCustomFont(Utility.mem().getLbl("Ordine non pagato"),true))
                                    .setStyle(Style.HEADER_WITH_ICON)
                                    .setCancelable(false)
                                    .setIcon(R.drawable.done)
                                    .setHeaderColor(R.color.warning)
                                    .withDarkerOverlay(true)
                                    .setNegativeText(cu.getCustomFont(Utility.mem().getLbl("NO"),true))
                                    .setPositiveText(cu.getCustomFont("Si, paga ora",true))
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.mem().baseURL+"admin/formPayPal.php?IDLocation="+Utility.mem().location+"&IDOrdine="+ord.id));
                                            startActivity(browserIntent);
                                        }
                                    })
                                    .show();
                        }
                    }catch(Exception e){
                        Log.i("CITYPIZZA","Error parse data"+e.getMessage()+"  "+e.getStackTrace());
                    }
                }
                Log.i("GINUG","QUI ARRIVOOO");
                if(lv==null)
                    lv = (ListView) v.findViewById(R.id.listMessaggi);
                OrdiniAdapter adapter = new OrdiniAdapter(getContext(),ordini,100,R.layout.ordini_list_layout);
                lv.setAdapter(null);
                lv.setAdapter(adapter);
                // The listener is replaced on every load and reads ordini when clicked, so
                // position indexes the list that was just bound.
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Log.i("GINGU","CLICCATOOO");
                        final Ordine c = ordini.get(position);
                        // Branches are tried in order: unpaid PayPal or Stripe orders not yet in
                        // verification go straight to the payment page, unpaid ones in
                        // verification get a retry prompt, and anything else opens the detail
                        // screen. Every payment branch requires a non-admin role, so an admin
                        // always lands on the detail screen. Here the PayPal match is
                        // case-insensitive and by substring, unlike the exact "PayPal" check on
                        // the first element.
                        if(c.payType.nome.toUpperCase().contains("PAYPAL")
                                && c.pagato.equals("0") && !c.pagatoStatus.equals("IN VERIFICA") && !Utility.mem().getUserLogged(Utility.mem().ma).role.equals("admin")){
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.mem().baseURL+"admin/formPayPal.php?IDLocation="+Utility.mem().location+"&IDOrdine="+c.id));
                            startActivity(browserIntent);
                        }else if(c.payType.nome.toUpperCase().contains("STRIPE")
                                && c.pagato.equals("0") && !c.pagatoStatus.equals("IN VERIFICA") && !Utility.mem().getUserLogged(Utility.mem().ma).role.equals("admin")){
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.mem().baseURL+"admin/stripesyf/public/index.php?IDLocation="+Utility.mem().location+"&IDOrdine="+c.id));
                            startActivity(browserIntent);
                        }else if(c.payType.nome.toUpperCase().contains("PAYPAL")
                                && c.pagato.equals("0") && c.pagatoStatus.equals("IN VERIFICA") && !Utility.mem().getUserLogged(Utility.mem().ma).role.equals("admin")){
                            // An unpaid PayPal order in verification gets a prompt instead of a
                            // redirect; confirming reopens the same PayPal form the first branch
                            // uses.
                            final Custom cu = new Custom();
                            new MaterialStyledDialog.Builder(getContext())
                                    .setDescription(cu.getCustomFont(Utility.mem().getLbl("Il tuo ordine di " + Utility.getPriceFormat(c.total) + " risulta in verifica di pagamento. Se hai abbandonato la procedura di pagamento PayPal puoi riprovare subito, altrimenti attendi che PayPal ci comunichi la corretta registrazione della transazione. Finchè non accerteremo il pagamento, l'ordine non sarà considerato valido."),false))
                                    .setTitle(cu.getCustomFont(Utility.mem().getLbl("Ordine in verifica"),true))
                                    .setStyle(Style.HEADER_WITH_ICON)
                                    .setCancelable(false)
                                    .setIcon(R.drawable.done)
                                    .setHeaderColor(R.color.warning)
                                    .withDarkerOverlay(true)
                                    .setNegativeText("No")
                                    .setPositiveText("Si, paga ora")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.mem().baseURL+"admin/formPayPal.php?IDLocation="+Utility.mem().location+"&IDOrdine="+c.id));
                                            startActivity(browserIntent);
                                        }
                                    })
                                    .show();
                        }else if(c.payType.nome.toUpperCase().contains("STRIPE")
                                && c.pagato.equals("0") && c.pagatoStatus.equals("IN VERIFICA")
                                && !Utility.mem().getUserLogged(Utility.mem().ma).role.equals("admin")
                                && Utility.mem().ma.getResources().getString(R.string.isAggregatore)!=null){
                            final Custom cu = new Custom();
                            new MaterialStyledDialog.Builder(getContext())
                                    .setDescription(cu.getCustomFont(Utility.mem().getLbl("Il tuo ordine di " + Utility.getPriceFormat(c.total) + " risulta in verifica di pagamento. Se hai abbandonato la procedura di pagamento puoi riprovare subito, altrimenti attendi che il sistema di pagamento ci comunichi la corretta registrazione della transazione. Finchè non accerteremo il pagamento, l'ordine non sarà considerato valido."),false))
                                    .setTitle(cu.getCustomFont(Utility.mem().getLbl("Ordine in verifica"),true))
                                    .setStyle(Style.HEADER_WITH_ICON)
                                    .setCancelable(false)
                                    .setIcon(R.drawable.done)
                                    .setHeaderColor(R.color.warning)
                                    .withDarkerOverlay(true)
                                    .setNegativeText("No")
                                    .setPositiveText("Si, paga ora")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utility.mem().baseURL+"admin/stripesyf/public/index.php?IDLocation="+Utility.mem().location+"&IDOrdine="+c.id));
                                            startActivity(browserIntent);
                                        }
                                    })
                                    .show();
                        }else {
                            // The order travels as an extra under the key "Ordine", so Ordine must
                            // be Serializable or Parcelable for putExtra to accept it.
                            Intent intent = new Intent(Utility.mem().ma, DettaglioOrdineActivity.class);
                            intent.putExtra("Ordine", c);
                            startActivity(intent);
                        }
                    }
                });
            }else{
                    // Bookings are not filtered by the switch; every entry that parses is listed.
                    prenotazioni.clear();
                    JSONArray jsonlist = new JSONArray(response);
                    for (int i = 0; i < jsonlist.length(); i++) {
                        try {
                            Prenotazione prenotazione = new Prenotazione();
                            prenotazione.loadData(jsonlist, i);
                            this.prenotazioni.add(prenotazione);
                        }catch(Exception e){
                            Log.i("CITYPIZZA","Error parse data"+e.getMessage()+"  "+e.getStackTrace());
                        }
                    }
                    Log.i("GINUG","QUI ARRIVOOO:"+prenotazioni.size());
                    if(lv==null)
                        lv = (ListView) v.findViewById(R.id.listMessaggi);
                    PrenotazioniAdapter adapter = new PrenotazioniAdapter(getContext(),prenotazioni,100,R.layout.ordini_list_layout);
                    lv.setAdapter(null);
                    lv.setAdapter(adapter);
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Log.i("GINGU","CLICCATOOO");
                            final Prenotazione c = prenotazioni.get(position);
                            // Bookings already marked "ANNULLATA" ignore clicks; any other booking
                            // asks for confirmation before cancelling.
                            if(!c.status.equals("ANNULLATA")) {
                                final Custom cu = new Custom();
                                new MaterialStyledDialog.Builder(getContext())
                                        .setDescription(cu.getCustomFont(Utility.mem().getLbl("ANNULLAPRENOTAZIONEDESCR"), false))
                                        .setTitle(cu.getCustomFont(Utility.mem().getLbl("ANNULLAPRENOTAZIONETITLE"), true))
                                        .setStyle(Style.HEADER_WITH_ICON)
                                        .setCancelable(false)
                                        .setIcon(R.drawable.warning)
                                        .setHeaderColor(R.color.warning)
                                        .withDarkerOverlay(true)
                                        .setNegativeText(Utility.mem().getLbl("No"))
                                        .setPositiveText(Utility.mem().getLbl("Si, annulla"))
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                // v is passed on so the cancel flow can later reload
                                                // the bookings into this same view.
                                                doAnnullaPreno(c, v);
                                            }
                                        })
                                        .show();
                            }
                        }
                    });

            }
            }catch (Exception e){
            Log.i("ERRORE JsonARRAY", e.getMessage());
        }
        dialog.dismiss();
    }

    /**
     * Posts a cancellation for one booking by its idprenotazione. Once the success dialog is
     * closed, it reloads the bookings with loadData(v, "PRENO") so the list shows the new state.
     * The response body is only logged; any success callback shows the confirmation. On failure
     * the spinner is dismissed and the no-connection message is shown, with no reload.
     */
    private void doAnnullaPreno(Prenotazione c, final View v) {
        if (!Utility.hasConnectivity(Utility.mem().ma, true)) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        // Overwrites the shared dialog field; the callbacks below dismiss this spinner, and the
        // later reload through loadData creates its own.
        dialog = Utility.createProgressDialog(getContext());
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        RequestParams params = new RequestParams();
        params.add("token", Utility.mem().getUserLogged(getContext()).token);
        params.add("IDPrenotazione", c.idprenotazione);
        client.post(Utility.mem().urlService + "?action=deletePrenotazione&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                Log.i("GINGU", "RESULT:" + response + Utility.mem().urlService);
                // The spinner goes first, then a confirmation that cannot be cancelled, so the
                // user must press its button to start the reload.
                dialog.dismiss();
                final Custom cu = new Custom();
                new MaterialStyledDialog.Builder(getContext())
                        .setDescription(cu.getCustomFont(Utility.mem().getLbl("FATTO"), false))
                        .setTitle(cu.getCustomFont(Utility.mem().getLbl("PRENODELETEOK"), true))
                        .setStyle(Style.HEADER_WITH_ICON)
                        .setCancelable(false)
                        .setIcon(R.drawable.done)
                        .setHeaderColor(R.color.warning)
                        .withDarkerOverlay(true)
                        .setPositiveText(Utility.mem().getLbl("CHIUDI"))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                loadData(v, "PRENO");
                            }
                        })
                        .show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                Log.i("GINGU", "ERROR");
                dialog.dismiss();
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
            }
        });

    }

    /**
     * Tells a user without a valid session that this area needs an account; its only button
     * switches the main activity to the account tab.
     */
    private void showRequireLogin() {
        final Custom cu = new Custom();
        new MaterialStyledDialog.Builder(getContext())
                .setDescription(cu.getCustomFont(Utility.mem().getLbl("DESCRIZIONEAREARIS"),true))
                .setTitle(cu.getCustomFont(Utility.mem().getLbl("ACCEDIOENTRA"),false))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderColor(R.color.warning)
                .withDarkerOverlay(true)
                .setPositiveText(cu.getCustomFont(Utility.mem().getLbl("HOCAPITO"),true))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Utility.mem().ma.cambiaFragment(R.id.navigation_account);
                    }
                })
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is returned at the end and captured by every listener below, which
        // pass it to loadData so fillOrdini can find the switch and the ListView in it.
        View v = inflater.inflate(R.layout.fragment_ordini, container, false);
        // In the aggregator build (resource value "1") with a saved address, the address becomes
        // the action bar title and the bar is then hidden; on API 21 and newer the fullscreen flag
        // is also cleared from the window.
        if(getResources().getString(R.string.isAggregatore)!=null && getResources().getString(R.string.isAggregatore).equals("1")){
            if(!Utility.mem().myAddress.equals("")) {
                Utility.mem().ma.getSupportActionBar().setTitle(Utility.mem().myAddress);
                Utility.mem().ma.getSupportActionBar().hide();
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    Utility.mem().ma.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        final TextView txtTitleOrdini = (TextView) v.findViewById(R.id.txtTitle);

        Switch switchAperti = (Switch) v.findViewById(R.id.switchOrdiniAperti);
        // Toggling reloads orders from the service because the open-only filter is applied while
        // parsing in fillOrdini, not on the list already shown; the title then names which set is
        // listed.
        switchAperti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                loadData(v,"ORDER");
                if(isChecked)
                    txtTitleOrdini.setText(Utility.mem().getLbl("Ordini Attivi"));
                else
                    txtTitleOrdini.setText(Utility.mem().getLbl("Tutti gli ordini"));
            }
        });

        // With no user, or a user whose token is the empty string, the login prompt is shown and
        // no initial request is sent.
        if (Utility.mem().getUserLogged(getContext()) == null || "".equals(Utility.mem().getUserLogged(getContext()).token)) {
            showRequireLogin();
        } else {
            Log.i("GINGU","VADO AL CARICO ORDINI");
            // With the table-booking module on, the tab row for orders and bookings is shown;
            // otherwise it is made invisible and only orders are listed.
            if(CityGram.getModulo("PRENOTAZIONETAVOLI")){
                txtTitleOrdini.setText(Utility.mem().getLbl("ITUOIORDINIETAVOLI"));
                v.findViewById(R.id.tableLayoutTipo).setVisibility(View.VISIBLE);
                final Button bttOrdini = (Button) v.findViewById(R.id.bttOrdini);
                final Button bttPrenotazioni = (Button) v.findViewById(R.id.bttPrenotazioni);

                bttOrdini.setText(Utility.mem().getLbl("ORDINI"));
                bttPrenotazioni.setText(Utility.mem().getLbl("PRENOTAZIONI"));

                // The orders tab starts styled as selected, matching the initial ORDER load; the
                // bookings button keeps its default look until a tab is clicked.
                bttOrdini.setTextColor(Color.parseColor(Utility.mem().ColorBg));
                bttOrdini.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);

                // Each tab click styles its own button with the theme colours and tag 1, greys the
                // other one with tag 0, then loads its own kind of data.
                bttOrdini.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bttOrdini.setTextColor(Color.parseColor(Utility.mem().ColorBg));
                        bttOrdini.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
                        bttOrdini.setTag(new Integer(1));
                        bttPrenotazioni.setTextColor(Color.parseColor("#000000"));
                        bttPrenotazioni.getBackground().setColorFilter(Color.parseColor("#EEEEEE"), PorterDuff.Mode.MULTIPLY);
                        bttPrenotazioni.setTag(new Integer(0));
                        loadData(v,"ORDER");
                    }
                });

                bttPrenotazioni.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bttPrenotazioni.setTextColor(Color.parseColor(Utility.mem().ColorBg));
                        bttPrenotazioni.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
                        bttPrenotazioni.setTag(new Integer(1));
                        bttOrdini.setTextColor(Color.parseColor("#000000"));
                        bttOrdini.getBackground().setColorFilter(Color.parseColor("#EEEEEE"), PorterDuff.Mode.MULTIPLY);
                        bttOrdini.setTag(new Integer(0));
                        loadData(v,"PRENO");
                    }
                });
            }else{
                txtTitleOrdini.setText(Utility.mem().getLbl("ITUOIORDINI"));
                v.findViewById(R.id.tableLayoutTipo).setVisibility(View.INVISIBLE);
            }

            // The first load always fetches orders, whether or not the booking tabs are shown.
            loadData(v,"ORDER");
            Custom cu = new Custom();
            cu.setFontText(txtTitleOrdini,true,24);
        }
        return v;
    }




}
