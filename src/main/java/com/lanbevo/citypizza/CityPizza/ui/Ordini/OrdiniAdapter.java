/*
 * Builds one list row per order: customer name, location, date and time slot, then the address or
 * payment name, the price, a PayPal icon and a coloured status badge. getView inflates a new row
 * on every call and ignores convertView. The badge text starts from the order's status code. For
 * PayPal, Stripe and payment type "2", a payment part is then appended and the badge colour is
 * replaced.
 */
package com.lanbevo.citypizza.CityPizza.ui.Ordini;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Ordine;
import com.lanbevo.citypizza.CityPizza.R;

import java.util.List;

public class OrdiniAdapter extends ArrayAdapter<Ordine> {

    private Context context;
    private List<Ordine> items;
    private int wCol;
    int crtLayout;
    private CheckedTextView lastChecked;

    public OrdiniAdapter(Context context, List<Ordine> items, int width, int crtLayout)
    {
        // The same list is given to ArrayAdapter for counting and is read directly in getView.
        super(context, crtLayout, items);
        this.crtLayout=crtLayout;
        this.items=items;
        this.context=context;
        this.wCol=width;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated each time, so rows are never reused.
        View _view = inflater.inflate(crtLayout, parent, false);

        Ordine curOrder=items.get(position);
        TextView txtDataOra=_view.findViewById(R.id.txtDataOra);
        txtDataOra.setText(Html.fromHtml("<b><font color='" + Utility.mem().ColorTabBar + "'>" + curOrder.nominativo + "</font></b><br/><b>" + curOrder.location + "</b><br/>" + curOrder.dataora + "<br/>" + curOrder.orario.value));
        TextView txtStatus=_view.findViewById(R.id.txtStatus);
        TextView txtAddress=_view.findViewById(R.id.txtAddress);
        // Payment type "3" shows the payment name instead of an address. It also sets a grey
        // badge, but the status branches below recolour the badge for any code from 1 to 8.
        if (curOrder.payType.id.equals("3")) {
            txtAddress.setText(curOrder.payType.nome);
            txtStatus.setBackgroundColor(getContext().getResources().getColor(R.color.darkGray));
        }
        else
            txtAddress.setText(curOrder.address);

        TextView txtPrice=_view.findViewById(R.id.txtPrice);
        txtPrice.setText(Utility.getPriceFormat(curOrder.total));

        ImageView imgPaypal=_view.findViewById(R.id.imgPaypal);
        // The icon shows when the payment name contains "PAYPAL" in any case. INVISIBLE keeps its
        // space, so the row layout doesn't shift.
        if (curOrder.payType.nome.toUpperCase().contains("PAYPAL")) {
            imgPaypal.setVisibility(View.VISIBLE);
        }
        else
            imgPaypal.setVisibility(View.INVISIBLE);

        // Status codes map to labels and colours: 1 pricecolor, 2 blue, 3 orange, and 4, 5, 6, 7
        // and 8 dark grey. Any other code leaves the layout's text.
        if (curOrder.status.equals("1")) {
            txtStatus.setText(Utility.mem().getLbl("Ordine ricevuto"));
            txtStatus.setBackgroundColor(this.getContext().getResources().getColor(R.color.pricecolor));
        }
        else if (curOrder.status.equals("2")) {
            txtStatus.setText(Utility.mem().getLbl("In lavorazione"));
            txtStatus.setBackgroundColor(Color.parseColor("#038cfc"));
        }
        else if (curOrder.status.equals("3")) {
            txtStatus.setText(Utility.mem().getLbl("In arrivo"));
            txtStatus.setBackgroundColor(Color.parseColor("#fcad03"));
        }
        else if (curOrder.status.equals("4")) {
            txtStatus.setText(Utility.mem().getLbl("Consegnato"));
            txtStatus.setBackgroundColor(this.getContext().getResources().getColor(R.color.darkGray));
        }
        else if (curOrder.status.equals("6")) {
            txtStatus.setText(Utility.mem().getLbl("In Ritardo"));
            txtStatus.setBackgroundColor(this.getContext().getResources().getColor(R.color.darkGray));
        }
        else if (curOrder.status.equals("5")) {
            txtStatus.setText(Utility.mem().getLbl("Annullato"));
            txtStatus.setBackgroundColor(this.getContext().getResources().getColor(R.color.darkGray));
        }
        else if (curOrder.status.equals("7")) {
            txtStatus.setText(Utility.mem().getLbl("Confermato"));
            txtStatus.setBackgroundColor(this.getContext().getResources().getColor(R.color.darkGray));
        }
        else if (curOrder.status.equals("8")) {
            txtStatus.setText(Utility.mem().getLbl("Pronto"));
            txtStatus.setBackgroundColor(this.getContext().getResources().getColor(R.color.darkGray));
        }

        // For PayPal or Stripe, an order paid ("1") and not cancelled ("5") gets " - PAGATO" on
        // green. For example, status "2" becomes "In lavorazione - PAGATO". Otherwise "IN
        // VERIFICA" adds an amber suffix, and anything else adds "NON PAGATO" on colorPrimary.
        if (curOrder.payType.nome.toUpperCase().contains("PAYPAL"))
        {
            if (curOrder.pagato.equals("1")&&!curOrder.status.equals("5"))
            {
                txtStatus.setText(txtStatus.getText().toString()+" - "+Utility.mem().getLbl("PAGATO"));
                txtStatus.setBackgroundColor(Color.parseColor("#25B000"));
            }
            else {
                if (curOrder.pagatoStatus.equals("IN VERIFICA")) {
                    txtStatus.setText(txtStatus.getText().toString()+" - "+Utility.mem().getLbl("In Verifica"));
                    txtStatus.setBackgroundColor(Color.parseColor("#d47f00"));
                }
                else {
                    txtStatus.setText(txtStatus.getText().toString()+" - "+Utility.mem().getLbl("NON PAGATO"));
                    txtStatus.setBackgroundColor(this.getContext().getResources().getColor(R.color.colorPrimary));
                }
            }
        }
        else if (curOrder.payType.nome.toUpperCase().contains("STRIPE"))
        {
            if (curOrder.pagato.equals("1")&&!curOrder.status.equals("5"))
            {
                txtStatus.setText(txtStatus.getText().toString()+" - "+Utility.mem().getLbl("PAGATO"));
                txtStatus.setBackgroundColor(Color.parseColor("#25B000"));
            }
            else {
                if (curOrder.pagatoStatus.equals("IN VERIFICA")) {
                    txtStatus.setText(txtStatus.getText().toString()+" - "+Utility.mem().getLbl("In Verifica"));
                    txtStatus.setBackgroundColor(Color.parseColor("#d47f00"));
                }
                else {
                    txtStatus.setText(txtStatus.getText().toString()+" - "+Utility.mem().getLbl("NON PAGATO"));
                    txtStatus.setBackgroundColor(this.getContext().getResources().getColor(R.color.colorPrimary));
                }
            }
        }
        else if (curOrder.payType.id.equals("2"))
        {
            txtStatus.setText(txtStatus.getText().toString()+" - "+Utility.mem().getLbl("Paga alla consegna"));
            txtStatus.setBackgroundColor(Color.parseColor("#038cfc"));
        }

        // The font styling runs after the badge colours are set.
        Custom custom=new Custom();
        custom.setFontText(txtDataOra,true,18);
        custom.setFontText(txtAddress,false,18);
        custom.setFontTextLeaveColor(txtStatus,false,18);
        custom.setFontTextLeaveColor(txtPrice,false,20);



        return _view;
    }
}
