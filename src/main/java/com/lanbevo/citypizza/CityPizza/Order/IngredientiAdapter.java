/*
 * Builds the rows of the ingredient editing list for a ModificaIngredientiActivity and edits that
 * screen's product, act.p, when a row is tapped. Each row reads its checked state from act.p:
 * added variations in variazioni, base ingredients to remove in ingDaTogliere, and the single
 * exclusive choice in variazioneEsclusiva. A tap writes back to those same collections and then
 * points Utility.mem().pda.p at the product. Rows are grouped by IDTipoIngrediente, and a header
 * appears only where the type differs from the previous row, so items must arrive sorted with each
 * type kept together.
 */
package com.lanbevo.citypizza.CityPizza.Order;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Core.CityGram;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Ingrediente;
import com.lanbevo.citypizza.CityPizza.R;

import java.util.List;
import java.util.StringTokenizer;

public class IngredientiAdapter extends ArrayAdapter<Ingrediente> {

    /**
     * The same list handed to ArrayAdapter. The click handler finds a row's item here using the
     * index stored in the row's tag.
     */
    private List<Ingrediente> items;

    int crtLayout;

    private Context context;
    private int wCol = 0;

    /**
     * Owner screen. It gives access to the product p, its ingredienti list and loadData, which the
     * section header uses to reload.
     */
    private ModificaIngredientiActivity act;

    public IngredientiAdapter(Context context, List<Ingrediente> items, int wCol, int crtLay,ModificaIngredientiActivity act) {
        super(context, crtLay, items);
        this.crtLayout = crtLay;
        this.items = items;
        this.context = context;
        this.wCol = wCol;

        this.act = act;

    }


