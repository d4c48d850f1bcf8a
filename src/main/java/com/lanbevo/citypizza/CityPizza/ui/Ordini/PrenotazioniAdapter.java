/*
 * Turns each booking into a row of the shared order layout: the place in bold, in the tab-bar
 * colour, above the date and time, then the note, the number of people and a status label. getView
 * builds every row from the list held at construction, and only the status text and its background
 * depend on the booking's state.
 */
package com.lanbevo.citypizza.CityPizza.ui.Ordini;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Prenotazione;
import com.lanbevo.citypizza.CityPizza.R;

import java.util.List;

/**
 * Lists table bookings in the order-row layout: place and time, note, people and a status badge,
 * grey once the booking is cancelled ("ANNULLATA").
 */
public class PrenotazioniAdapter extends ArrayAdapter<Prenotazione> {

    private Context context;
    /**
     * The same list handed to the superclass, which does the counting; getView reads bookings from
     * it by position, so the two always agree.
     */
    private List<Prenotazione> items;
    int crtLayout;

    /**
     * width is not used; crtLayout is the row layout, inflated for every row.
     */
    public PrenotazioniAdapter(Context context, List<Prenotazione> items, int width, int crtLayout) {
        super(context, crtLayout, items);
        this.crtLayout = crtLayout;
        this.items = items;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is never reused, so each row starts
        // from the layout's own status background and never carries a colour set for another
        // booking.
        View _view = inflater.inflate(crtLayout, parent, false);

        Prenotazione crtPreno = items.get(position);
        TextView txtDataOra = _view.findViewById(R.id.txtDataOra);
        txtDataOra.setText(Html.fromHtml("<b><font color='" + Utility.mem().ColorTabBar + "'>" + crtPreno.location + "</font></b><br/>" + crtPreno.dataora));
        TextView txtAddress = _view.findViewById(R.id.txtAddress);
        txtAddress.setText(crtPreno.note);
        TextView txtPrice = _view.findViewById(R.id.txtPrice);
        txtPrice.setText(Utility.mem().getLbl("Persone") + ": " + crtPreno.numPersone);
        TextView txtStatus = _view.findViewById(R.id.txtStatus);
        // The status code doubles as the label key, so the text shown comes from the app's labels
        // and not from the raw code.
        txtStatus.setText(Utility.mem().getLbl(crtPreno.status));
        // Only bookings whose status is not ANNULLATA get the price colour behind the label.
        if (!crtPreno.status.equals("ANNULLATA"))
            txtStatus.setBackgroundColor(getContext().getResources().getColor(R.color.pricecolor));
        // The order layout carries a PayPal icon that bookings never show; INVISIBLE keeps its
        // space, so the other fields stay where the layout puts them.
        _view.findViewById(R.id.imgPaypal).setVisibility(View.INVISIBLE);

        Custom custom = new Custom();
        custom.setFontText(txtDataOra, true, 18);
        custom.setFontText(txtAddress, false, 18);
        custom.setFontTextLeaveColor(txtStatus, false, 18);
        custom.setFontTextLeaveColor(txtPrice, false, 20);
        return _view;
    }
}
