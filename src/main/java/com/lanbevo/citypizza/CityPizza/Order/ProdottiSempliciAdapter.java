/*
 * Renders each simple product as a checkable row and keeps at most one of them checked, storing
 * the chosen Pietanza in Utility.mem().crtSemplice. lastChecked remembers the row last checked, so
 * a click on another row can uncheck it first. Selecting a row calls the owning activity's
 * showFields. Unselecting it hides that activity's bttCompletato. A checked row shows its text in
 * ColorCart and a tinted 12 dp check mark.
 */
package com.lanbevo.citypizza.CityPizza.Order;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.R;

import java.util.List;

public class ProdottiSempliciAdapter extends ArrayAdapter<Pietanza> {

    private List<Pietanza> items;
    private Context context;
    private int wCol;
    int crtLayout;
    /**
     * Set when a row is bound as the current crtSemplice and after every click; shared by all rows
     * of this adapter.
     */
    private CheckedTextView lastChecked;
    /**
     * Activity whose fields and add button the row clicks show or hide.
     */
    private ProdottiSempliceiActivity psa;

    public ProdottiSempliciAdapter(Context c, List<Pietanza> it, int w, int nLay, ProdottiSempliceiActivity p) {
        super(c,nLay,it);
        crtLayout=nLay;
        items=it;
        context=c;
        wCol = w;
        psa = p;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // Recupero la view
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(crtLayout, parent, false);

        final Pietanza task = items.get(position);
        Custom c = new Custom();

        //Prendo tutti i campi da riempire
        CheckedTextView txtOrario = (CheckedTextView) rowView.findViewById(R.id.chTxtOrario);
        TextView txtPromo = (TextView) rowView.findViewById(R.id.txtPromo);

        c.setFontText(txtOrario,false,20);
        txtOrario.setText(task.value);
        Log.i("GINGU","CARATTERI:"+task.value.length());
        Log.i("GINGU","CARATTERI:"+task.value);
        // Long names get taller rows by multiplying the layout's height. For example, 50
        // characters doubles it, and 80 triples it.
        if (task.value.length()>70){
            ViewGroup.LayoutParams lp = txtOrario.getLayoutParams();
            lp.height = lp.height*3;
            txtOrario.setLayoutParams(lp);

        }
        else if (task.value.length()>35){
            ViewGroup.LayoutParams lp = txtOrario.getLayoutParams();
            lp.height = lp.height*2;
            txtOrario.setLayoutParams(lp);

        }

        //Aggiungo il tag
        txtOrario.setTag(task);

        //Controllo lo stato
        if (Utility.mem().crtSemplice!=null && Utility.mem().crtSemplice.code.equals(task.code)){
            // Rebinding restores the check from crtSemplice by code, so a recreated row keeps its
            // selected look.
            setActiveOrNot(txtOrario,true);
            lastChecked = txtOrario;
        }
        else{
            setActiveOrNot(txtOrario,false);
        }
        // The promo label is always hidden for these rows.
        txtPromo.setVisibility(View.INVISIBLE);


        //Ora gestiamo il click per la selezione
        txtOrario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Caso 1 - deseleziono la riga selezionata in precedenza (lastChecked), se non è questa
                if (lastChecked != null && lastChecked != view) {
                    // aggiornamento della view precedentemente selezionata
                    setActiveOrNot(lastChecked, false);
                }

                // Caso 2 - ora tocca alla mia riga: se è checked la deseleziono, altrimenti la seleziono
                CheckedTextView chv = (CheckedTextView) view;
                // Clicking the checked row clears the selection and crtSemplice and hides the add
                // button again; clicking another row selects it and shows the quantity fields.
                if (chv.isChecked()) {
                    // aggiornamento della view ora selezionata
                    setActiveOrNot(chv, false);
                    // Clearing crtSemplice here also means showFields will skip the price and hint
                    // update until a new row is chosen.
                    Utility.mem().crtSemplice = null;
                    psa.findViewById(R.id.bttCompletato).setVisibility(View.GONE);

                } else {
                    // Metto come Pietanza semplice quella cliccata
                    Utility.mem().crtSemplice = (Pietanza) chv.getTag();

                    // crtSemplice is assigned before showFields runs, because showFields reads it
                    // for the price and hint.
                    setActiveOrNot(chv, true);
                    //Mostro i campi per la quantità
                    psa.showFields();
                }
                //FINE SELEZIONE
                lastChecked = chv;

            }
        });




        return rowView;
    }

    //METODO SETTING SELEZIONE
    private void setActiveOrNot(CheckedTextView txtOrario, Boolean checked) {
        // Checked sets the ingsel icon tinted with ColorCart using SRC_ATOP, plus ColorCart text.
        // Unchecked removes the check mark and uses black text.
        if (checked) {
            txtOrario.setChecked(true);
            txtOrario.setTextColor(Color.parseColor(Utility.mem().ColorCart));
            Drawable icon = getContext().getResources().getDrawable(R.drawable.ingsel);
            icon.setColorFilter(Color.parseColor(Utility.mem().ColorCart), PorterDuff.Mode.SRC_ATOP);
            txtOrario.setCheckMarkDrawable(resize(icon));
        } else {
            txtOrario.setChecked(false);
            txtOrario.setCheckMarkDrawable(null);
            txtOrario.setTextColor(getContext().getResources().getColor(R.color.black));
        }
    }

    /**
     * Casts to BitmapDrawable, so ingsel must be a bitmap resource. The bitmap is scaled to a 12
     * dp square without filtering. The tint is applied again because the new BitmapDrawable starts
     * with no colour filter.
     */
    private Drawable resize(Drawable image) {
        int dim = (int) Utility.convertDpToPixel(12, getContext());
        Bitmap b = ((BitmapDrawable) image).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, dim, dim, false);
        BitmapDrawable new_d = new BitmapDrawable(getContext().getResources(), bitmapResized);
        new_d.setColorFilter(Color.parseColor(Utility.mem().ColorCart), PorterDuff.Mode.SRC_ATOP);
        return new_d;
    }

}