    /**
     * Inflates a new row on every call and never reuses convertView, so no state carries over from
     * another row. Each call also points ing.el at the newest row built for that ingredient.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(this.crtLayout, parent, false);

        final Ingrediente ing = items.get(position);

        Custom cust = new Custom();

        final TextView txtSezione = (TextView) view.findViewById(R.id.txtNomeSezione);


        final CheckedTextView txtNomeIngrediente = (CheckedTextView) view.findViewById(R.id.txtNomeIngrediente);
        cust.setFontText(txtNomeIngrediente,false,20);

        // The exclusive-choice click uses el to untick the other exclusive rows. It always holds
        // the last row built for that item, which may have scrolled off screen.
        ing.el = txtNomeIngrediente;

        Log.i("GINGU","CHECKED:"+ing.active);

        view.setTag(position);

        // The name alone is shown for free ingredients and for non-exclusive ones on a fixed-price
        // product (PrezzoFisso "1"). Otherwise the formatted extra price follows in brackets, as
        // in name ( +price ).
        if (ing.prezzo > 0) {
            if (act.p.PrezzoFisso.equals("1") && !ing.isEsclusive) {
                txtNomeIngrediente.setText(ing.nome);
            } else {
                txtNomeIngrediente.setText(ing.nome + " ( +" + Utility.getPriceFormat(ing.prezzo) + " )");
            }
        } else {
            txtNomeIngrediente.setText(ing.nome);
        }


        // Marks the current exclusive choice active and also sets its active flag on the item
        // itself.
        if (this.act.p.variazioneEsclusiva!=null){
            if (ing.id.equals(this.act.p.variazioneEsclusiva.id)){
                ing.active = true;
                this.setActiveOrNot(txtNomeIngrediente,  true);
            }
        }


        // A non-exclusive row is ticked if it is flagged active or already added as a variation. A
        // base ingredient marked for removal is always unticked, even when flagged active.
        // Exclusive rows other than the chosen one keep the freshly inflated default.
        if (!ing.isEsclusive) {

                Boolean active = ing.active;

                if (!ing.active && this.act.p.getVariazione(ing.id) != null) {
                    active = true;
                }

                if (ing.diBase) {
                    if (this.act.p.getVariazioneIngDaTogliere(ing.id) != null) {
                        active = false;
                    }
                }

                this.setActiveOrNot(txtNomeIngrediente, active);






        }





        // The first row always shows a header. Later rows show one only when their type differs
        // from the row above, and otherwise the header's height is set to 0.
        if (position == 0) {

            ViewGroup.LayoutParams params = txtSezione.getLayoutParams();

            params.height = cust.getSectionHeight();

            txtSezione.setLayoutParams(params);

            txtSezione.setText(ing.TipoIngrediente);
            txtSezione.getLayoutParams().height = cust.getSectionHeight();

            // With the VARIAZIONIMULTIPLE module, the header also shows a small remove-all label.
            // Tapping it empties variazioni and the screen's ingredienti list, then reloads.
            // ingDaTogliere and variazioneEsclusiva are left as they are.
            if (CityGram.getModulo("VARIAZIONIMULTIPLE")){
                txtSezione.setText(Html.fromHtml(ing.TipoIngrediente +"<small>"+Utility.mem().getLbl("RIMUOVISELEZIONI")+"</small>"));
                txtSezione.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        act.p.variazioni.clear();
                        act.ingredienti.clear();
                        notifyDataSetChanged();

                        act.loadData();
                    }
                });
            }


            cust.colorSection(txtSezione);


            cust.setFontSection(txtSezione);




        }else{

            if (!this.items.get(position-1).IDTipoIngrediente.equals(ing.IDTipoIngrediente)){

                ViewGroup.LayoutParams params = txtSezione.getLayoutParams();

                params.height = cust.getSectionHeight();

                txtSezione.setLayoutParams(params);

                txtSezione.setText(ing.TipoIngrediente);

                txtSezione.getLayoutParams().height = cust.getSectionHeight();

                cust.colorSection(txtSezione);

                cust.setFontSection(txtSezione);

                if (CityGram.getModulo("VARIAZIONIMULTIPLE")){
                    txtSezione.setText(Html.fromHtml(ing.TipoIngrediente +"<small>"+Utility.mem().getLbl("RIMUOVISELEZIONI")+"</small>"));
                    txtSezione.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            act.p.variazioni.clear();
                            act.ingredienti.clear();
                            notifyDataSetChanged();

                            act.loadData();
                        }
                    });
                }


            }else {


                ViewGroup.LayoutParams p = txtSezione.getLayoutParams();
                p.height = 0;
                txtSezione.setLayoutParams(p);
            }


        }




        Log.i("GINGU",ing.descrizione);
        // The description goes below the name in small type, and the row height is tripled further
        // down to fit it.
        if (!ing.descrizione.equals("")){

            // The current text is turned into a String and parsed again as HTML, so any earlier
            // markup is lost and characters such as "<" in the name are read as HTML.
            txtNomeIngrediente.setText(Html.fromHtml(""+txtNomeIngrediente.getText()+"<br/><small>"+ing.descrizione+"</small>"));
        }



        // The listener is tied to the row view, and the item is looked up again from the tag on
        // each tap.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CheckedTextView txtNomeIngrediente = (CheckedTextView) v.findViewById(R.id.txtNomeIngrediente);

                int index = Integer.parseInt(v.getTag().toString());

                Ingrediente ing = IngredientiAdapter.this.items.get(index);

                //ingrediente esclusivo

                if (ing.isEsclusive){


                    // The tapped row is left as it is, so the check below still sees it
                    // ticked and a second tap clears the exclusive choice.
                    for (int i = 0; i<IngredientiAdapter.this.items.size();i++){
                        if (IngredientiAdapter.this.items.get(i).isEsclusive && i != index) {

                            if (IngredientiAdapter.this.items.get(i).el!=null){
                                IngredientiAdapter.this.setActiveOrNot(IngredientiAdapter.this.items.get(i).el,false);
                            }


                        }

                    }



                }



                // The add path runs when the row is unticked. With VARIAZIONIMULTIPLE it runs on
                // every tap, so each tap adds another copy and a tap never removes one.
                if (!txtNomeIngrediente.isChecked() || CityGram.getModulo("VARIAZIONIMULTIPLE")) {

                    Log.i("GINGU ",""+act.p.NumVarAmmesse);

                    Log.i("GINGU",""+act.p.getVariazioniCount());



                    // A capped section (numMaxScelta other than -1) always goes through the
                    // section limit check. Otherwise the check applies only to a paid,
                    // non-exclusive ingredient once the number of allowed variations has been
                    // reached. That paid path fails the inner test and shows the maximum reached
                    // message, with the section cap when there is one.
                    if ((act.p.NumVarAmmesse <= act.p.getVariazioniCount() && ing.prezzo != 0 && !ing.isEsclusive) || (ing.numMaxScelta!=-1)){

                        // Adds only while the section holds fewer choices than its cap. For
                        // example, with numMaxScelta 2, one choice already in the section allows
                        // the add, but two choices lead to the message.
                        if (ing.numMaxScelta!=-1 && ing.numMaxScelta > act.p.getVariazioniBySezioneCount(ing.IDTipoIngrediente)){

                            txtNomeIngrediente.setChecked(true);


                            if (CityGram.getModulo("VARIAZIONIMULTIPLE")) {
                                // Keeps the text before the first "[" and appends the count from
                                // getTipiVariazioni plus one, so a count of 0 turns "Salame" into
                                // "Salame[1]". A name made only of "[" characters has no token,
                                // and nextToken throws.
                                StringTokenizer token = new StringTokenizer(ing.nome,"[");



                                ing.nome = token.nextToken()+"["+(act.p.getTipiVariazioni(ing.id)+1)+"]";

                                txtNomeIngrediente.setText(ing.nome);
                            }

                            IngredientiAdapter.this.setActiveOrNot(txtNomeIngrediente,  true);

                            // An exclusive pick replaces any earlier one. A non-base ingredient is
                            // appended to variazioni, even if it is already there. Re-ticking a
                            // base ingredient takes it off the removal list instead.
                            if (ing.isEsclusive){
                                 act.p.variazioneEsclusiva = ing;
                            }else {
                                if (!ing.diBase) {
                                    act.p.variazioni.add(ing);
                                } else {
                                    Ingrediente ingdaTogliere = act.p.getVariazioneIngDaTogliere(ing.id);

                                    if (ingdaTogliere != null) {
                                        act.p.ingDaTogliere.remove(ingdaTogliere);
                                    }

                                }
                            }


                        }else {
                            // Fills the [NUMAGGIUNTE] placeholder with the section cap when one is
                            // set, and otherwise with the product's allowed variation count.
                            Utility.showMsg(act,Utility.mem().getLbl("ERRMAXVARIAZIONIRAGGIUNTO").replace("[NUMAGGIUNTE]",""+(ing.numMaxScelta!=-1?ing.numMaxScelta:act.p.NumVarAmmesse)));

                        }

                    }else{
                        // Same add steps as the capped path, used when no limit applies.
                        txtNomeIngrediente.setChecked(true);

                        if (CityGram.getModulo("VARIAZIONIMULTIPLE")) {
                            StringTokenizer token = new StringTokenizer(ing.nome,"[");



                            ing.nome = token.nextToken()+"["+(act.p.getTipiVariazioni(ing.id)+1)+"]";

                            txtNomeIngrediente.setText(ing.nome);
                        }


                        IngredientiAdapter.this.setActiveOrNot(txtNomeIngrediente,  true);

                        if (ing.isEsclusive){
                            act.p.variazioneEsclusiva = ing;
                        }else {
                            if (!ing.diBase) {
                                act.p.variazioni.add(ing);
                            } else {
                                Ingrediente ingdaTogliere = act.p.getVariazioneIngDaTogliere(ing.id);

                                if (ingdaTogliere != null) {
                                    act.p.ingDaTogliere.remove(ingdaTogliere);
                                }

                            }
                        }


                    }



                }else{
                    // Unticking clears the exclusive choice, or removes one matching added
                    // variation. A base ingredient that was not added as a variation is put on the
                    // removal list.
                    txtNomeIngrediente.setChecked(false);

                    IngredientiAdapter.this.setActiveOrNot(txtNomeIngrediente,  false);


                    if (ing.isEsclusive){
                        act.p.variazioneEsclusiva = null;
                    }else {
                        Ingrediente iv = act.p.getVariazione(ing.id);

                        if (iv != null) {

                            act.p.variazioni.remove(iv);

                        } else {

                            if (ing.diBase) {
                                act.p.ingDaTogliere.add(ing);
                            }
                        }
                    }





                }


                // Runs after every tap, so the shared product reference always matches the product
                // being edited.
                Utility.mem().pda.p = act.p;

            }
        });


        // The row is freshly inflated on each call, so the tripling never compounds. It assumes a
        // fixed pixel height: for example, 48 px becomes 144 px.
        ViewGroup.LayoutParams params = txtNomeIngrediente.getLayoutParams();

        if (!ing.descrizione.equals("")){
            params.height = params.height * 3;
        }


        txtNomeIngrediente.setLayoutParams(params);

        return view;

    }

    /**
     * A ticked row gets cart-coloured text and the ingsel check mark, tinted and scaled to 12 dp.
     * An unticked row loses the check mark and takes the normal text colour.
     */
    private void setActiveOrNot(CheckedTextView el, Boolean active){
        if (active){
            el.setChecked(true);
            el.setTextColor(Color.parseColor(Utility.mem().ColorCart));
            Drawable check = getContext().getResources().getDrawable(R.drawable.ingsel);
            check.setColorFilter(Color.parseColor(Utility.mem().ColorCart), PorterDuff.Mode.SRC_ATOP);
            el.setCheckMarkDrawable(resize(check));

        }else {
            el.setChecked(false);
            el.setCheckMarkDrawable(null);
            el.setTextColor(Color.parseColor(Utility.mem().ColorText));
        }
    }


