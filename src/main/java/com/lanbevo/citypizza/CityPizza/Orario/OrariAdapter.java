/*
 * OrariAdapter shows each Orario as a row with a checkable text and a discount badge, and shares
 * the chosen entry through Utility.mem().ordine.orario. getView inflates a row, heightens it for
 * long text, checks it when its id matches the stored choice, and fills the badge by typeSconto.
 * The row's click listener unmarks lastChecked, then toggles the tapped row and stores or clears
 * the choice. setActiveOrNot gives a row its checked or unchecked look, using resize to make the
 * check mark.
 */
package com.lanbevo.citypizza.CityPizza.Orario;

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
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Orario;
import com.lanbevo.citypizza.CityPizza.R;

import java.util.List;

public class OrariAdapter extends ArrayAdapter<Orario> {
    /**
     * The same list is handed to super, so the rows drawn here match the count the adapter
     * reports.
     */
    private List<Orario>    items;
    private Context context;
    private int wCol;
    /**
     * Row last marked or toggled; the click handler unmarks it when a different row is tapped.
     */
    private CheckedTextView lastChecked;
    /**
     * Layout inflated for every row and also given to super as its resource.
     */
    int crtLayout;

    /**
     * The tx layout must contain the chTxtOrario CheckedTextView and the txtPromo TextView.
     */
    public OrariAdapter(Context ctx, List<Orario> items, int wCol, int tx) {
        super(ctx, tx, items);
        this.crtLayout=tx;
        this.items = items;
        this.context = ctx;
        this.wCol = wCol;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new row instead of reusing convertView, so the height changes below
        // never carry over to another item.
        View rowView = inflater.inflate(crtLayout, parent, false);

        Orario current= items.get(position);

        Custom custom= new Custom();
        CheckedTextView txtNome = (CheckedTextView) rowView.findViewById(R.id.chTxtOrario);
        TextView txtPromo = (TextView)  rowView.findViewById(R.id.txtPromo);



        custom.setFontText(txtNome, false, 20);
        txtNome.setText(current.value);


        // Longer text gets a taller row: over 150 characters triples the layout height, 71 to 150
        // doubles it (e.g. 100 characters gives ×2), and shorter text keeps it.
        if (current.value.length() > 150) {
            ViewGroup.LayoutParams params = txtNome.getLayoutParams();
            params.height = params.height * 3;
            txtNome.setLayoutParams(params);
        }  else if (current.value.length() > 70) {
            ViewGroup.LayoutParams params = txtNome.getLayoutParams();
            params.height = params.height * 2;
            txtNome.setLayoutParams(params);
        }

        // The click handler reads the Orario back from this tag.
        txtNome.setTag(current);


        // A row is checked when the stored choice has this item's id; lastChecked is set so that
        // tapping another row unmarks it.
        if(Utility.mem().ordine.orario!=null && Utility.mem().ordine.orario.id.equals(current.id)){
            setActiveOrNot(txtNome,true);
            lastChecked=txtNome;
        }else{
            setActiveOrNot(txtNome,false);
        }
        // An empty typeSconto hides the badge with INVISIBLE, which keeps its space. Any other
        // value shows it, and a type other than the three below keeps the layout's own text. For
        // example, PERC with sconto 10 shows "-10%".
        if(!current.typeSconto.equals("")){
            txtPromo.setTextColor(Color.parseColor("#FFFFFF"));
            txtPromo.getBackground().setColorFilter(Color.parseColor("#FF0000"), PorterDuff.Mode.MULTIPLY);

            if(current.typeSconto.equals("PERC")){
                txtPromo.setText("-"+current.sconto+"%");
            }else if(current.typeSconto.equals("EURO")){
                // Amount formatted with currencyFormat, followed by the currency label.
                txtPromo.setText(String.format(Utility.mem().ma.getResources().getString(R.string.currencyFormat),current.sconto)+" "+Utility.mem().ma.getResources().getString(R.string.currency));
            }else if(current.typeSconto.equals("OMAG")){
                txtPromo.setText(Utility.mem().getLbl("OMAGGIO"));
            }

            txtPromo.setVisibility(View.VISIBLE);

        }else{
            txtPromo.setVisibility(View.INVISIBLE);
        }
        txtNome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unmarks the previous row, when it is another one, before handling this one, since
                // only one time may be selected.
                if(lastChecked!=null && lastChecked!=v){
                    setActiveOrNot(lastChecked,false);
                }

                CheckedTextView txtNome = (CheckedTextView) v;
                // Tapping a row that is already checked clears the stored choice; otherwise the
                // Orario from the tag becomes the choice.
                if(txtNome.isChecked()){
                    setActiveOrNot(txtNome,false);
                    Utility.mem().ordine.orario=null;
                }else {

                    Orario SelectedOrario = (Orario) txtNome.getTag();
                    Utility.mem().ordine.orario=SelectedOrario;
                    setActiveOrNot(txtNome,true);
                }

                // Updated in both branches, so the next tap elsewhere unmarks this row even when
                // it was just cleared.
                lastChecked=txtNome;
            }
        });


        return rowView;
    }
    private void setActiveOrNot(CheckedTextView chk,Boolean isActive){
        // Checked rows get ColorCart text and a tinted check mark; unchecked rows lose the mark
        // and go back to black text.
        if(isActive) {
            chk.setChecked(true);
            chk.setTextColor(Color.parseColor(Utility.mem().ColorCart));
            // resize casts this to BitmapDrawable, so ingsel must be a bitmap resource.
            Drawable d = getContext().getResources().getDrawable(R.drawable.ingsel);

            d.setColorFilter(Color.parseColor(Utility.mem().ColorCart), PorterDuff.Mode.SRC_ATOP);
            chk.setCheckMarkDrawable(resize(d));
        }else{
            chk.setChecked(false);
            chk.setCheckMarkDrawable(null);
            chk.setTextColor(getContext().getResources().getColor(R.color.black));
        }
    }
    // Scales the drawable to a 12dp square and tints it with the cart color
    private Drawable resize(Drawable image) {
        int dimTxt=(int)Utility.convertDpToPixel(12,getContext());
        Bitmap b = ((BitmapDrawable)image).getBitmap();
        // The last argument turns off bilinear filtering when scaling.
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b,dimTxt,dimTxt, false);
        BitmapDrawable myRes=new BitmapDrawable(getContext().getResources(), bitmapResized);
        // The new BitmapDrawable doesn't carry the filter set on the source, so the tint is
        // applied again here.
        myRes.setColorFilter(Color.parseColor(Utility.mem().ColorCart), PorterDuff.Mode.SRC_ATOP);
        return myRes;
    }
}
