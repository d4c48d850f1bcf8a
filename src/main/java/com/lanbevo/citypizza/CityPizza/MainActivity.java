/*
 * Drives the app's home screen, in one of two modes chosen by resource flags: a single restaurant,
 * or an aggregator that lists several locations. startApp sets up the bottom navigation, then
 * checkServizio styles the order button and starts either a rotating image or a frame animation
 * downloaded image by image. Pressing the button runs a chain of two server calls (payment types,
 * then menu types) that ends in a dialog of service choices, and each choice writes the order type
 * and menu code into the shared Utility.mem() state before OrderActivity or PrenotaTavolo opens.
 * In aggregator mode, operazioniAggregatore fetches the filtered location list, and choosing an
 * active location loads its modules and runs the same chain.
 */
package com.lanbevo.citypizza.CityPizza;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.FirebaseApp;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanbevo.citypizza.CityPizza.Aggregatore.Lista.FilterAggActivity;
import com.lanbevo.citypizza.CityPizza.Aggregatore.Lista.HomeAggAdapter;
import com.lanbevo.citypizza.CityPizza.Aggregatore.MyAddressActivity;
import com.lanbevo.citypizza.CityPizza.Aggregatore.WelcomeAggFullscreenActivity;
import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.FilterItem;
import com.lanbevo.citypizza.CityPizza.Model.Location;
import com.lanbevo.citypizza.CityPizza.Model.Ordine;
import com.lanbevo.citypizza.CityPizza.Model.TipoMenu;
import com.lanbevo.citypizza.CityPizza.Model.TipoPagamento;
import com.lanbevo.citypizza.CityPizza.Order.OrderActivity;
import com.lanbevo.citypizza.CityPizza.PrenotaTavolo.PrenotaTavolo;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import cz.msebera.android.httpclient.Header;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;

public class MainActivity extends AppCompatActivity {
    /**
     * Badge view added to the fourth bottom-navigation item (stories) by startApp; checkServizio
     * shows or hides it, so startApp must run before checkServizio uses it.
     */
    private View badgeStories;
    /**
     * Progress dialog created by checkTipiDiServizio and hidden by mostraAltriMenu once the menu
     * types have been parsed, so it spans both requests.
     */
    public ProgressDialog dialogGeneral;
    ImageView imgPizza;
    /**
     * Frame animation built one downloaded image at a time by the target below; each frame lasts
     * 120 ms.
     */
    AnimationDrawable animation = new AnimationDrawable();
    /**
     * Number of the next image to download; it starts at 1 and goLoad puts it into the file name,
     * so frames must be numbered 1, 2, 3 and so on with no gaps.
     */
    int idx = 1;
    /**
     * Extension that the target reuses for every later frame, set by the first goLoad call from
     * startPizzaCheRuota.
     */
    private String typeExt = "png";
    /**
     * Sort key sent as orderBy for the aggregator list; when empty, loadListaAggregatore fills it
     * with Custom's default.
     */
    public String typeOrder = "";
    /**
     * Tag filters for the aggregator list; their ids are joined into the IDSTag parameter, and
     * their count is shown on the filter badge in onResume.
     */
    public List<FilterItem> filtriAgg = new ArrayList<>();
    /**
     * Single Custom instance kept for the home view, so checkServizio reuses it each time it
     * re-initialises the home screen.
     */
    public Custom cHome = new Custom();

