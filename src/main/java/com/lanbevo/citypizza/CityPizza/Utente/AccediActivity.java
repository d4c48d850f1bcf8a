/*
 * Login screen that labels and colors its register, login and password-recovery buttons from the
 * shared Utility settings and leaves the actual login to Utility. When the LOGINFACEBOOK module is
 * on it also shows the Facebook button. A successful Facebook login triggers a Graph request for
 * the profile, then a dialog that asks for a phone number and passes profile, token and phone to
 * Utility.checkLogin. Each onResume closes the screen once a user is stored and consumes any
 * pending auto-login credentials.
 */
package com.lanbevo.citypizza.CityPizza.Utente;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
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
import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.R;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.json.JSONObject;

public class AccediActivity extends AppCompatActivity {

    /**
     * Created only in initFacebook when the Facebook module is enabled; otherwise it stays null.
     */
    private CallbackManager callbackManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accedi);
        getSupportActionBar().setTitle(Utility.mem().getLbl("ACCEDIOENTRA"));

        // initFacebook and initView both look up views, so they must run after setContentView
        // above.
        initFacebook();
        initView();
        // ViewPump.init sets the shared font interceptor configuration; attachBaseContext below
        // wraps this activity's context so its inflation passes through ViewPump.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/SourceSansPro-Regular.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
    }
    private void initFacebook(){
        Log.i("GINGU","PROVO MOSTRO BOTTONE");
        // Without the module no callback is registered, and the button keeps the visibility the
        // layout gives it.
        if (CityGram.getModulo("LOGINFACEBOOK")){
            // The SDK is initialized here, before the CallbackManager and the LoginButton are
            // used.
            FacebookSdk.sdkInitialize(this);
            Log.i("GINGU","MOSTRO BOTTONE");
            findViewById(R.id.login_button).setVisibility(View.VISIBLE);
            callbackManager = CallbackManager.Factory.create();
            LoginButton loginButton = (LoginButton)  findViewById(R.id.login_button);
            loginButton.setReadPermissions("user_friends");
            loginButton.setReadPermissions("public_profile");
            loginButton.setReadPermissions("email");
            // Callback registration
            loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.i("GINGU","FACBOOOOOOOOOOOO LOGIN");

                // A refresh of the cached profile is started, and fetchProfile separately asks the
                // Graph API for the fields the login needs.
                Profile.fetchProfileForCurrentAccessToken();
                fetchProfile();
            }
            @Override
            public void onCancel() {
                Log.i("GINGU","FACEBOOK CANCEL");
            }
            @Override
            public void onError(FacebookException exception) {
                Log.i("GINGU","FACBOOOOOOOOOOOO ERROR");
            }
        });
        }
    }
    /**
     * Sends an asynchronous Graph "me" request with the current access token. Its callback runs
     * when the response arrives, and only then can the phone dialog appear.
     */
    private void fetchProfile(){
        Log.i("GINGU","ACCESS FB:"+AccessToken.getCurrentAccessToken());

        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // The dialog appears only when no user is stored or the stored user's
                        // token is empty, so an already logged-in user is not asked again.
                        if (Utility.mem().getUserLogged(getApplicationContext()) == null || Utility.mem().getUserLogged(getApplicationContext()).token.equals("")) {
                            final Custom custom = new Custom();
                            LinearLayout layout = new LinearLayout(AccediActivity.this);
                            layout.setOrientation(LinearLayout.VERTICAL);
                            final EditText edt = new EditText(AccediActivity.this);
                            edt.setHint(Utility.mem().getLbl("PHONE")+"...");
                            layout.addView(edt);
                            int colorHeaderDialog = Color.parseColor(Utility.mem().ColorBgBtn);
                            new MaterialStyledDialog.Builder(AccediActivity.this)
                                    .setTitle(custom.getCustomFont(Utility.mem().getLbl("PRENDITELTITLE"),true))
                                    .setDescription(custom.getCustomFont(Utility.mem().getLbl("PRENDITELBODY"),false))
                                    .setStyle(Style.HEADER_WITH_TITLE)
                                    .setHeaderColorInt(colorHeaderDialog)
                                    .setCustomView(layout, 20, 10, 20, 10)
                                    .setPositiveText(custom.getCustomFont(Utility.mem().getLbl("ENTRA"),true))
                                    .setNegativeText(custom.getCustomFont(Utility.mem().getLbl("ANNULLA"),true))
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            try {
                                                    // Provider FACEBOOK, the profile id, the Facebook
                                                    // token, the names, the email and the typed phone go
                                                    // to checkLogin. The two empty strings sit where
                                                    // onResume passes the username and password.
                                                    Utility.checkLogin(AccediActivity.this, "", "", true, "FACEBOOK", object.getString("id"), AccessToken.getCurrentAccessToken().getToken(), object.getString("first_name"), object.getString("last_name"), object.getString("email"), edt.getText().toString());
                                            } catch (Exception e) {
                                                // A missing JSON field, a null response object or a
                                                // null token throws inside the try. The error is
                                                // only logged, and no login is attempted.
                                                Log.i("GINGU", "FACEBOOK: " + e.getMessage());
                                            }
                                        }
                                    })
                                    .show();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // The callback reads id, first_name, last_name and email from these requested fields.
        parameters.putString("fields", "id,name,link,email,first_name,last_name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("GINGU","ONACTIVITYRESULT");
        Log.i("GINGU",""+Utility.mem().ma);

        // Forwarding the result is what lets the LoginButton callback fire. callbackManager is
        // non-null only after initFacebook ran with the module on.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        Log.v("GINGU", "onActivityResult called" + " requestCode " + requestCode + " resultCode " + resultCode );
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the ViewPump font interceptor apply to views inflated in
        // this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("GINGU","ONRESUME");
        // A stored user means login is done, so the screen closes. finish() does not return, so
        // the auto-login block below still runs.
        if (new Utility().getUserLogged(this.getApplicationContext())!=null){
            Log.i("GINGU","CHIUDO TUTTO");
            finish();
        }
        // Both pending credentials must be non-empty. They are cleared right after checkLogin so a
        // later onResume does not repeat the attempt.
        if (!Utility.mem().autoLoginUser.equals("")&&!Utility.mem().autoLoginPwd.equals("")){
            Utility.checkLogin(this,Utility.mem().autoLoginUser,Utility.mem().autoLoginPwd,true,"","","","","","","");
            Utility.mem().autoLoginUser="";
            Utility.mem().autoLoginPwd="";
        }

    }
    /**
     * Colors come from hex strings in the shared settings, and Color.parseColor throws on a
     * malformed value. Button backgrounds are tinted with MULTIPLY, so the tint combines with the
     * drawable's own colors rather than replacing them.
     */
    private void customizzami(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
        }
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utility.mem().ColorTabBar)));

        Button btt = (Button)findViewById(R.id.bttRegistrati);
        btt.setTextColor(Color.parseColor(Utility.mem().ColorBg));
        btt.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);

        Button bttAccedi = (Button)findViewById(R.id.bttAccedi);
        bttAccedi.setTextColor(Color.parseColor(Utility.mem().ColorBg));
        bttAccedi.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBgBtn), PorterDuff.Mode.MULTIPLY);

        Button bttPasswordDimenticata = (Button)findViewById(R.id.bttPasswordDimenticata);
        bttPasswordDimenticata.setTextColor(Color.parseColor(Utility.mem().ColorTxtBtnTrasparent));
        bttPasswordDimenticata.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorBg), PorterDuff.Mode.MULTIPLY);

        Custom cus = new Custom();
        cus.setFontButton(btt,true,24,true);
        cus.setFontButton(bttAccedi,true,24,true);
        cus.setFontButton(bttPasswordDimenticata,false,20,true);

        cus.setFontText((TextView)findViewById(R.id.txtIntro),true,22);
        cus.setFontText((TextView)(findViewById(R.id.txtOppure)),true,18);
    }
    private void initView(){
        // Colors and fonts are applied before the label texts and click listeners are set.
        customizzami();
        ((TextView)findViewById(R.id.txtIntro)).setText(Utility.mem().getLbl("CISIAMO"));
        ((TextView)findViewById(R.id.txtOppure)).setText(Utility.mem().getLbl("OPPURE"));
        Button btt = (Button)findViewById(R.id.bttRegistrati);
        btt.setText(Utility.mem().getLbl("REGISTRATIBTT"));
        btt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apriRegistrati();
            }
        });

        Button bttAccedi = (Button)findViewById(R.id.bttAccedi);
        bttAccedi.setText(Utility.mem().getLbl("ACCEDI"));
        bttAccedi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginDialog();
            }
        });

        Button bttPasswordDimenticata = (Button)findViewById(R.id.bttPasswordDimenticata);
        bttPasswordDimenticata.setText(Utility.mem().getLbl("RECPWD"));
        bttPasswordDimenticata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.showLoginRecuperaPassword(AccediActivity.this);
            }
        });

    }
    private void apriRegistrati(){

        startActivity(new Intent(this.getApplicationContext(), RegistratiActivity.class));
        // The login screen closes, so going back from registration does not return here.
        finish();
    }
    private void showLoginDialog(){
        // The true flag is passed straight through to Utility's shared login dialog.
        Utility.showLoginDialog(this,true);
    }
}
