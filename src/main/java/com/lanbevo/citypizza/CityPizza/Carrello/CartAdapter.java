/*
 * Renders each Pietanza of the cart as a row whose title is an HTML string built up in steps and
 * parsed once with Html.fromHtml. The string holds a quantity prefix and the dish name, then an
 * exclusive variation, removed ingredients and added variations as indented coloured lines inside
 * a small tag. Rows with serviceType "C" show a promotion line in red with no trash icon. Rows
 * with "U" show the logged-in user's credit use and remaining balance, worked out from the shared
 * order in Utility.mem(). The price view shows the item total, with an asterisk when the item must
 * be weighed.
 */
package com.lanbevo.citypizza.CityPizza.Carrello;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.R;

import java.util.List;
import java.util.StringTokenizer;

public class CartAdapter extends ArrayAdapter<Pietanza> {

    int crtLayout;
    private Context context;
    private List<Pietanza> items;
    private int wCol;
    private Boolean hideDelete;

    /**
     * hideDeleteIcon must be non-null, because getView unboxes it to decide whether to hide the
     * trash icon.
     */
    public CartAdapter(Context context, List<Pietanza> items, int colwidth, int crtRes, Boolean hideDeleteIcon) {
        super(context, crtRes, items);
        this.crtLayout = crtRes;
        this.items = items;
        this.context = context;
        this.wCol = colwidth;
        this.hideDelete = hideDeleteIcon;
    }


    /**
     * convertView is ignored, so a new row is inflated on every call.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                crtLayout, parent, false);
        final Pietanza it = items.get(position);
        Custom custom = new Custom();
        TextView t = (TextView) view.findViewById(R.id.txtItemTitle);
        String text = "";
        // Items counted by units, or with no unit, show "2x"; other units append the unit before
        // the x, e.g. quantity 500 and unit "g" give "500g x".
        if(it.UnitMisQta == null || it.UnitMisQta.equals("N"))
        text = "<b><font color='#850002'>"+it.quantita+"x</font></b> " + it.value + "<small>";
        else
        text = "<b><font color='#850002'>"+it.quantita+it.UnitMisQta+" x</font></b> " + it.value + "<small>";
        TextView tPrice = (TextView) view.findViewById(R.id.txtPriceTitle);
        ImageView img = (ImageView) view.findViewById(R.id.imgTrash);
        tPrice.setText(Utility.getPriceFormat(it.getTotalPrice()));
        tPrice.setVisibility(View.VISIBLE);
        // These rows drop the quantity prefix and show only the name, or the
        // PROMOZIONEFASCIAORARIA label when the order's coupon is automatic and of type "%" or
        // "V"; a price of 0 hides the price view.
        if(it.serviceType != null && it.serviceType.equals("C")) {
            text = "<b><font color='#850002'> </font></b> " + it.value + "<small>";
            if(Utility.mem().ordine.coupon != null && (Utility.mem().ordine.coupon.tipo.equals("%") || Utility.mem().ordine.coupon.tipo.equals("V")) && Utility.mem().ordine.coupon.isAuto)
                text = "<b><font color='#850002'> </font></b>" + Utility.mem().getLbl("PROMOZIONEFASCIAORARIA") + "<small>";
            tPrice.setTextColor(Color.parseColor("#d90000"));
            img.setVisibility(View.INVISIBLE);
            if(it.price == 0)
                tPrice.setVisibility(View.INVISIBLE);
        }else if(it.serviceType != null && it.serviceType.equals("U") && Utility.mem().getUserLogged(Utility.mem().ma) != null){
            Double temp = Double.valueOf(Utility.mem().getUserLogged(Utility.mem().ma).credito);
            if(temp > Utility.mem().maxcashbackCredito)
                temp = Double.valueOf(Utility.mem().maxcashbackCredito);
            // The credit amount is calcolaPrice(true, true) minus calcolaPrice(true, false); if
            // those return 18.00 and 23.00 the row shows -5.00 and, with a credit of 12.00, a
            // remaining balance of 7.00.
            Double spesaConCredito = Utility.mem().ordine.calcolaPrice(true, true) - Utility.mem().ordine.calcolaPrice(true, false);
            text = "<b><font color='#850002'> </font></b> " + Utility.mem().getLbl("CREDITOUTENTE") +"<br/><small>" + Utility.mem().getLbl("RESIDUO") + ": " + Utility.getPriceFormat(Utility.mem().getUserLogged(Utility.mem().ma).credito + spesaConCredito);
            tPrice.setTextColor(Color.parseColor("#d90000"));
            t.setTextColor(Color.parseColor(Utility.mem().ColorTabBar));
            img.setVisibility(View.INVISIBLE);
            tPrice.setText(Utility.getPriceFormat(spesaConCredito));           }
        // The exclusive variation comes first among the detail lines, in green with its price in
        // parentheses.
        if(it.variazioneEsclusiva != null)
            text += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;<font color='#00911f'> • " + it.variazioneEsclusiva.nome + " (+ " + Utility.getPriceFormat(it.variazioneEsclusiva.prezzo) + ")</font>";

        for (int i = 0; i < it.ingDaTogliere.size(); i++) {
            text += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;<font color='#910007'> - " + it.ingDaTogliere.get(i).nome + "</font>";
        }
        // With the VARIAZIONIMULTIPLE module on, only the text before the first "[" is shown, so
        // "Extra cheese[2]" shows as "Extra cheese".
        for (int i = 0; i < it.variazioni.size(); i++) {
            String temp = it.variazioni.get(i).nome;
            if(CityGram.getModulo("VARIAZIONIMULTIPLE")){
                StringTokenizer st = new StringTokenizer(temp,"[");
                temp = st.nextToken();
            }
            // PrezzoFisso must be non-null; a fixed-price item or a zero-priced variation lists
            // the name without a price.
            if(!it.PrezzoFisso.equals("1") && it.variazioni.get(i).prezzo != 0)
                text += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;<font color='#00911f'> + " + temp + " (+ " + Utility.getPriceFormat(it.variazioni.get(i).prezzo) + ")</font>";
            else
                text += "<br/>&nbsp;&nbsp;&nbsp;&nbsp;<font color='#00911f'> + " + temp + "</font>";

        }

        // This closes the small tag that every branch opens after the name, so all detail lines
        // render small.
        text += "</small>";

        // The asterisk is appended to whatever price text is already set, including the credit
        // amount of a "U" row.
        if(it.RichiedePesata != null && it.RichiedePesata.equals("1")){
            tPrice.setText(tPrice.getText() + "*");
        }

        t.setText(Html.fromHtml(text));
        if(hideDelete)
            img.setVisibility(View.INVISIBLE);
        // Fonts are set after the text, with size 20 for the title and 18 for the price.
        custom.setFontText(t, true, 20);
        custom.setFontText(tPrice, false, 18);
        return view;
    }


}
