/*
 * Screen that opens a URL in a WebView with JavaScript enabled and the action bar hidden; the URL
 * comes as a String in the EXTRA_MESSAGE intent extra. On Lollipop and later the status bar takes
 * the shared tab-bar color.
 */
package com.lanbevo.citypizza.CityPizza.UrlExt;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.R;

public class UrlExternalActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url_external);
        getSupportActionBar().hide();
        // The extra is read as a Serializable and cast, so the caller must put a String under this
        // key.
        String urlToOpen = (String)getIntent().getSerializableExtra(AlarmClock.EXTRA_MESSAGE);
        WebView wb = (WebView)findViewById(R.id.webViewExt);
        wb.getSettings().setJavaScriptEnabled(true);
        Log.i("GINGU","CARICO URL"+urlToOpen);
        wb.loadUrl(urlToOpen);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(Utility.mem().ColorTabBar));
        }
    }
}
