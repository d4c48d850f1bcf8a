/*
 * An activity subclass that bundles appearance and behaviour hooks. Most of its methods leave
 * their arguments untouched or return fixed defaults, while a few build real objects. Font
 * loading, span styling and the dialog all reach Utility.mem().ma for assets, context or dialog
 * host, so that object must be set before any of those calls. getFont loads "fonts/<name>.ttf"
 * from assets, and getCustomFont applies a TypefaceSpan to a whole string.
 */
package com.lanbevo.citypizza.CityPizza;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.Extra;
import com.lanbevo.citypizza.CityPizza.Model.TypefaceSpan;
import com.lanbevo.citypizza.CityPizza.Utente.RegistratiActivity;

import java.util.ArrayList;
import java.util.List;

public class Custom extends AppCompatActivity {
    public static void topicSpecifici(String tipoTopic, boolean iscrivi, String idUtente) { }
    public String orderByDefault = "";
    public String recuperaVia = "email";
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }
    public void test() {
        Log.i("GINGU","SONO IN scugnizzo");
    }
    public int getSectionHeight() {
        return 85;
    }
    public void setNavigationTypeface(BottomNavigationView nav) { }

    public void initCustomViewHome() { }
    public void sistemaVistaRegister(RegistratiActivity rA) { }
    /**
     * Builds the dialog and shows it at once, so the Dialog returned is already on screen. Its
     * title and description are blank, which leaves the passed layout, added with four zero
     * offsets, as the visible content under a header tinted with R.color.white.
     */
    public Dialog skinDialog(LinearLayout ll) {
        return new MaterialStyledDialog.Builder(Utility.mem().ma)
                .setDescription("")
                .setTitle("")
                .setStyle(Style.HEADER_WITH_TITLE)
                .setHeaderScaleType(ImageView.ScaleType.CENTER_CROP)
                .setHeaderColor(R.color.white)
                .setCustomView(ll, 0, 0, 0, 0)
                .show();
    }
    /**
     * Prefixes and suffixes the name, so getFont("Roboto") reads the asset "fonts/Roboto.ttf".
     * createFromAsset throws if that file is not in the assets.
     */
    public Typeface getFont(String font) {
        return Typeface.createFromAsset(Utility.mem().ma.getAssets(), "fonts/"+ font +".ttf");
    }
    public boolean isDetailFullscreen() {return  false;}
    public void customCoverDetail(ImageView iv) { }

    public boolean skinAlert(String tipoServizio, Button btn, LinearLayout ll) {
        return false;
    }
    public void setFontText(TextView tv, boolean b, int textSize) {
    }
    public void setStyle(TextView tv, String who) {
        if (who.equals("DESCRIZIONEPRODOTTO")) {

        }
    }
    public void setButtonSection(Button btnMoreS) {
    }
    public void setFontSection(TextView tv) {
    }
    public void setFontTextLeaveColor(TextView tv, boolean b, int textSize) {
    }
    public void setFontButton(Button btn, boolean color, int textSize, boolean obttonS) {
    }
    public void colorSection(TextView tv) {
    }
    /**
     * The flag picks the font: false keeps SourceSansPro-Regular.ttf and true switches to
     * Poppins-SemiBold.ttf. Unlike getFont, the name here already carries the ".ttf" suffix.
     */
    public Spannable getCustomFont(String string, boolean b) {
        String fontName ="SourceSansPro-Regular.ttf";
        if (b) {
            fontName = "Poppins-SemiBold.ttf";
        }
        SpannableString s = new SpannableString(string);
        // The span runs from 0 to the full length, so every character is covered; for "Pizza" it
        // covers indices 0 to 5.
        s.setSpan(new TypefaceSpan(Utility.mem().ma.getApplicationContext(), fontName), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }
    public void numeroQrCodeObbligatorio(EditText tv) {
    }
    public int getCustomFragment(String link) {
        return -1;
    }
    public void setCustomActionBar(ActionBar customAction) {

    }
    public void setIconMenu(int item, BottomNavigationItemView iconMenu) {

    }
    /**
     * Reads the JVM system property citypizza.basePath and falls back to an empty string when it
     * is unset.
     */
    public String getBasePath() {
        return System.getProperty("citypizza.basePath", "");
    }
    public List<Extra> getDataExtra(String extraName) {
        return new ArrayList<Extra>();
    }
    public void setFontTextSezione(ImageView image, TextView text, boolean b, int textSize) {
    }
}
