/*
 * Lists payment methods as checkable rows and keeps the single choice in the shared order's
 * payType. Each label comes from Utility.mem().getLbl, with Stripe and PayPal names mapped to
 * fixed label keys and any surcharge added after the label. The row whose id matches the current
 * payType is drawn checked and stored in lastChecked. Clicks move the selection, update payType
 * and ask the host activity to refresh the total. setActiveOrNot and resize draw the checked state
 * as a 12 dp check mark tinted with ColorCart.
 */
package com.lanbevo.citypizza.CityPizza.Carrello;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.TipoPagamento;
import com.lanbevo.citypizza.CityPizza.R;

import java.util.List;

public class TipoPagamentoAdapter extends ArrayAdapter<TipoPagamento> {

    int crtLayout;
    private Context context;
    private List<TipoPagamento> items;
    private int wCol;

    /**
     * Shared by all rows, so a click on one row can uncheck the one checked before it.
     */
    private CheckedTextView lastChecked;

    public TipoPagamentoAdapter(Context context, List<TipoPagamento> items, int colwidth, int crtRes) {
        super(context, crtRes, items);
        this.crtLayout = crtRes;
        this.items = items;
        this.context = context;
        this.wCol = colwidth;
    }


    /**
     * convertView is ignored, so each call inflates a new row with its own click listener.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                crtLayout, parent, false);
        final TipoPagamento it = items.get(position);
        CheckedTextView txt = (CheckedTextView)view.findViewById(R.id.chTxtTipoPag);
        String value = it.nome;
        String label = "";
        // Names match by substring in any case, so "Stripe Card" maps to STRIPEITEM; Stripe is
        // tested first, and any other name is used as the label key itself.
        if (value.toUpperCase().contains("STRIPE"))
            label = Utility.mem().getLbl("STRIPEITEM");
        else if (value.toUpperCase().contains("PAYPAL"))
            label = Utility.mem().getLbl("PAYPALITEM");
        else
            label = Utility.mem().getLbl(value);

        // Only a positive extra adds the surcharge in parentheses; zero or a negative value shows
        // the bare label.
        if(it.extra > 0)
            txt.setText(label + " (+" + Utility.getPriceFormat(it.extra) + ")");
        else
            txt.setText(label);
        // The tag carries the TipoPagamento, so the click handler reads the method back from the
        // view alone.
        txt.setTag(it);

        // Rows match the stored choice by id with equals, so payType's id must be non-null
        // whenever payType is set.
        if(Utility.mem().ordine.payType != null && Utility.mem().ordine.payType.id.equals(it.id)) {
            setActiveOrNot(txt, true);
            lastChecked = txt;
        }else {
            setActiveOrNot(txt, false);
        }
        // A click first clears the previous row, when it is another one, then toggles this one:
        // clicking the checked row deselects it and sets payType to null; the total is then
        // refreshed, so context must be a LastStepCartActivity.
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(lastChecked != null && lastChecked != view){
                    setActiveOrNot(lastChecked, false);
                }
                CheckedTextView c = (CheckedTextView)view;
                if(c.isChecked()){
                    setActiveOrNot(c, false);
                    Utility.mem().ordine.payType = null;
                }else{
                    Utility.mem().ordine.payType = (TipoPagamento)c.getTag();
                    setActiveOrNot(c, true);
                }
                lastChecked = c;
                ((LastStepCartActivity)(context)).refreshTotalPrice();
            }
        });

        Custom custom = new Custom();
        custom.setFontText(txt, false, 18);
        return view;
    }

    /**
     * Checked rows get ColorCart text and the resized, tinted ingsel check mark; unchecked rows
     * lose the check mark and go back to black text.
     */
    private void setActiveOrNot(CheckedTextView t, Boolean active){
        if(active){
            t.setChecked(true);
            t.setTextColor(Color.parseColor(Utility.mem().ColorCart));
            Drawable d = getContext().getResources().getDrawable(R.drawable.ingsel);
            d.setColorFilter(Color.parseColor(Utility.mem().ColorCart), PorterDuff.Mode.SRC_ATOP);
            t.setCheckMarkDrawable(resize(d));
        }else{
            t.setChecked(false);
            t.setCheckMarkDrawable(null);
            t.setTextColor(getContext().getResources().getColor(R.color.black));
        }
    }

    /**
     * The drawable must be a BitmapDrawable, or the cast fails; the bitmap is scaled to a 12 dp
     * square with filtering off.
     */
    private Drawable resize(Drawable image) {
        int size = (int)Utility.convertDpToPixel(12, getContext());
        Bitmap b = ((BitmapDrawable) image).getBitmap();
        b = Bitmap.createScaledBitmap(b, size, size, false);
        BitmapDrawable resized = new BitmapDrawable(getContext().getResources(), b);
        // The tint is set again because the new BitmapDrawable does not carry the colour filter
        // set on the drawable passed in.
        resized.setColorFilter(Color.parseColor(Utility.mem().ColorCart), PorterDuff.Mode.SRC_ATOP);
        return  resized;
    }


}