    /**
     * Measures with the screen width as the most it may use and no height limit, so the result is
     * the height the text needs once it wraps to the screen width.
     */
    public static int getHeight(TextView textView) {
        Context context = textView.getContext();
        final int desiredHeight = 0;
        final int desiredWidth = IngredientiAdapter.screenWidth(context);
        textView.measure(
                View.MeasureSpec.makeMeasureSpec(desiredWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(desiredHeight, View.MeasureSpec.UNSPECIFIED));
        return textView.getMeasuredHeight();
    }

    /**
     * Returns the default display's width in pixels, as reported by Display.getWidth.
     */
    public static int screenWidth(Context context) {
        WindowManager wm =
                (WindowManager) context.getSystemService(
                        Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getWidth();
    }

    /**
     * The cast requires a BitmapDrawable. Scaling without filtering gives a square of 12 dp
     * converted by Utility.convertDpToPixel, and the copy is tinted again because a new drawable
     * does not keep the original's colour filter.
     */
    private  Drawable resize(Drawable image) {
        int modif = (int)Utility.convertDpToPixel(12,getContext());
        Bitmap b = ((BitmapDrawable)image).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, modif, modif, false);
        BitmapDrawable bD = new BitmapDrawable(getContext().getResources(), bitmapResized);
        bD.setColorFilter(Color.parseColor(Utility.mem().ColorCart), PorterDuff.Mode.SRC_ATOP);
        return  bD;
    }

}