    /**
     * Picasso target that chains frame downloads: every loaded bitmap becomes a frame and triggers
     * the load of the next index, until a load fails.
     */
    Target frameTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            try {
                ImageView myImageView = new ImageView(getBaseContext());
                myImageView.setImageBitmap(bitmap);
                Drawable d = myImageView.getDrawable();
                // The bitmap goes through a temporary ImageView only to obtain a Drawable that can
                // be added as a frame.
                animation.addFrame(d, 120);
                // Only the first frame attaches the animation to the image view; later frames
                // extend the same drawable, which is already in place.
                if (idx == 1) {
                    try {
                        imgPizza = findViewById(R.id.imgPizza);
                        imgPizza.setImageDrawable(animation);
                    } catch (Exception e) {
                        Log.i("GINGU", "Img nulla");
                    }
                }
                // Moves to the next number and requests it with the same extension, e.g. after
                // 1.png loads, 2.png is requested.
                idx++;
                Log.i("GINGU PNG", "LANCIO " + idx);
                goLoad(idx, typeExt);
            } catch (Exception e) {
                Log.i("GINGU", "FAIL load Immagine home");
            }
        }

        // A failed load ends the chain and starts the animation with the frames gathered so far;
        // e.g. if 1 to 3 exist and 4 fails, three frames loop at 120 ms each, 360 ms per cycle.
        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            Log.i("GINGU PNG", "ERRORE:" + Utility.mem().baseURL + getResources().getString(R.string.folder) + "/" + idx + ".png");
            // The animation is attached and started on the UI thread, since view changes must
            // happen there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        imgPizza = findViewById(R.id.imgPizza);
                        imgPizza.setImageDrawable(animation);
                        animation.start();
                    } catch (Exception e) {
                        Log.i("GINGU", "Img nulla");
                    }
                }
            });
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };
    /**
     * Turns the image one full turn every 7 seconds at constant speed and schedules itself as the
     * end action, so the turning repeats until servizioAttivo is no longer "1" when a turn ends.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            if (Utility.mem().servizioAttivo.equals("1")) {
                imgPizza.animate().rotationBy(360).withEndAction(this).setDuration(7000).setInterpolator(new LinearInterpolator()).start();
            }
        }
    };

    /**
     * Prepares the activity, but the navigation bar stays hidden until startApp runs and reveals
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BottomNavigationView navView = findViewById(R.id.nav_view);
        navView.setVisibility(View.INVISIBLE);
        Log.i("GINGU AGG", getResources().getString(R.string.isAggregatore));
        // In aggregator mode the home container is hidden until operazioniAggregatore shows the
        // list, and the location id resource becomes the marketplace id used by
        // loadListaAggregatore.
        if (getResources().getString(R.string.isAggregatore) != null && getResources().getString(R.string.isAggregatore).equals("1")) {
            ConstraintLayout cLay = findViewById(R.id.container);
            cLay.setVisibility(View.INVISIBLE);
            Utility.mem().aggregatore = getResources().getString(R.string.idLocation);
        }
        //Set the fontPath property globally
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // Publishes this activity in the shared state; the code here and elsewhere reaches it
        // through Utility.mem().ma, for example to switch tabs from a dialog callback.
        Utility.mem().ma = this;
        getSupportActionBar().hide();
        FirebaseApp.initializeApp(this);
        // Passes the launch intent through onNewIntent, which only reads the extras and logs.
        onNewIntent(getIntent());
        // Computes a SHA digest of each signing certificate of the named package and logs it in
        // Base64; a missing package or algorithm is ignored and startup continues.
        try {
            @SuppressLint("PackageManagerGetSignatures")
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.lanbevo.citypizza.CityPizza.brisket",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException ignored) {
        }
        // Loads the location (then its labels, which start the app, and its opening hours) and
        // subscribes the push topics.
        CityGram cg = new CityGram();
        cg.loadDataLocation(this);
        cg.loadLocation();
        cg.sistemaTopicFB();
    }

    /**
     * Runs again every time the user comes back, e.g. from the address, filter or order screens,
     * so shared selections are reset and the aggregator list is reloaded here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Clears the location chosen in the aggregator list, so the stories badge logic in
        // checkServizio applies again.
        Utility.mem().idLocationAgg = "";
        Log.i("GINGU", "SVUOTO IDLOCATION");
        // Resets the shared rewind flag to false, and the local copy passes that same false value
        // to checkLogin.
        boolean riavvolgi = Utility.mem().riavvolgi = false;
        Log.i("GINGU AGG", getResources().getString(R.string.isAggregatore));
        Log.i("GINGU", "SONO IN RESUME");
        BottomNavigationView navView = findViewById(R.id.nav_view);
        // The list is reloaded only once an address is known; without one, startApp opens the
        // welcome screen instead.
        if (getResources().getString(R.string.isAggregatore) != null && getResources().getString(R.string.isAggregatore).equals("1") && !Utility.mem().myAddress.equals("")) {
            operazioniAggregatore();
            ////LISTA OGGETTI PER FILTRARE
            TextView txtBadge = findViewById(R.id.badgeFilter);
            // An empty filter list hides the badge; otherwise it shows the count, e.g. two filters
            // show "2".
            if (filtriAgg.size() == 0) {
                txtBadge.setText("");
                txtBadge.setVisibility(View.INVISIBLE);
            } else {
                txtBadge.setText(filtriAgg.size() + "");
                txtBadge.setVisibility(View.VISIBLE);
            }
        }
        // A saved auto-login runs only while the account tab is selected, and the credentials are
        // cleared right after so the next resume does not log in again.
        if (navView.getSelectedItemId() == R.id.navigation_account && !Utility.mem().autoLoginUser.equals("") && !Utility.mem().autoLoginPwd.equals("")) {
            Utility.checkLogin(this, Utility.mem().autoLoginUser, Utility.mem().autoLoginPwd, riavvolgi, "", "", "", "", "", "", "");
            Utility.mem().autoLoginUser = "";
            Utility.mem().autoLoginPwd = "";
        }
    }

    /**
     * Reads nothing from the extras and defers to the platform; it is also called by hand from
     * onCreate.
     */
    @Override
    public void onNewIntent(Intent intent) {
        intent.getExtras();
        Log.i("PIETRO", "ECCOLO NEW INTENT");
        super.onNewIntent(intent);
    }

    /**
     * Wrapping the base context lets the ViewPump interceptor set up in onCreate apply the default
     * font to inflated views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Must run after the shared colours, labels and modules are loaded, because it reads them to
     * style the bar, the button and the badge; callStories controls whether the stories tab and
     * its badge are handled.
     */
    public void startApp(boolean callStories) {
        BottomNavigationView navView = findViewById(R.id.nav_view);
        navView.setBackgroundColor(Color.parseColor(Utility.mem().ColorTabBar));
        navView.setItemIconTintList(ContextCompat.getColorStateList(MainActivity.this, R.color.white));
        navView.setItemTextColor(ContextCompat.getColorStateList(MainActivity.this, R.color.white));
        Custom c = new Custom();
        // The first child of the navigation view holds one item view per menu entry, in menu
        // order; indices 1 to 3 below rely on that order.
        final BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) navView.getChildAt(0);
        try {
            // Any failure while adding the badge to the fourth item (stories) is swallowed, so
            // startup goes on without a badge.
            BottomNavigationItemView itemView = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(3);

            badgeStories = LayoutInflater.from(this)
                    .inflate(R.layout.notification_badge, itemView, false);
            itemView.addView(badgeStories);
            // When stories are requested but the STORIES module is absent, the fourth item is
            // removed from the bar.
            if (callStories && !CityGram.getModulo("STORIES")) {
                bottomNavigationMenuView.removeViewAt(3);
            }
        } catch (Exception ignored) {
        }
        // Kiosk mode hides the items between home and stories (1 and 2) but keeps their places,
        // so the remaining items do not shift.
        if (Utility.mem().ma.getResources().getString(R.string.kioskMode) != null && Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1")) {
            bottomNavigationMenuView.getChildAt(1).setVisibility(View.INVISIBLE);
            bottomNavigationMenuView.getChildAt(2).setVisibility(View.INVISIBLE);
        }
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_ordini, R.id.navigation_account, R.id.navigation_stories)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);
        // Replaces the listener installed by setupWithNavController, so navigation is done by hand
        // here, and each tap then restores the custom typeface and icons of every item.
        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                navController.navigate(item.getItemId());
                // Handle navigation view item clicks here.
                if (item.getItemId() == R.id.navigation_home) {
                    Log.i("GINGU LOC", Utility.mem().locationName);
                }
                c.setNavigationTypeface(navView);
                // Every item gets its icon again from Custom based on its view id, since a
                // selection change may otherwise show the default icons.
                for (int idx = 0; idx < bottomNavigationMenuView.getChildCount(); idx++) {
                    View v = bottomNavigationMenuView.getChildAt(idx);
                    BottomNavigationItemView itemView = (BottomNavigationItemView) v;
                    c.setIconMenu(v.getId(), itemView);
                }
                return true;
            }
        });
        // Home tapped again keeps its views: a new home would be filled while the old views are still found.
        navView.setOnNavigationItemReselectedListener(new BottomNavigationView.OnNavigationItemReselectedListener() {
            @Override
            public void onNavigationItemReselected(@NonNull MenuItem item) {
                if (item.getItemId() != R.id.navigation_home) navController.navigate(item.getItemId());
            }
        });
        // Home content and service state are refreshed only after navigation is wired, because
        // both check the selected item.
        initAllView();
        checkServizio(callStories);
        // In aggregator mode, a missing saved address opens the full-screen welcome activity with
        // a fade; otherwise the location list is loaded now.
        if (getResources().getString(R.string.isAggregatore) != null && getResources().getString(R.string.isAggregatore).equals("1")) {
            String addressSaved = Utility.mem().getAddressUtente(MainActivity.this);
            if (addressSaved == null || addressSaved.equals("")) {
                Intent welAgg = new Intent(this, WelcomeAggFullscreenActivity.class);
                startActivity(welAgg);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            } else {
                operazioniAggregatore();
            }
        }
        // Fonts and icons are applied once before the bar becomes visible, so the first frame
        // already shows the custom look.
        c.setNavigationTypeface(navView);
        for (int idx = 0; idx < bottomNavigationMenuView.getChildCount(); idx++) {
            View vView = bottomNavigationMenuView.getChildAt(idx);
            BottomNavigationItemView itemView = (BottomNavigationItemView) vView;
            c.setIconMenu(vView.getId(), itemView);
        }
        navView.setVisibility(View.VISIBLE);
    }

    /**
     * Switches tabs by clicking the item view whose id equals the menu id, so the custom listener
     * in startApp runs exactly as for a user tap.
     */
    public void cambiaFragment(int navigationId) {
        BottomNavigationView navView = findViewById(R.id.nav_view);
        View vResource = navView.findViewById(navigationId);
        vResource.performClick();
    }

    /**
     * Fills the home tab only when it is selected, because the logo, address and info views belong
     * to the home layout.
     */
    public void initAllView() {
        BottomNavigationView navView = findViewById(R.id.nav_view);
        if (navView.getSelectedItemId() == R.id.navigation_home) {
            ImageView imgLogo = findViewById(R.id.imgLogo);
            Log.i("GINGU", "IMG:" + Utility.mem().baseURLimage + Utility.mem().logoUrl);
            Picasso.get()
                    .load(Utility.mem().baseURLimage + Utility.mem().logoUrl)
                    .into(imgLogo);

            TextView txtAddress = findViewById(R.id.txtAddress);
            txtAddress.setText(Utility.mem().locationAddress);
            TextView txtInfo = findViewById(R.id.txtInfo);
            txtInfo.setText("");
            // Status bar colouring needs API 21 or later; older devices keep the default bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
            }
            customizzami();
            // Aggregator mode with a known address replaces the single-restaurant home with the
            // location list.
            if (getResources().getString(R.string.isAggregatore) != null && getResources().getString(R.string.isAggregatore).equals("1") && !Utility.mem().myAddress.equals("")) {
                operazioniAggregatore();
            }
        }
    }

    /**
     * Colours the address and info texts with the shared text colour; it must run after the texts
     * are set, since both views are looked up again here.
     */
    private void customizzami() {
        TextView txtAddress = findViewById(R.id.txtAddress);
        txtAddress.setTextColor(Color.parseColor(Utility.mem().ColorText));
        TextView txtInfo = findViewById(R.id.txtInfo);
        txtInfo.setTextColor(Color.parseColor(Utility.mem().ColorText));
    }

    /**
     * Sets the home screen to match servizioAttivo: when it is "1" the button is coloured and
     * enabled and the image turns; otherwise the image is faded to 20% and the button shows the
     * inactive label.
     */
    public void checkServizio(Boolean callStories) {
        BottomNavigationView navView = findViewById(R.id.nav_view);
        int grigio = this.getResources().getColor(R.color.normalGray);
        int tabBarColor = Color.parseColor(Utility.mem().ColorTabBar);
        TextView txtInfo = findViewById(R.id.txtInfo);
        ImageView imgPizza = findViewById(R.id.imgPizza);
        Button btt = findViewById(R.id.bttStartPizza);
        // The click handler is attached in both states, but it acts only while the service is
        // active, so a disabled-looking button does nothing.
        btt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (Utility.mem().servizioAttivo.equals("1")) {
                    checkTipiDiServizio();
                }
            }
        });

        if (Utility.mem().servizioAttivo.equals("1")) {

            imgPizza.setAlpha(1f);
            btt.setBackground(getResources().getDrawable(R.drawable.layout_bg_selected));
            btt.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorCart), PorterDuff.Mode.MULTIPLY);
            btt.setTextColor((Color.parseColor("#FFFFFF")));
            btt.setText(" " + Utility.mem().getLbl("ORDINAPIZZAORA") + " ");
            txtInfo.setText(Utility.mem().getLbl("TESTOINFOHOME"));
            startPizzaCheRuota();
        } else {
            imgPizza.setAlpha(0.2f);
            btt.setBackground(getResources().getDrawable(R.drawable.layout_bg_light));
            btt.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorDisabledBtn), PorterDuff.Mode.MULTIPLY);

            btt.setTextColor((Color.parseColor("#FFFFFF")));
            btt.setText(" " + Utility.mem().getLbl("SERVIZIONONATTIVO") + " ");
            txtInfo.setText(Utility.mem().getLbl("TESTOINFOHOMENONATTIVO"));
        }
        Log.i("GINGU", "AGGHIA:" + callStories);
        // The stories badge is updated only for the app's own location, not while a location
        // picked from the aggregator list is active.
        if (callStories && Utility.mem().idLocationAgg.equals("")) {
            Log.i("GINGU", "AGGHIA MODULO:" + CityGram.getModulo("STORIES"));
            if (CityGram.getModulo("STORIES") && Utility.mem().TotStories > 0) {
                Log.i("GINGU", "VISIB");
                badgeStories.setVisibility(View.VISIBLE);
                TextView txtBadge = badgeStories.findViewById(R.id.txtNotifBadge);
                String display = Utility.mem().TotStories + "";
                // Counts above nine are capped in the badge, e.g. 12 shows "9+" and 5 shows "5".
                if (Utility.mem().TotStories > 9) {
                    display = "9+";
                }
                txtBadge.setText(display);
            } else {
                Log.i("GINGU", "INVISIBILE");
                badgeStories.setVisibility(View.INVISIBLE);
            }
        }
        // Re-runs the custom home setup only when home is the visible tab.
        if (navView.getSelectedItemId() == R.id.navigation_home) {
            Log.i("GINGU", "INIZIO ANIM CHIAMO ANCORA");
            cHome.initCustomViewHome();
        }
    }

    /**
     * Starts the service-choice chain for the current shared location: it fetches payment types to
     * learn whether delivery and takeaway are enabled, then hands those flags to mostraAltriMenu.
     */
    public void checkTipiDiServizio() {
        // A lack of connectivity only shows a message; the request below is still sent.
        boolean isConnected = Utility.mem().hasConnectivity(Utility.mem().ma, true);
        if (!isConnected) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        // The progress dialog is stored in a field because mostraAltriMenu hides it after the
        // second request.
        this.dialogGeneral = Utility.createProgressDialog(this);
        // Certificate checks are left on (false), and the client uses ports 80 and 443 for HTTP
        // and HTTPS.
        final AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        final RequestParams params = new RequestParams();
        params.add("version", "70");
        // A random value below 9000000 is sent with each request, so repeated calls almost never
        // carry identical parameters.
        params.add("ts", "" + new Random().nextInt(9000000));
        // Location and language are passed in the query string, so they must be set in shared
        // state before this call.
        client.post(Utility.mem().urlService + "?action=getAllTipiPagamento&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String res) {
                Log.i("GINGU", res);
                boolean findD = false;
                boolean findA = false;
                try {
                    final JSONArray jArr = new JSONArray(res);
                    for (int idx = 0; idx < jArr.length(); idx++) {
                        try {
                            TipoPagamento tp = new TipoPagamento();
                            tp.loadData(jArr, idx);
                            // A payment type counts only when abilitato is "1": Delivery "1" marks
                            // delivery as available, and Delivery "0" marks takeaway.
                            if (tp.abilitato.equals("1") && tp.Delivery.equals("1")) {
                                findD = true;
                            } else if (tp.abilitato.equals("1") && tp.Delivery.equals("0")) {
                                findA = true;
                            }
                        } catch (Exception e) {
                            Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());
                        }
                    }
                    // Runs only when the whole array parsed; a malformed response, as a failed
                    // request, hides the progress dialog and shows the connection message.
                    mostraAltriMenu(findD, findA);
                } catch (Exception e) {
                    Log.i("ERRORE JsonARRAY", e.getMessage());
                    dialogGeneral.hide();
                    Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String res, Throwable t) {
                Log.i("GINGU", "ERROR");
                dialogGeneral.hide();
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
            }
        });
    }

    /**
     * Second step of the chain: it reads the menu types, presets the shared order type and menu
     * code from what is found, hides the progress dialog and shows the service choices.
     */
    private void mostraAltriMenu(Boolean findD, Boolean findA) {
        boolean isConnected = Utility.mem().hasConnectivity(Utility.mem().ma, true);
        if (!isConnected) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        final AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        final RequestParams params = new RequestParams();
        client.post(Utility.mem().urlService + "?action=getTipiMenu&IDLocation=" + Utility.mem().location + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String res) {
                Log.i("GINGU TIPI", res);
                Boolean findC = false;
                Boolean findCV = false;
                Boolean findB = false;
                Boolean findAPP = false;
                // CONTACTLESS and BUSINESS share the same menu slot
                String descrizioneC = "";
                String codiceC = "";
                String descrizioneCV = "";
                String codiceCV = "";

                try {
                    // Each code sets its own flag; BUSINESS and CONTACTLESS write into the same
                    // description and code, so the later one in the array wins.
                    final JSONArray jArr = new JSONArray(res);
                    for (int idx = 0; idx < jArr.length(); idx++) {
                        try {
                            TipoMenu tm = new TipoMenu();
                            tm.loadData(jArr, idx);
                            if (tm.codice.equals("CONTACTLESS")) {
                                findC = true;
                                descrizioneC = tm.descrizione;
                                codiceC = tm.codice;
                            } else if (tm.codice.equals("CONVENZIONE")) {
                                findCV = true;
                                descrizioneCV = tm.descrizione;
                                codiceCV = tm.codice;
                            } else if (tm.codice.equals("BUSINESS")) {
                                findB = true;
                                descrizioneC = tm.descrizione;
                                codiceC = tm.codice;
                            } else if (tm.codice.equals("APP")) {
                                findAPP = true;
                            }
                        } catch (Exception e) {
                            Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());
                        }
                    }
                    // Without an APP menu the delivery and takeaway presets are cancelled, since
                    // they work through that menu.
                    Boolean findDtmp = findD;
                    Boolean findAtmp = findA;
                    if (!findAPP) {
                        findDtmp = false;
                        findAtmp = false;
                    }
                    // Later checks overwrite earlier ones, so the final preset follows the order
                    // BUSINESS, then CONVENZIONE, then CONTACTLESS, then TAKEAWAY, then DELIVERY;
                    // e.g. APP with delivery and CONTACTLESS ends with an empty order type and
                    // menu code "CONTACTLESS".
                    if (findDtmp) {
                        Utility.mem().currentOrderType = "DELIVERY";
                        Utility.mem().currentTipoMenu = "";
                    }
                    if (findAtmp) {
                        Utility.mem().currentOrderType = "TAKEAWAY";
                        Utility.mem().currentTipoMenu = "";
                    }
                    if (findC) {
                        Utility.mem().currentOrderType = "";
                        Utility.mem().currentTipoMenu = codiceC;
                        Utility.mem().ordine = new Ordine();
                    }
                    if (findCV) {
                        Utility.mem().currentOrderType = "";
                        Utility.mem().currentTipoMenu = codiceCV;
                        Utility.mem().ordine = new Ordine();
                    }
                    if (findB) {
                        Utility.mem().currentOrderType = "BUSINESS";
                        Utility.mem().currentTipoMenu = codiceC;
                        Utility.mem().ordine = new Ordine();
                    }
                    // Failures are handled below: on a malformed response or a failed request the
                    // dialog is hidden and the connection message shown instead of the choices.
                    dialogGeneral.hide();
                    // The dialog receives the payment flags as they came in; the masked copies
                    // above only steer the preset state.
                    showDialogSceltaServizio(findD, findA, descrizioneC, codiceC, descrizioneCV, codiceCV);
                } catch (Exception e) {
                    Log.i("ERRORE JsonARRAY", e.getMessage());
                    dialogGeneral.hide();
                    Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String res, Throwable t) {
                Log.i("GINGU", "ERROR");
                dialogGeneral.hide();
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
            }
        });
    }

    /**
     * Builds one vertical layout of choice buttons and shows it in a dialog; each button writes
     * the order type and menu code into shared state and then opens the menu or table booking.
     */
    private void showDialogSceltaServizio(Boolean findD, Boolean findA, String descrizioneC, String tipoMenuC, String descrizioneCV, String tipoMenuCV) {
        // Cleared first so only the drive-through or agreement buttons set a secondary menu type
        // for this choice.
        Utility.mem().currentOtherTypeMenu = "";
        Custom cc = new Custom();
        LinearLayout lLay = new LinearLayout(this);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lParams.setMargins(24, 0, 24, 0);
        lLay.setLayoutParams(lParams);
        lLay.setOrientation(LinearLayout.VERTICAL);

        // Some buttons:
        final Button btt = new Button(this);
        // Every button is created even when it will not be shown, so the click listeners below can
        // be attached to all of them without null checks.
        final Button bttDriveTake = new Button(this);
        if (findA) {
            btt.setText(Utility.mem().getLbl("RITIROALLOCALE"));
            btt.setAllCaps(false);
            btt.setTextColor(Color.parseColor(Utility.mem().ColorBg));
            btt.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
            // skinAlert may place the button in its own styled way; when it returns true the
            // button is not added here again.
            if (!cc.skinAlert("TAKEAWAY", btt, lLay))
                lLay.addView(btt);

            // The drive-through takeaway button appears only with takeaway available and the
            // DRIVETAKEAWAY module installed.
            if (CityGram.getModulo("DRIVETAKEAWAY")) { // Check se ha installato il modulo drive
                bttDriveTake.setText(Utility.mem().getLbl("DRIVETAKEAWAY"));
                bttDriveTake.setAllCaps(false);
                bttDriveTake.setTextColor(Color.parseColor(Utility.mem().ColorBg));
                bttDriveTake.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
                if (!cc.skinAlert("DRIVETAKEAWAY", bttDriveTake, lLay))
                    lLay.addView(bttDriveTake);
            }
        }
        final Button bttDel = new Button(this);
        if (findD) {
            bttDel.setText(Utility.mem().getLbl("DELIVERY"));
            bttDel.setAllCaps(false);
            bttDel.setTextColor(Color.parseColor(Utility.mem().ColorBg));
            bttDel.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
            if (!cc.skinAlert("DELIVERY", bttDel, lLay))
                lLay.addView(bttDel);
        }
        final Button bttC = new Button(this);
        // An empty menu code means no CONTACTLESS or BUSINESS menu was found; the stored
        // description is used as a label key.
        if (!tipoMenuC.equals("")) {
            bttC.setText(Utility.mem().getLbl(descrizioneC));
            bttC.setAllCaps(false);
            bttC.setTextColor(Color.parseColor(Utility.mem().ColorBg));
            bttC.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
            lLay.addView(bttC);
        }
        final Button bttCV = new Button(this);
        if (!tipoMenuCV.equals("")) {
            bttCV.setText(Utility.mem().getLbl(descrizioneCV));
            bttCV.setAllCaps(false);
            bttCV.setTextColor(Color.parseColor(Utility.mem().ColorBg));
            bttCV.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
            lLay.addView(bttCV);
        }
        final Button bttPrenTavolo = new Button(this);
        // Table booking needs both the PRENOTAZIONETAVOLI module and the table service switch at
        // "1".
        if (CityGram.getModulo("PRENOTAZIONETAVOLI") && Utility.mem().servizioTavoliAttivo.equals("1")) {
            bttPrenTavolo.setText(Utility.mem().getLbl("PRENOTATAVOLO"));
            bttPrenTavolo.setAllCaps(false);
            bttPrenTavolo.setTextColor(Color.parseColor(Utility.mem().ColorBg));
            bttPrenTavolo.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);
            lLay.addView(bttPrenTavolo);
        }
        // In aggregator mode the dialog header shows the chosen location's logo, so the logo is
        // downloaded first and the dialog is built when it arrives.
        if (getResources().getString(R.string.isAggregatore) != null && getResources().getString(R.string.isAggregatore).equals("1")) {
            final String urlImage = Utility.mem().baseURLimage + Utility.mem().logoUrl;
            Log.i("GINGU", urlImage);
            // The download runs off the main thread; onPostExecute then builds the dialog and
            // listeners on the UI thread.
            new AsyncTask<String, Integer, Drawable>() {
                @Override
                protected Drawable doInBackground(String... arg0) {
                    Bitmap bitmap = null;
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(urlImage).openConnection();
                        connection.connect();
                        InputStream input = connection.getInputStream();
                        bitmap = BitmapFactory.decodeStream(input);
                        input.close();
                        connection.disconnect();

                    } catch (IOException e) {
                        // Log the exception
                        e.printStackTrace();
                    }
                    // An I/O error leaves the bitmap null and still returns a drawable, so the
                    // dialog opens either way.
                    return new BitmapDrawable(bitmap);
                }

                // Listeners are attached only after the dialog exists, because each one dismisses
                // it after acting.
                protected void onPostExecute(Drawable img) {
                    Custom cc = new Custom();
                    Dialog dialog = new MaterialStyledDialog.Builder(Utility.mem().ma)
                            .setDescription(cc.getCustomFont(Utility.mem().getLbl("SHOWDELIVERYBODY"), false))
                            .setTitle(cc.getCustomFont(Utility.mem().getLbl("SHOWDELIVERYTITLE"), true))
                            .setHeaderDrawable(img)
                            .setHeaderScaleType(ImageView.ScaleType.FIT_CENTER)
                            .setHeaderColor(R.color.white)
                            .setCustomView(lLay, 20, 10, 20, 10)
                            .show();

                    btt.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Utility.mem().currentOrderType = "TAKEAWAY";
                            Utility.mem().currentTipoMenu = "";
                            apriMenuDigitale();
                            dialog.dismiss();
                        }
                    });

                    bttDriveTake.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Utility.mem().currentOrderType = "TAKEAWAY";
                            Utility.mem().currentTipoMenu = "";
                            Utility.mem().currentOtherTypeMenu = "DRIVETAKEAWAY";
                            apriMenuDigitale();
                            dialog.dismiss();
                        }
                    });

                    bttDel.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Utility.mem().currentOrderType = "DELIVERY";
                            Utility.mem().currentTipoMenu = "";
                            apriMenuDigitale();
                            dialog.dismiss();
                        }
                    });

                    bttC.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (tipoMenuC.equals("BUSINESS")) {
                                Utility.mem().currentOrderType = "BUSINESS";
                            } else {
                                Utility.mem().currentOrderType = "";
                            }
                            Utility.mem().currentTipoMenu = tipoMenuC;
                            Utility.mem().ordine = new Ordine();
                            apriMenuDigitale();
                            dialog.dismiss();
                        }
                    });

                    // A CONVENZIONE choice is sent on as a contactless menu with CONVENZIONE as
                    // the secondary type; any other code falls back to the CONTACTLESS or BUSINESS
                    // code.
                    bttCV.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            if (tipoMenuCV.equals("BUSINESS")) {
                                Utility.mem().currentOrderType = "BUSINESS";
                            } else {
                                Utility.mem().currentOrderType = "";
                            }
                            if (tipoMenuCV.equals("CONVENZIONE")) {
                                Utility.mem().currentOtherTypeMenu = tipoMenuCV;
                                Utility.mem().currentTipoMenu = "CONTACTLESS";
                            } else {
                                Utility.mem().currentTipoMenu = tipoMenuC;
                            }
                            Utility.mem().ordine = new Ordine();
                            apriMenuDigitale();
                            dialog.dismiss();
                        }
                    });
                    bttPrenTavolo.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            apriPrenotaTavolo();
                            dialog.dismiss();
                        }
                    });
                }
            }.execute();
        } else {
            // Outside aggregator mode Custom builds the dialog right away, and the same click
            // rules as above apply.
            Dialog dialog = cc.skinDialog(lLay);
            btt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Utility.mem().currentOrderType = "TAKEAWAY";
                    Utility.mem().currentTipoMenu = "";
                    apriMenuDigitale();
                    dialog.dismiss();
                }
            });

            bttDriveTake.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Utility.mem().currentOrderType = "TAKEAWAY";
                    Utility.mem().currentTipoMenu = "";
                    Utility.mem().currentOtherTypeMenu = "DRIVETAKEAWAY";
                    apriMenuDigitale();
                    dialog.dismiss();
                }
            });

            bttDel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Utility.mem().currentOrderType = "DELIVERY";
                    Utility.mem().currentTipoMenu = "";
                    apriMenuDigitale();
                    dialog.dismiss();
                }
            });

            bttC.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (tipoMenuC.equals("BUSINESS")) {
                        Utility.mem().currentOrderType = "BUSINESS";
                    } else {
                        Utility.mem().currentOrderType = "";
                    }
                    Utility.mem().currentTipoMenu = tipoMenuC;
                    Utility.mem().ordine = new Ordine();
                    apriMenuDigitale();
                    dialog.dismiss();
                }
            });

            bttCV.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (tipoMenuCV.equals("BUSINESS")) {
                        Utility.mem().currentOrderType = "BUSINESS";
                    } else {
                        Utility.mem().currentOrderType = "";
                    }
                    if (tipoMenuCV.equals("CONVENZIONE")) {
                        Utility.mem().currentOtherTypeMenu = tipoMenuCV;
                        Utility.mem().currentTipoMenu = "CONTACTLESS";
                    } else {
                        Utility.mem().currentTipoMenu = tipoMenuC;
                    }
                    Utility.mem().ordine = new Ordine();
                    apriMenuDigitale();
                    dialog.dismiss();
                }
            });
            bttPrenTavolo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    apriPrenotaTavolo();
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Starts a new order before opening table booking, so no earlier cart is carried into the
     * booking.
     */
    private void apriPrenotaTavolo() {
        Utility.mem().ordine = new Ordine();
        Intent res = new Intent(getApplicationContext(), PrenotaTavolo.class);
        startActivity(res);
    }

    /**
     * Opens the order screen for the type chosen in the dialog, except that a BUSINESS menu first
     * requires a logged-in user whose role is "business".
     */
    private void apriMenuDigitale() {
        if (Utility.mem().ordine != null) {
            // Clears any time chosen earlier on the current order before the menu opens.
            Utility.mem().ordine.orario = null;
        }
        // A missing user or any role other than "business" shows a warning instead of the menu.
        if (Utility.mem().currentTipoMenu.equals("BUSINESS") && (Utility.mem().getUserLogged(MainActivity.this) == null || !Utility.mem().getUserLogged(MainActivity.this).role.equals("business"))) {
            Custom cc = new Custom();
            new MaterialStyledDialog.Builder(this)
                    .setDescription(cc.getCustomFont(Utility.mem().getLbl("DESCRIZIONEAREABUSINESS"), false))
                    .setTitle(cc.getCustomFont(Utility.mem().getLbl("ACCEDIOENTRA"), true))
                    .setStyle(Style.HEADER_WITH_TITLE)

                    .setHeaderColor(R.color.warning)
                    .withDarkerOverlay(true)
                    .setPositiveText(cc.getCustomFont(Utility.mem().getLbl("HOCAPITO"), true))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Confirming sends the user to the account tab, through the shared
                            // activity reference, to log in.
                            Utility.mem().ma.cambiaFragment(R.id.navigation_account);

                        }
                    })
                    .show();
        } else {
            // The order screen always starts with a new Ordine, so the one made in a click handler
            // is replaced here.
            Utility.mem().ordine = new Ordine();
            Intent res = new Intent(getApplicationContext(), OrderActivity.class);
            startActivity(res);
        }
    }

    /**
     * Chooses the home animation from the animationType resource: "default" turns a bundled image,
     * while "pngIdx" and "jpgIdx" download numbered frames; any other value shows nothing extra.
     */
    public void startPizzaCheRuota() {
        try {
            Log.i("GINGU", "TYPE ANIMATION:" + getResources().getString(R.string.animationType));
            // The first turn is started here; the runnable's end action then repeats it for as
            // long as the service stays active.
            if (getResources().getString(R.string.animationType).equals("default")) {
                imgPizza = findViewById(R.id.imgPizza);

                imgPizza.setVisibility(View.VISIBLE);
                imgPizza.setImageResource(R.drawable.pizza_active);
                if (Utility.mem().servizioAttivo.equals("1")) {
                    imgPizza.animate().rotationBy(360).withEndAction(runnable).setDuration(7000).setInterpolator(new LinearInterpolator()).start();
                }
            } else if (getResources().getString(R.string.animationType).equals("pngIdx")) {
                goLoad(idx, "png");
            } else if (getResources().getString(R.string.animationType).equals("jpgIdx")) {
                goLoad(idx, "jpg");
            }
            Log.i("GINGU PNG", "VADO EH");
        } catch (Exception e) {
            Log.i("GINGU", "ERROR PIZZA CHE RUOTA:" + e.getMessage());
        }
    }

    /**
     * Builds the frame address from the base URL, the folder resource, the index and the
     * extension, e.g. index 3 with "png" gives ".../<folder>/3.png", and hands the result to the
     * chaining target.
     */
    private void goLoad(int idx, String typeExt) {
        this.typeExt = typeExt;

        Log.i("GINGU PNG", Utility.mem().baseURL + getResources().getString(R.string.folder) + "/" + idx + "." + typeExt);
        Picasso.get()
                .load(Utility.mem().baseURL + getResources().getString(R.string.folder) + "/" + idx + "." + typeExt)
                .into(frameTarget);
    }

    /**
     * Switches the home tab to aggregator form: it hides the single-restaurant elements and puts
     * the user's address as a tappable title in the action bar.
     */
    public void nascondiElementiApp() {
        Button btt = findViewById(R.id.bttStartPizza);
        btt.setVisibility(View.INVISIBLE);

        ImageView imgPizza = findViewById(R.id.imgPizza);
        imgPizza.setVisibility(View.INVISIBLE);
        ImageView imgLogoHeader = findViewById(R.id.imgLogo);
        imgLogoHeader.setVisibility(View.INVISIBLE);
        ImageView imgBottom = findViewById(R.id.imgCredits);
        imgBottom.setVisibility(View.INVISIBLE);
        TextView txtAddress = findViewById(R.id.txtAddress);
        txtAddress.setVisibility(View.INVISIBLE);
        TextView txtInfo = findViewById(R.id.txtInfo);
        txtInfo.setVisibility(View.INVISIBLE);

        // The title view is created once and tagged "TITLE"; later calls find it by that tag and
        // only update its text.
        if (this.getSupportActionBar().getCustomView() == null) {
            TextView textView = new TextView(this.getApplicationContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setLayoutParams(params);
            textView.setTag("TITLE");
            Custom c = new Custom();
            textView.setText(c.getCustomFont(Utility.mem().myAddress, false));
            textView.setTextSize(16);
            textView.setTextColor(Color.parseColor("#FFFFFF"));
            Typeface fontRegular = Typeface.createFromAsset(getAssets(), "fonts/SourceSansPro-Regular.ttf");
            textView.setTypeface(fontRegular);
            // Tapping the address opens the address screen, passing the current address so it can
            // be edited.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent search = new Intent(getApplicationContext(), MyAddressActivity.class);
                    search.putExtra("ADDRESS", Utility.mem().myAddress);
                    startActivity(search);
                }
            });
            this.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            this.getSupportActionBar().setCustomView(textView);
        } else {
            TextView tv = this.getSupportActionBar().getCustomView().findViewWithTag("TITLE");
            tv.setText(Utility.mem().myAddress);
        }
        this.getSupportActionBar().show();
        this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utility.mem().ColorTabBar)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // Full-screen flags and the tab-bar colour for the status bar need API 21 or later.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
        }
    }

    /**
     * Requests the marketplace's locations with the current filters, user position and sort order,
     * then fills the list.
     */
    public void loadListaAggregatore() {
        boolean isConnected = Utility.mem().hasConnectivity(Utility.mem().ma, true);
        if (!isConnected) {
            Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
        }
        final AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        final RequestParams params = new RequestParams();
        // Ids are joined with a leading comma that is then cut off, e.g. ids 3 and 7 give ",3,7"
        // and then "3,7"; with no filters the value stays empty.
        String idTags = "";
        for (int idx = 0; idx < this.filtriAgg.size(); idx++) {
            idTags += "," + this.filtriAgg.get(idx).id;
        }
        if(!idTags.equals("")){
            idTags = idTags.substring(1);
        }
        params.add("IDSTag", idTags);
        params.add("searchString", "");
        // The user position must be set in shared state before this call, since both coordinates
        // are read directly.
        params.add("Lat", Utility.mem().myLocation.latitude + "");
        params.add("Lon", Utility.mem().myLocation.longitude + "");
        Custom c = new Custom();
        if(typeOrder == ""){
            typeOrder = c.orderByDefault;
        }
        params.add("orderBy", typeOrder);
        Log.i("GINGU", "FILTRI:" + idTags);
        // The marketplace id comes from the aggregatore value set in onCreate.
        client.post(Utility.mem().urlService + "?action=getLocationByMarketplace&IDMarketplace=" + Utility.mem().aggregatore + "&IDLang=" + Utility.mem().lang, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String res) {
                Log.i("GINGU", "RESULT AGG:" + res + Utility.mem().urlService);
                // The filter icon and the list belong to the home layout, so a reply that comes
                // with another tab shown is dropped; tapping home again reloads the list.
                BottomNavigationView navView = findViewById(R.id.nav_view);
                if (navView.getSelectedItemId() == R.id.navigation_home) {
                    // The filter icon is wired only after a successful reply, so it opens the filter
                    // screen only once a list exists.
                    ImageView img = findViewById(R.id.imgFilter);
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent filter = new Intent(getApplicationContext(), FilterAggActivity.class);
                            startActivity(filter);
                        }
                    });
                    fillListaAgg(res);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String res, Throwable t) {
                Log.i("GINGU", "ERROR");
                Utility.mem().showMSG(Utility.mem().getLbl("TITLENOCONN"), Utility.mem().getLbl("DESCRNOCONN"));
            }
        });
    }

    /**
     * Parses the locations, orders them and binds them to the list; a tap on an active location
     * makes it the current shared location and runs the service-choice chain.
     */
    private void fillListaAgg(String res) {
        final List<Location> locali = new ArrayList<>();
        // index of each location in the JSON array, which keeps the server order after sorting
        final Map<Location, Integer> jsonIndex = new IdentityHashMap<>();
        // An entry that fails to parse is skipped, so jsonIndex keeps each location's real
        // position in the array even with gaps.
        try {
            final JSONArray jArr = new JSONArray(res);
            for (int idx = 0; idx < jArr.length(); idx++) {
                try {
                    Location res_data = new Location();
                    res_data.loadData(jArr, idx);
                    locali.add(res_data);
                    jsonIndex.put(res_data, idx);
                } catch (Exception e) {
                    Log.i("CITYPIZZA", "Error parse data" + e.getMessage() + "  " + e.getStackTrace());
                }
            }

            Log.i("GINUG", "QUI ARRIVOOO");
            ListView listAgg = findViewById(R.id.listAggregatore);

            Collections.sort(locali, (l1, l2) -> {

                // Active locations ("1") before inactive ones ("0"), the same whichever is asked
                // first; within each group the server's order (orderBy, by distance unless the
                // user chose another) stays. A non-numeric value throws, which leaves the list empty.
                return Integer.parseInt((l2.servizioAttivo)) - Integer.parseInt((l1.servizioAttivo));
            });

            // Collections.sort is stable, so locations that compare equal keep the server order.
            listAgg.setAdapter(new HomeAggAdapter(this, locali, 100, R.layout.locali_list_layout));
            listAgg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    Log.i("GINGU", "CLICCATOOO");
                    final Location c = locali.get(position);
                    // Taps on inactive locations are ignored.
                    if (c.servizioAttivo.equals("1")) {
                        Utility.mem().location = c.id;
                        Utility.mem().logoUrl = c.logoUrl;
                        Utility.mem().idLocationAgg = c.id;
                        Utility.mem().objLocation = c;
                        Utility.mem().ImportoMinimo = c.importoMinimo;

                        try {
                            // The index is looked up by object identity, so even locations with
                            // equal fields map back to their own array entry and its modules.
                            int jIdx = jsonIndex.get(c);
                            CityGram cg = new CityGram();
                            cg.loadLabels(true);
                            // Labels, modules and delivery points are loaded for the chosen
                            // location before checkTipiDiServizio, which depends on them.
                            cg.caricaModuli(jArr.getJSONObject(jIdx).getJSONArray("Moduli"));
                            cg.caricaPuntiDiConsegna(jArr.getJSONObject(jIdx).getJSONArray("PuntiConsegna"));
                            checkTipiDiServizio();
                        } catch (Exception e) {
                            Log.i("GINGU", "ERROR LOCATION:" + e.getMessage().toString());
                        }
                    }
                }

            });
        } catch (Exception e) {
            Log.i("ERRORE JsonARRAY", e.getMessage());
        }
    }

    /**
     * The position and filter menu exists only in aggregator mode; returning true still shows an
     * empty menu otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getResources().getString(R.string.isAggregatore) != null && getResources().getString(R.string.isAggregatore).equals("1")) {
            getMenuInflater().inflate(R.menu.homemenu, menu);
            Log.i("GINGU", "SONO IN CREATE");
        }
        return true;
    }

    /**
     * Both entries open their screens with no result returned; onResume then reloads the list with
     * the new address or filters.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_position:
                Intent search = new Intent(getApplicationContext(), MyAddressActivity.class);
                search.putExtra("ADDRESS", Utility.mem().myAddress);
                startActivity(search);
                return true;

            ////LISTA OGGETTI PER FILTRARE
            case R.id.item_filter:
                Intent filter = new Intent(getApplicationContext(), FilterAggActivity.class);
                startActivity(filter);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Does aggregator work only while home is selected: it shows the list and container, goes full
     * screen, swaps in the address title and reloads the locations.
     */
    public void operazioniAggregatore() {
        BottomNavigationView navView = findViewById(R.id.nav_view);
        if (navView.getSelectedItemId() == R.id.navigation_home) {
            Log.i("GINGU", "CARICO LISTA");
            ListView listAgg = Utility.mem().ma.findViewById(R.id.listAggregatore);
            listAgg.setVisibility(View.VISIBLE);
            ConstraintLayout cLay = findViewById(R.id.container);
            cLay.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
            }
            nascondiElementiApp();
            loadListaAggregatore();
        }
    }
}
