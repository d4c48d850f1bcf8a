/*
 * Builds the account page of the app's bottom navigation. When a stored user with a token exists,
 * it shows that user's details in a list: rows come first from the local user, then from a coin
 * and credit request, then from an admin request for managed locations, and the list is bound only
 * after the last of these finishes. Otherwise it shows the register, login and password recovery
 * buttons. With the LOGINFACEBOOK module on, a Facebook login button is set up on either layout,
 * and a Facebook session without an app login leads to a phone prompt that hands the Facebook data
 * to Utility.checkLogin. Most of the state it uses is the shared Utility.mem() object: the user,
 * labels, colours, service URL and the main activity.
 */
package com.lanbevo.citypizza.CityPizza.ui.Account;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.User;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Ordine;
import com.lanbevo.citypizza.CityPizza.Model.UserDetail;
import com.lanbevo.citypizza.CityPizza.R;
import com.lanbevo.citypizza.CityPizza.SpinWheel.SpinWheelActivity;
import com.lanbevo.citypizza.CityPizza.Utente.InvitaAmicoActivity;
import com.lanbevo.citypizza.CityPizza.Utente.RegistratiActivity;
import com.lanbevo.citypizza.CityPizza.Utente.UserDetailListAdapter;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountFragment extends Fragment {
    /**
     * Rows shown in the logged-in list, in this order: base rows, then COIN, CREDITO and
     * INVITAAMICOSMS, then one LOCALEADMIN row per managed location. The field is final and
     * reused, so fillAllData must clear it before a rebuild, and the async callbacks only append
     * to it.
     */
    final List<UserDetail> dettagli = new ArrayList<UserDetail>();
    /**
     * The view that sistemaButtonFb searches for its buttons; set on both branches of
     * onCreateView.
     */
    View crtView;
    /**
     * Set only by initUserLogged; fillData looks up the ListView through it, so the row chain must
     * start only after the logged-in layout is inflated.
     */
    View generalView;
    /**
     * Created in initFacebook only when LOGINFACEBOOK is on; the LoginButton callback is
     * registered on it and onActivityResult forwards to it.
     */
    private CallbackManager callbackManager;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public AccountFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     */
    public static AccountFragment newInstance(String param1, String param2) {
        // Packs the two strings into the arguments bundle, which onCreate reads back into mParam1
        // and mParam2.
        AccountFragment fragment = new AccountFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the empty constructor, so both
        // fields stay null then.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = null;

        // "Logged" means a stored user whose token is not the empty string; a stored user with an
        // empty token gets the login layout.
        if(Utility.mem().getUserLogged(getContext())!=null && !Utility.mem().getUserLogged(getContext()).token.equals(""))
        {
            view = initUserLogged( inflater, container);
            crtView = view;
            // Facebook setup runs after crtView is assigned, because sistemaButtonFb and the login
            // button lookups depend on the inflated view.
            initFacebook(view);

            // Only the logged-in layout has the bttEsci button that sistemaButtonFb toggles, so it
            // is not called on the other branch.
            sistemaButtonFb();
        }
        else
        {
            view = initUserNotLogged( inflater, container);
            crtView = view;
            initFacebook(view);

        }


        // In aggregator mode, once an address is known, the action bar gets the address as its
        // title and is then hidden. On Lollipop and later the window's fullscreen flag is also
        // cleared. With an empty address the bar is left as it is.
        if(getResources().getString(R.string.isAggregatore)!=null && getResources().getString(R.string.isAggregatore).equals("1")){
            if(!Utility.mem().myAddress.equals(""))
            {
                Utility.mem().ma.getSupportActionBar().setTitle(Utility.mem().myAddress);
                Utility.mem().ma.getSupportActionBar().hide();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Utility.mem().ma.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        }

        container.invalidate();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("GINGU","ONACTIVITYRESULT");
        Log.i("GINGU",Utility.mem().ma+"");

        // Hands the result back to the Facebook CallbackManager so the LoginButton callback fires.
        // callbackManager is set only when LOGINFACEBOOK is enabled, so without that module it is
        // null and this call throws a NullPointerException.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // Logged after the Facebook manager has handled the result, then the default handling
        // runs.
        Log.v("GINGU", "onActivityResult called requestCode " + requestCode + " resultCode " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void sistemaButtonFb(){
        // Shows one of the two exit routes. With no Facebook token the app's own Esci button is
        // visible and the Facebook button is hidden. With a token the Facebook button is shown
        // instead, since logging out through it is what the token tracker in fetchProfile reacts
        // to.
        if(CityGram.getModulo("LOGINFACEBOOK")) {
            if (AccessToken.getCurrentAccessToken() == null) {
                crtView.findViewById(R.id.bttEsci).setVisibility(View.VISIBLE);
                crtView.findViewById(R.id.login_button).setVisibility(View.INVISIBLE);
            } else {
                crtView.findViewById(R.id.login_button).setVisibility(View.VISIBLE);
                crtView.findViewById(R.id.bttEsci).setVisibility(View.INVISIBLE);
            }
        }
    }

    private void fetchProfile(){

        // Asks Facebook for the current user's profile; the phone prompt appears only from inside
        // the reply.
        Log.i("GINGU", "ACCESS FB:" + AccessToken.getCurrentAccessToken());

        GraphRequest request = GraphRequest.newMeRequest(

                AccessToken.getCurrentAccessToken(),

                new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // Built on each Graph reply; when the Facebook token becomes null it logs
                        // out the app user and switches to the home tab, which ties a Facebook
                        // logout to an app logout.
                        AccessTokenTracker tracker = new AccessTokenTracker()
                        {
                            @Override
                            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken)
                            {
                                if (currentAccessToken == null)
                                {
                                    Log.i("GINGU", "LOGOUT FACEBOOOOK");
                                    Utility.mem().logoutUser();
                                    Utility.mem().ma.cambiaFragment(R.id.navigation_home);

                                }
                            }
                        };
                        try {


                            // The prompt is shown only when the app has no usable login yet and a
                            // Facebook token is present; an already logged-in user gets nothing
                            // from the reply.
                            if(Utility.mem().getUserLogged(getContext())==null || Utility.mem().getUserLogged(getContext()).token.equals("")){

                                if(AccessToken.getCurrentAccessToken()!=null)
                                {
                                    Custom custom = new Custom();
                                    LinearLayout ll = new LinearLayout(Utility.mem().ma);
                                    ll.setOrientation(LinearLayout.VERTICAL);

                                    final EditText edt = new EditText(Utility.mem().ma);
                                    edt.setHint(Utility.mem().getLbl("PHONE") + "...");

                                    ll.addView(edt);
                                    // Color.parseColor throws on a malformed colour string; that
                                    // lands in the outer catch and only a log line is written.
                                    int color = Color.parseColor(Utility.mem().ColorBgBtn);
                                    MaterialStyledDialog dialog = new MaterialStyledDialog.Builder(Utility.mem().ma)
                                            .setTitle(custom.getCustomFont(Utility.mem().getLbl("PRENDITELTITLE"), true))
                                            .setDescription(custom.getCustomFont(Utility.mem().getLbl("PRENDITELBODY"), false))
                                            .setStyle(Style.HEADER_WITH_TITLE)
                                            .setHeaderColorInt(color)
                                            .setCustomView(ll, 20, 10, 20, 10)
                                            .setPositiveText(custom.getCustomFont(Utility.mem().getLbl("ENTRA"), true))
                                            .setNegativeText(custom.getCustomFont(Utility.mem().getLbl("ANNULLA"), true))
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    try {

                                                        // Passes empty username and password with the
                                                        // FACEBOOK method, plus the Facebook id, token,
                                                        // names, email and the phone typed in the prompt.
                                                        // getString throws when a field such as email is
                                                        // missing from the reply, and object is null when
                                                        // the request failed; either case ends in the catch
                                                        // below with no login.
                                                        Utility.checkLogin(Utility.mem().ma, "", "", false, "FACEBOOK", object.getString("id"), AccessToken.getCurrentAccessToken().getToken(),
                                                                object.getString("first_name"), object.getString("last_name"), object.getString("email"), edt.getText().toString());


                                                    } catch (Exception e) {
                                                        Log.i("GINGU", "FACEBOOK: " + e.getMessage());
                                                    }
                                                }
                                            })
                                            .show();
                                }


                            }
                        }
                        catch(Exception e )
                        {
                            Log.i("GINGU", "FACEBOOK: " + e.getMessage());
                        }
                    }
                });

        Bundle parameters = new Bundle();

        // These are the fields asked for; first_name, last_name and email must come back for the
        // login call above to succeed.
        parameters.putString("fields", "id,name,link,email,first_name,last_name");

        request.setParameters(parameters);

        // Runs off the calling thread; the callback fires later, possibly after the user has left
        // the page.
        request.executeAsync();

    }

    private void initFacebook(final View view) {

        Log.i("GINGU", "PROVO MOSTRO BOTTONE FRAGMENT");
        // Without the LOGINFACEBOOK module nothing here runs, callbackManager stays null and the
        // login button keeps its layout visibility.
        if(CityGram.getModulo("LOGINFACEBOOK")) {
            Log.i("GINGU", "MOSTRO BOTTONE");
            view.findViewById(R.id.login_button).setVisibility(View.VISIBLE);
            // Callback registration

            callbackManager = CallbackManager.Factory.create();

            LoginButton loginButton = (LoginButton) view.findViewById(R.id.login_button);

            loginButton.setReadPermissions("user_friends");
            loginButton.setReadPermissions("public_profile");
            loginButton.setReadPermissions("email");

            // Ties the login flow to this fragment, so the result arrives in this fragment's
            // onActivityResult and is forwarded to callbackManager.
            loginButton.setFragment(this);

            loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.i("GINGU", "FACBOOOOOOOOOOOO LOGIN");
                    Log.i("GINGU", loginResult.getAccessToken().getUserId());

                    // Refreshes the cached Facebook profile; the app login itself comes from
                    // fetchProfile.
                    Profile.fetchProfileForCurrentAccessToken();

                    fetchProfile();

                }

                @Override
                public void onCancel() {
                    Log.i("GINGU", "FACEBOOK CANCEL");
                }

                @Override
                public void onError(FacebookException error) {
                    Log.i("GINGU", "FACBOOOOOOOOOOOO ERROR");
                }
            });

            // Also called at setup, so a Facebook session left over from before shows the phone
            // prompt when a user who is not logged in opens the page.
            fetchProfile();
        }
    }

    /**
     * Resets the detail list to the base rows: email, phone, address and, when the user has one,
     * the pickup point. Every row added later is appended after these.
     */
    private void fillAllData(User u){
        // Clearing first is what lets a rebuild after a save start again from the base rows.
        dettagli.clear();
        UserDetail dett = new UserDetail();
        dett.type = "EMAIL";
        dett.icon = R.drawable.email;
        dett.value = u.email;
        dettagli.add(dett);
        dett = new UserDetail();
        dett.type = "PHONE";
        dett.icon = R.drawable.phone;
        dett.value = u.phone;
        dettagli.add(dett);
        dett = new UserDetail();
        dett.type = "ADDRESS";
        dett.icon = R.drawable.address;
        dett.value = u.address;
        dettagli.add(dett);
        // The pickup point row is added only when a pickup point exists and its name is not empty.
        if(u.puntoConsegna!=null && !u.puntoConsegna.nome.equals("")) {
            dett = new UserDetail();
            dett.type = "PUNTOCONSEGNA";
            dett.icon = R.drawable.address;
            dett.value = u.puntoConsegna.nome;
            dettagli.add(dett);
        }

    }

    private View initUserLogged(LayoutInflater inflater, ViewGroup container){
        generalView = inflater.inflate(R.layout.activity_user_logged, container, false);
        TextView tit = generalView.findViewById(R.id.txtTitle);
        tit.setTextColor(Color.parseColor(Utility.mem().ColorText));

        // Read again rather than passed in, so the title and rows reflect the stored user at
        // inflate time.
        User u = Utility.mem().getUserLogged(getContext());
        tit.setText( u.nome);
        fillAllData(u);
        // Starts the row chain. With COINPREMI the chain is getUser, then controllaSeAdmin, then
        // fillData; without it, controllaSeAdmin, then fillData. Until the last step finishes, the
        // ListView has no adapter and shows nothing.
        if(CityGram.getModulo("COINPREMI")) {
            caricaPrimaIDettagli();
        } else {
            controllaSeAdmin();
        }

        final Button bttEsci = generalView.findViewById(R.id.bttEsci);
        bttEsci.setText(Utility.mem().getLbl("ESCI"));
        bttEsci.setTextColor(Color.parseColor(Utility.mem().ColorTxtBtnTrasparent));
        // MULTIPLY tints the button's existing background drawable with the theme background
        // colour instead of replacing it.
        bttEsci.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBg), PorterDuff.Mode.MULTIPLY);
        bttEsci.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 Custom custom = new Custom();


                // Logout needs a confirmation; cancelling leaves the session untouched.
                new MaterialStyledDialog.Builder(getContext())
                        .setDescription(custom.getCustomFont(Utility.mem().getLbl("CONFERMALOGOUT"), false))
                        .setTitle(custom.getCustomFont(Utility.mem().getLbl("USCIRE"), true))
                        .setStyle(Style.HEADER_WITH_TITLE)
                        .setIcon(R.drawable.warningb)
                        .setHeaderColor(R.color.warning)
                        .withDarkerOverlay(true)
                        .setPositiveText(custom.getCustomFont(Utility.mem().getLbl("ESCI"), true))
                        .setNegativeText(custom.getCustomFont(Utility.mem().getLbl("ANNULLA"), true))

                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Clears the stored user first, so the home page sees a logged-out
                                // state when it loads.
                                Utility.mem().logoutUser();
                                Utility.mem().ma.cambiaFragment(R.id.navigation_home);
                            }
                        })
                        .show();

            }
        });

        final Button bttCambiaPwd = generalView.findViewById(R.id.bttCambiaPwd);

        bttCambiaPwd.setTextColor(Color.parseColor(Utility.mem().ColorTxtBtnTrasparent));
        bttCambiaPwd.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBg), PorterDuff.Mode.MULTIPLY);
        bttCambiaPwd.setText(Utility.mem().getLbl("RECPWD"));

        bttCambiaPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Password recovery is shown here even for a logged-in user, under the RECPWD
                // label.
                Utility.showLoginRecuperaPassword(getContext());
            }
        });

        Custom custom = new Custom();
        custom.setFontText(tit, true, 24);
        custom.setFontButton(bttCambiaPwd, true, 24,true);
        custom.setFontButton(bttEsci, false, 24,true);

        return generalView;
    }

    private void caricaPrimaIDettagli(){
        // The no-connection message is shown, but the request below is still sent.
        if(!Utility.hasConnectivity(Utility.mem().ma,true)){
            Utility.mem().showMSG( Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }

        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        RequestParams rp = new RequestParams();
        // The token identifies the user; the reply is expected as a JSON array whose first object
        // holds TotCoins and TotCredito.
        rp.add("token", Utility.mem().getUserLogged(getContext()).token);
        client.post(Utility.mem().urlService+"?action=getUser", rp, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode,Header[] headers, String str) {
                Log.i("GINGUUSER", "RESULT:" + str+Utility.mem().urlService);
                try {
                    JSONArray array = new JSONArray(str);
                    // An empty array adds no coin, credit or invite rows, but the chain still
                    // moves on to the admin check.
                    if(array.length()>0) {
                        UserDetail dett = new UserDetail();
                        dett.type = "COIN";
                        dett.icon = R.drawable.salvadanaio;
                        String coins = array.getJSONObject(0).getString("TotCoins");
                        // Integer.parseInt throws on a non-numeric "TotCoins". The catch below
                        // then still calls controllaSeAdmin, so the rows gathered so far are
                        // shown.
                        Utility.mem().u.coins = Integer.parseInt(coins);
                        dett.value = Utility.mem().getLbl("COINSCOLLEZIONATI") + " \ud83d\udc49 " + array.getJSONObject(0).getString("TotCoins");
                        dettagli.add(dett);
                        dett = new UserDetail();
                        dett.type = "CREDITO";
                        dett.icon = R.drawable.salvadanaio;
                        // parseDouble throws on a non-numeric TotCredito. By then the COIN row is
                        // already in the list, so after the catch the list shows coins without a
                        // credit row.
                        Double dCredito = Double.parseDouble(array.getJSONObject(0).getString("TotCredito"));
                        Utility.mem().u.credito = dCredito;

                        // The credit row appears only for a positive credit. With an assumed
                        // minimum of 10 and maximum of 20: a credit of 25 gives a green row with
                        // the usable-maximum note; 15 gives a green row without it; 4 gives an
                        // orange row saying 6 is still missing; 0 gives no row.
                        if (dCredito > 0) {
                            if(dCredito>=Utility.mem().mincashbackCredito) {
                                String valueText = Utility.mem().getLbl("CREDITORESIDUO")+" \ud83d\udc49 " + Utility.getPriceFormat(dCredito);
                                if(dCredito.doubleValue()>Utility.mem().maxcashbackCredito){
                                    // The value carries HTML tags around the note; [MAX] is
                                    // replaced by the formatted maximum.
                                    valueText += "<br/><small>"+ Utility.mem().getLbl("MAXCREDITOUSABILE").replace("[MAX]", Utility.getPriceFormat(Utility.mem().maxcashbackCredito)  )+ "</small>";
                                }
                                dett.value = valueText;
                                dett.color = "#007506";
                            } else {

                                // The missing amount is minimum minus credit, formatted as a price
                                // and put in place of [IMPORTO].
                                dett.value = Utility.mem().getLbl("TIMANCANOANCORA").replace("[IMPORTO]",Utility.getPriceFormat( Utility.mem().mincashbackCredito - dCredito.doubleValue() ));
                                dett.color = "#d68100";
                            }
                            dettagli.add(dett);
                        }


                        // The invite row needs both this module and a non-empty server reply,
                        // since it sits inside the array check.
                        if(CityGram.getModulo("INVITAAMICOSMS")) {
                            UserDetail detail = new UserDetail();
                            detail.type = "INVITAAMICOSMS";
                            detail.icon = R.drawable.salvadanaio;
                            detail.value = Utility.mem().getLbl("INVITAAMICOSMS");
                            dettagli.add(detail);
                        }
                    }

                    // controllaSeAdmin always ends in fillData. That makes this the point where
                    // the list finally reaches the ListView on the COINPREMI path.
                    controllaSeAdmin();


                } catch (Exception  e){
                    Log.i("ERRORE JsonARRAY", e.getMessage() );
                    // An unreadable reply still binds the rows gathered so far, unless the page
                    // has already been left.
                    if (isAdded()) controllaSeAdmin();
                }

            }



            @Override
            public void onFailure(int statusCode,Header[] headers, String res, Throwable t) {
                Log.i("GINGU", "ERROR");
                Utility.mem().showMSG( Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
                // The rows gathered so far are still bound, as after a reply, unless the page has
                // already been left.
                if (isAdded()) controllaSeAdmin();
            }
        });
    }

    private void controllaSeAdmin(){
        // The admin request is made only in aggregator mode for a stored user whose role is
        // exactly "admin"; any other user goes straight to fillData.
        if(getResources().getString(R.string.isAggregatore)!=null && getResources().getString(R.string.isAggregatore).equals("1") &&  Utility.mem().getUserLogged(Utility.mem().ma)!=null && Utility.mem().getUserLogged(Utility.mem().ma).role.equals("admin"))   {
            if(!Utility.hasConnectivity(Utility.mem().ma,true)){
                Utility.mem().showMSG( Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
            }
            // The first argument keeps SSL certificate checking on in this client.
            AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

            RequestParams rp = new RequestParams();
            rp.add("token", Utility.mem().getUserLogged(getContext()).token);
            // Returns the locations this admin manages; the same token as the user requests is
            // sent.
            client.post(Utility.mem().urlService + "?action=getLocaliByAdminUser", rp,  new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String str) {
                    Log.i("GINGUUSER", "RESULT:" + str + Utility.mem().urlService);
                    try {
                        JSONArray arrayServiziAttivi = new JSONArray(str);
                        // Each object becomes one LOCALEADMIN row: value holds the active flag
                        // that changeServizioAttivo reads, extraData the location id sent when
                        // toggling, and nome the location name.
                        for(int nServ=0;nServ<arrayServiziAttivi.length();nServ++) {
                            UserDetail detail = new UserDetail();
                            detail.type = "LOCALEADMIN";
                            detail.icon = R.drawable.ic_home_black_24dp;
                            detail.value =  arrayServiziAttivi.getJSONObject(nServ).getString("ServizioAttivo");
                            detail.extraData = arrayServiziAttivi.getJSONObject(nServ).getString("IDLocation");
                            detail.nome = arrayServiziAttivi.getJSONObject(nServ).getString("Name");
                            dettagli.add(detail);
                        }
                    } catch (Exception e){
                        // Rows added before a bad entry stay in the list; the loop simply stops
                        // there.
                        Log.i("GINGU", "ERROR" + e.getMessage());
                    }
                    // Runs on both a good and an unreadable reply, so the list is always bound
                    // after a successful request.
                    fillData();
                 }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    Log.i("GINGU", "ERROR");
                    Utility.mem().showMSG( Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
                    // The rows gathered so far are still shown, unless the page has already been
                    // left.
                    if (isAdded()) fillData();
                }
            });
        }else {
            fillData();
        }
    }

    private void fillData(){
        // Called at the end of every chain, each time with a new adapter over the same dettagli
        // list.
        ListView lv = generalView.findViewById(R.id.listUserDetail);
        UserDetailListAdapter adapter = new UserDetailListAdapter(getContext(), dettagli, 100, R.layout.userdetail_list_layout);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                Log.i("GINGU","CLICCATOOO");
                // The clicked position indexes dettagli directly, which holds because the adapter
                // is built over this list in the same order.
                final UserDetail c = dettagli.get(position);
                // The row type decides the action. COIN opens the spin wheel only with
                // COINSPINWHEEL on; INVITAAMICOSMS opens the invite screen; PHONE and ADDRESS open
                // an edit prompt; LOCALEADMIN opens the service toggle. EMAIL, CREDITO and
                // PUNTOCONSEGNA rows do nothing.
                if(c.type.equals("COIN")){
                    if(CityGram.getModulo("COINSPINWHEEL")) {
                        Log.i("GINGU", "SPINNNNN");
                        // A fresh order is placed in the shared state before the wheel opens, so
                        // the wheel does not start from any earlier order.
                        Utility.mem().ordine = new Ordine();
                        Intent intent = new Intent(FacebookSdk.getApplicationContext(), SpinWheelActivity.class);
                        startActivity(intent);
                    }
                } else if(c.type.equals("INVITAAMICOSMS")){
                    Intent intent = new Intent(FacebookSdk.getApplicationContext(), InvitaAmicoActivity.class);
                    startActivity(intent);
                } else if(c.type.equals("PHONE") || c.type.equals("ADDRESS") ) {
                    Log.i("GINGU","MODIFICHIAMOOOO");
                    Custom custom = new Custom();
                    LinearLayout ll = new LinearLayout(Utility.mem().ma);
                    ll.setOrientation(LinearLayout.VERTICAL);

                    final EditText edt = new EditText(Utility.mem().ma);
                    // The prompt is filled from the in-memory user, not from the row's value.
                    if(c.type.equals("PHONE")) {
                        edt.setText(Utility.mem().u.phone);
                    }
                    else if(c.type.equals("ADDRESS")) {
                        edt.setText(Utility.mem().u.address);
                    }
                    ll.addView(edt);
                    int color = Color.parseColor(Utility.mem().ColorBgBtn);
                    MaterialStyledDialog dialog = new MaterialStyledDialog.Builder(Utility.mem().ma)
                            .setTitle(custom.getCustomFont(Utility.mem().getLbl(c.type), true))
                            .setStyle(Style.HEADER_WITH_TITLE)
                            .setHeaderColorInt(color)
                            .setCustomView(ll, 20, 10, 20, 10)
                            .setPositiveText(custom.getCustomFont(Utility.mem().getLbl("SALVA"), true))
                            .setNegativeText(custom.getCustomFont(Utility.mem().getLbl("ANNULLA"), true))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // The edit changes the in-memory user before the request; a
                                    // failed save leaves the new value in memory but not on the
                                    // server or in the stored copy.
                                    if(c.type.equals("PHONE")) {
                                        Utility.mem().u.phone = edt.getText().toString();
                                    }
                                    else if(c.type.equals("ADDRESS")) {
                                        Utility.mem().u.address = edt.getText().toString();
                                    }
                                    salvaUtente();
                                }
                            })
                            .show();

                } else if(c.type.equals("LOCALEADMIN") ) {
                    changeServizioAttivo(c);

                }
            }
        });
    }

    private void changeServizioAttivo(final UserDetail detail) {
        String titolo = "";
        String sottotitolo = "";

        // A value of "1" means the service is active, so the dialog offers to turn it off; any
        // other value offers to turn it on.
        if (detail.value.equals("1")) {
            //attivoServizio
            titolo = Utility.mem().getLbl("DISATTIVASERVIZIO");
            sottotitolo = Utility.mem().getLbl("VUOIDISATTIVARESERVIZIO");
        } else {
            //noattivoServizio
            titolo = Utility.mem().getLbl("ATTIVASERVIZIO");
            sottotitolo = Utility.mem().getLbl("VUOIATTIVARESERVIZIO");
        }

        Custom custom = new Custom();
        new MaterialStyledDialog.Builder(getContext())
                .setDescription(custom.getCustomFont(sottotitolo,false))
                .setTitle(custom.getCustomFont(titolo,true))
                .setStyle(Style.HEADER_WITH_TITLE)
                .setCancelable(true)
                .setHeaderColor(R.color.warning)
                .withDarkerOverlay(true)
                .setNegativeText(custom.getCustomFont(Utility.mem().getLbl("ANNULLA"),false))
                .setPositiveText(custom.getCustomFont(Utility.mem().getLbl("CONFERMA"),false))


                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The value read here is the one from when the list was built, not a fresh
                        // server value.
                        attivaDisattivaServizio(detail.value, detail.extraData);
                    }
                })
                .show();

    }

    private void attivaDisattivaServizio(String old, String IDLocation) {
        // The new value is the opposite of the old: "1" becomes "0", and "0" or any other value
        // becomes "1".
        String newVal = "1";
        if(old.equals("1")) {
            newVal = "0";
        }
        if(!Utility.hasConnectivity(Utility.mem().ma,true)){
            Utility.mem().showMSG( Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        RequestParams rp = new RequestParams();
        rp.add("token", Utility.mem().getUserLogged(getContext()).token);
        rp.add("IDLocation", IDLocation);
        rp.add("newVal", newVal);
        // The location id and new flag go in the body together with the admin's token.
        client.post(Utility.mem().urlService + "?action=updateServizioAttivo", rp,  new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String str) {

                Log.i("GINGUUSER", "RESULT:" + str + Utility.mem().urlService);
                // Success only re-selects the account tab in the bottom navigation; the body of
                // the reply is logged, not checked.
                BottomNavigationView navigation = (BottomNavigationView) Utility.mem().ma.findViewById(R.id.nav_view);
                navigation.setSelectedItemId(R.id.navigation_account);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Log.i("GINGU", "ERROR");
                Utility.mem().showMSG( Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
            }
        });
    }

    private void salvaUtente() {
        // Returns with no message when there is no in-memory user or its token is empty, so
        // nothing is sent.
        if(Utility.mem().u == null || Utility.mem().u.token.equals("")) {
            return;
        }
        if(!Utility.hasConnectivity(Utility.mem().ma,true)){
            Utility.mem().showMSG( Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        // Phone and address come from the in-memory user, where the edit prompt has just written
        // them.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        RequestParams rp = new RequestParams();
        rp.add("token", Utility.mem().u.token);
        rp.add("Phone", Utility.mem().u.phone);
        rp.add("Address", Utility.mem().u.address);
        // Location and language go in the query string, while token, phone and address go in the
        // body.
        client.post(Utility.mem().urlService + "?action=updateUser&IDLocation="+Utility.mem().location+"&IDLang="+Utility.mem().lang, rp,  new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String str) {
                Log.i("GINGU", "RESULT:" + str + Utility.mem().urlService);

                // Saving the updated user first means the getUserLogged call below reads the new
                // phone and address.
                Utility.mem().saveDataUtente(Utility.mem().u, Utility.mem().ma);
                // dettagli is rebuilt as initUserLogged builds it: the base rows, then the coin and
                // credit rows only with COINPREMI on. Otherwise the coin and credit rows would
                // appear twice.
                fillAllData(Utility.mem().getUserLogged(getContext()));
                if(CityGram.getModulo("COINPREMI")) {
                    caricaPrimaIDettagli();
                } else {
                    controllaSeAdmin();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // On failure the list is not rebuilt, so it keeps showing the old values.
                Log.i("GINGU", "ERROR");
                Utility.mem().showMSG( Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
            }
        });

    }

    private View initUserNotLogged(LayoutInflater inflater, ViewGroup container){

        // Builds the login layout from the login and register labels and the theme colours; this
        // layout has no list, so generalView stays unset.
        View view = inflater.inflate(R.layout.activity_accedi, container, false);
        TextView intro = (TextView)
                view.findViewById(R.id.txtIntro);
        intro.setText(Utility.mem().getLbl("CISIAMO"));
        intro.setTextColor(Color.parseColor(Utility.mem().ColorText));

        TextView oppure = (TextView)
                view.findViewById(R.id.txtOppure);
        oppure.setText(Utility.mem().getLbl("OPPURE"));
        oppure.setTextColor(Color.parseColor(Utility.mem().ColorText));

        final Button bttRegistrati = (Button) view.findViewById(R.id.bttRegistrati);
        bttRegistrati.setText(Utility.mem().getLbl("REGISTRATIBTT"));
        bttRegistrati.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Registration opens as a separate activity, and login opens as a dialog.
                apriRegistrati();
            }
        });
        bttRegistrati.setTextColor(Color.parseColor(Utility.mem().ColorTextBtn));
        // The filled buttons use the button colours; the password button below uses the
        // transparent-button text colour over the background colour.
        bttRegistrati.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
        final Button bttAccedi = (Button) view.findViewById(R.id.bttAccedi);
        bttAccedi.setText(Utility.mem().getLbl("ACCEDI"));
        bttAccedi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoginDialog();
            }
        });

        bttAccedi.setTextColor(Color.parseColor(Utility.mem().ColorTextBtn));
        bttAccedi.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
        final Button bttPasswordDimenticata = (Button) view.findViewById(R.id.bttPasswordDimenticata);
        bttPasswordDimenticata.setText(Utility.mem().getLbl("RECPWD"));

        bttPasswordDimenticata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.showLoginRecuperaPassword(getContext());
            }
        });

        bttPasswordDimenticata.setTextColor(Color.parseColor(Utility.mem().ColorTxtBtnTrasparent));
        bttPasswordDimenticata.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBg), PorterDuff.Mode.MULTIPLY);

        Custom custom = new Custom();
        // The boolean picks the font variant and the number is the size; the password button gets
        // the smaller size.
        custom.setFontButton(bttRegistrati, true, 24,true);
        custom.setFontButton(bttAccedi, true, 24,true);
        custom.setFontButton(bttPasswordDimenticata, false, 20,true);

        custom.setFontText(intro, true, 22);
        custom.setFontText(oppure, true, 18);

        // Asks for a redraw after the text, colours and fonts were changed on the inflated views.
        view.invalidate();
        return view;
    }

    private void showLoginDialog(){
        // Login is handled by the shared Utility dialog; false is passed through as is.
        Utility.showLoginDialog(getContext(), false);
    }

    private void apriRegistrati(){
        // Started with a plain intent, so any login after registration is handled by that
        // activity, not by this fragment.
        Intent intent = new Intent(getContext(), RegistratiActivity.class);
        startActivity(intent);
    }
}
