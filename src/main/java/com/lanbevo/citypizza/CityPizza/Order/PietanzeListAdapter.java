/*
 * Builds one list row per Pietanza, inflating a fresh row from the layout given to the constructor
 * on every call. A row shows a section header only where the section changes and navType is empty,
 * and kiosk mode collapses every header. Each row then shows a description picked by PrioritaDesc,
 * a price with an optional struck-through full price, an image loaded by Picasso, the quantity
 * already in the shared order and a discount badge. Colours, labels and the order all come from
 * Utility.mem(), so they must be set before the list is drawn.
 */
package com.lanbevo.citypizza.CityPizza.Order;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Core.RoundedTransformation;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Pietanza;
import com.lanbevo.citypizza.CityPizza.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class PietanzeListAdapter extends ArrayAdapter<Pietanza> {

    private List<Pietanza> items;
    private Context context;
    private int wCol;
    int crtLayout;
    /**
     * Any non-empty value collapses every section header, whatever the position.
     */
    String navType = "";

    /**
     * nLay is both the ArrayAdapter resource and the layout getView inflates, so it must hold the
     * ids getView looks up: txtSezione, txtTitle, txtDescr, txtPrice, imgCoverSez, viewSelected
     * and txtScontistica, plus txtPop for items with a non-empty pop.
     */
    public PietanzeListAdapter(Context c, List<Pietanza> it, int w, int nLay, String Type) {
        super(c,nLay,it);
        crtLayout=nLay;
        items=it;
        context=c;
        wCol = w;
        navType = Type;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // Recupero la view
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(crtLayout, parent, false);
        final Pietanza task = items.get(position);
        Custom c = new Custom();

        TextView lblSez = (TextView) rowView.findViewById(R.id.txtSezione);

        // A header shows only on the first row or when sezione differs from the row before. For
        // sezioni A, A, B, rows 0 and 2 get a header and row 1 does not. Height 2 collapses the
        // label to a thin line; it is not hidden.
        if ((position!=0 && items.get(position-1).sezione.equals(task.sezione)) || !navType.equals("")){
            //LASCIO HEIGHT A 2
            ViewGroup.LayoutParams lp = lblSez.getLayoutParams();
            lp.height = 2;
            lblSez.setLayoutParams(lp);
        }
        else{
            Log.i("GINGU","POSITION:"+position);
            ViewGroup.LayoutParams lp = lblSez.getLayoutParams();
            // Grouping compares sezione, but the text shown is serviceName.
            lp.height = c.getSectionHeight();
            lblSez.setLayoutParams(lp);
            lblSez.setText(task.serviceName);
            lblSez.setTextAlignment(  View.TEXT_ALIGNMENT_TEXT_START);
            lblSez.getLayoutParams().height = c.getSectionHeight();
            lblSez.setPadding(20,0,0,5);
            c.colorSection(lblSez);
            c.setFontSection(lblSez);

        }

        //CHECK KIOSK
        if (Utility.mem().ma.getResources().getString(R.string.kioskMode)!=null && Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1")){
            // This runs after the header choice above, so in kiosk mode every row's header ends up
            // 2 px high.
            ViewGroup.LayoutParams lp = lblSez.getLayoutParams();
            lp.height = 2;
            lblSez.setLayoutParams(lp);

        }

        // Customizzo nome
        TextView lblNome = (TextView) rowView.findViewById(R.id.txtTitle);
        // Customizzo descrizione
        TextView lblDescr = (TextView) rowView.findViewById(R.id.txtDescr);
        // PrioritaDesc "1" prefers subtitle and falls back to summary when subtitle is empty. Any
        // other value prefers summary and falls back to subtitle.
        if (task.PrioritaDesc.equals("1")){
            if (!task.subtitle.equals("")){
                lblDescr.setText(task.subtitle);
            }
            else
            {
                lblDescr.setText(task.summary);
            }
        }
        else
        {
            if (task.summary.equals("")){
                lblDescr.setText(task.subtitle);

            }
            else
                lblDescr.setText(task.summary);
        }

        // Customizzo prezzo
        TextView lblPrezzo = (TextView) rowView.findViewById(R.id.txtPrice);
        // With FullPrice 10 and price 8, the full price is struck through and the 8 follows in
        // red. UnitMisPrezzo "N" means no unit; any other value is appended after "/" to the shown
        // price.
        if (task.FullPrice>task.price){
            if (task.UnitMisPrezzo.equals("N"))
                lblPrezzo.setText(Html.fromHtml("<strike>"+Utility.getPriceFormat(task.FullPrice)+"</strike> <font color='red'>"+Utility.getPriceFormat(task.price)+"</font>"));
            else
                lblPrezzo.setText(Html.fromHtml("<strike>"+Utility.getPriceFormat(task.FullPrice)+"</strike> <font color='red'>"+Utility.getPriceFormat(task.price)+"/"+task.UnitMisPrezzo+"</font>"));
        }
        else
        {
            if (task.UnitMisPrezzo.equals("N"))
                lblPrezzo.setText(Utility.getPriceFormat(task.price));
            else
                lblPrezzo.setText(Utility.getPriceFormat(task.price)+"/"+task.UnitMisPrezzo);
        }

        //IMMAGINE
        ImageView lblImg = (ImageView) rowView.findViewById(R.id.imgCoverSez);
        ViewGroup.LayoutParams lp = lblImg.getLayoutParams();
        // "F" in serviceType crops the image to fill the box; any other value fits the whole image inside
        // it.
        if (task.serviceType.equals("F")){
            lblImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        else{
            lblImg.setScaleType(ImageView.ScaleType.FIT_CENTER);

        }
        Log.i("GINGU IMG",task.img);
        // An image name containing "http" is used as the whole URL; any other name is appended to
        // baseURLimage. An empty name shrinks the image slot to 5 px and makes it invisible.
        if (!task.img.equals("")){
            Log.i("GINGU","ROUNDO:"+task.img);

            lblImg.setVisibility(View.VISIBLE);
            lp.width = 340;
            String previewUrl =  Utility.mem().baseURLimage+task.img;
            if (task.img.contains("http"))
                previewUrl = task.img;


            // In kiosk mode the description and the image are both forced to 340 px high. Both
            // branches load the same rounded image.
            if (Utility.mem().ma.getResources().getString(R.string.kioskMode)!=null && Utility.mem().ma.getResources().getString(R.string.kioskMode).equals("1")){

                ViewGroup.LayoutParams lp2 = lblDescr.getLayoutParams();
                lp2.height = 340;
                lblDescr.setLayoutParams(lp2);
                lp.height=340;
                Picasso.get().load(previewUrl).transform(new RoundedTransformation(10, 4)).into(lblImg);
            }
            else
                Picasso.get().load(previewUrl).transform(new RoundedTransformation(10, 4)).into(lblImg);

        }
        else
        {
            lp.width = 5;
            lblImg.setVisibility(View.INVISIBLE);
        }
        // The width and height changes made above only reach the view through this call.
        lblImg.setLayoutParams(lp);

        // Customizzo linea
        View lblSelected = rowView.findViewById(R.id.viewSelected);
        // Abbiamo selezionato la pietanza???
        int cnt = Utility.mem().ordine.quantPietanza(task.code);
        if (cnt <= 0) {
            lblSelected.setVisibility(View.INVISIBLE);
            lblNome.setText(task.value);
            lblNome.setTextColor(Color.parseColor(Utility.mem().ColorText));
        } else {
            lblSelected.setVisibility(View.VISIBLE);

            //Se è KG oppure No in base a UnitMisQta
            if (task.UnitMisQta.equals("N")) {
                lblNome.setText(task.value + " x " + cnt);
            } else {
                lblNome.setText(task.value + " x " + cnt + " " + task.UnitMisQta);
            }
            lblNome.setTextColor(Color.parseColor(Utility.mem().ColorCart));
            lblSelected.getBackground().setColorFilter(Color.parseColor(Utility.mem().ColorCart), PorterDuff.Mode.MULTIPLY);
        }


        //Popolare?
        if (!task.pop.equals("")) {
            TextView lblPop = (TextView) rowView.findViewById(R.id.txtPop);
            lblPop.setText(task.pop);
            c.setFontText(lblPop,false,20);
            lblPop.setTextColor(Utility.mem().ma.getResources().getColor(R.color.pop));
        }

        //Scontistica
        TextView lblScont = (TextView) rowView.findViewById(R.id.txtScontistica);
        // The badge shows only for a positive discount; zero or negative leaves it invisible.
        if (task.Scontistica>0) {
            lblScont.setText("-"+task.Scontistica+"%");
            // Overwrites the line above; "%.0f" rounds the percentage to no decimals, half up,
            // e.g. 12.5 gives "-13%".
            lblScont.setText("-"+String.format("%.0f", task.Scontistica)+"%");
            lblScont.setVisibility(View.VISIBLE);
        }
        else
            lblScont.setVisibility(View.INVISIBLE);

        //Nascondo il prezzo se non valorizzato
        if (task.FullPrice<=0 && task.price<=0)
            lblPrezzo.setVisibility(View.INVISIBLE);

        //CUSTOM FONT
        lblPrezzo.setTextColor(Color.parseColor(Utility.mem().ColorPrice));
        // For TipoProdotto "C" the price text set above is replaced by the PRODOTTOCOMPOSTO label,
        // which keeps the ColorPrice colour set on the line before.
        if (task.TipoProdotto.equals("C"))
        {
            lblPrezzo.setText(Utility.mem().getLbl("PRODOTTOCOMPOSTO"));
        }


        c.setFontText(lblNome,true,22);
        c.setFontText(lblDescr,false,18);
        c.setStyle(lblDescr,"DESCRIZIONEPRODOTTO");
        c.setFontTextLeaveColor(lblPrezzo,true,18);
        c.setFontText(lblScont,true,16);
        return rowView;
    }
}
