/*
 * Builds one row per UserDetail for a list. getView inflates the layout id passed to the
 * constructor, shows the detail's value as HTML and an optional icon. It then adjusts colors and
 * icons by det.type: EMAIL hides the change marker, LOCALEADMIN shows an active or inactive state,
 * and CREDITO, COIN and INVITAAMICOSMS replace the icon with an emoji text. A non-empty det.color
 * is applied last and overrides the text color chosen before.
 */
package com.lanbevo.citypizza.CityPizza.Utente;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.UserDetail;
import com.lanbevo.citypizza.CityPizza.R;

import java.util.List;

public class UserDetailListAdapter extends ArrayAdapter<UserDetail> {

    private List<UserDetail> items;
    private Context context;
    /**
     * Row layout id, also handed to the ArrayAdapter constructor. The layout must contain
     * txtDettaglio, imgDettaglio, txtEmoticon and imgCambialo.
     */
    int crtLayout;
    private int wCol;


    public UserDetailListAdapter(Context context, List<UserDetail> items, int width,int layout) {
        super(context, layout,items);


        this.crtLayout=layout;
        this.items = items;
        this.context = context;
        this.wCol=width;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(crtLayout, parent, false);

        UserDetail det = items.get(position);

        TextView txtDettaglio = (TextView)rowView.findViewById(R.id.txtDettaglio);
        // Html.fromHtml renders markup in the value, so a value like "<b>x</b>" shows in bold.
        txtDettaglio.setText(Html.fromHtml(det.value));

        ImageView ivDettaglio =(ImageView) rowView.findViewById(R.id.imgDettaglio);
        // An icon value of -1 means no image.
        if(det.icon != -1) {
            ivDettaglio.setVisibility(View.VISIBLE);

            ivDettaglio.setImageResource(det.icon);
        }
        else{
            ivDettaglio.setVisibility(View.INVISIBLE);
        }



        TextView txtEmoticon= (TextView)rowView.findViewById(R.id.txtEmoticon);
        txtEmoticon.setVisibility(View.INVISIBLE);
        ivDettaglio.setVisibility(det.icon != -1 ? View.VISIBLE : View.INVISIBLE);
      ImageView cambialo =  (ImageView)rowView.findViewById(R.id.imgCambialo);

      // EMAIL rows get no change marker and use the button color. Every other type shows the
      // marker in the normal text color.
      if(det.type.equals("EMAIL")){
          cambialo.setVisibility(View.INVISIBLE);
          txtDettaglio.setTextColor(Color.parseColor(Utility.mem().ColorBgBtn));
      }
      else{
        cambialo.setVisibility(View.VISIBLE);
        txtDettaglio.setTextColor(Color.parseColor(Utility.mem().ColorText));
        }
        // A value of "1" shows the name with the "Servizio Attivo" label in the price color, and
        // "0" shows it with "Servizio Non Attivo" in red. Any other value keeps the plain HTML
        // text.
        if(det.type.equals("LOCALEADMIN")){
            if(det.value.equals("1")){
            cambialo.setColorFilter(Color.parseColor(Utility.mem().ColorPrice), PorterDuff.Mode.MULTIPLY);
            txtDettaglio.setText(Html.fromHtml("<b>"+det.nome+"</b> - <small>"+Utility.mem().getLbl("Servizio Attivo")+"</small>"));
            txtDettaglio.setTextColor(Color.parseColor(Utility.mem().ColorPrice));
            }
            else if(det.value.equals("0")){
                cambialo.setColorFilter(Color.parseColor("#d30808"), PorterDuff.Mode.MULTIPLY);
                txtDettaglio.setText(Html.fromHtml("<b>"+det.nome+"</b> - <small>"+Utility.mem().getLbl("Servizio Non Attivo")+"</small>"));
                txtDettaglio.setTextColor(Color.parseColor("#d30808"));
            }
        }

        // The emoji text takes the icon's place, so the image is hidden even when det.icon is set.
        if(det.type.equals("CREDITO")){
            ivDettaglio.setVisibility(View.INVISIBLE);
            txtEmoticon.setText("\uD83D\uDCB5");
            txtEmoticon.setVisibility(View.VISIBLE);

        }

        if(det.type.equals("COIN")){
            ivDettaglio.setVisibility(View.INVISIBLE);
            txtEmoticon.setText("\uD83D\uDCB0");
            txtEmoticon.setVisibility(View.VISIBLE);

        }

        if(det.type.equals("INVITAAMICOSMS")){
            ivDettaglio.setVisibility(View.INVISIBLE);
            txtEmoticon.setText("\uD83D\uDCF2");
            txtEmoticon.setVisibility(View.VISIBLE);

        }




        Custom cst = new Custom();
        cst.setFontText((TextView)rowView.findViewById(R.id.txtDettaglio),true,20);
        cst.setFontTextLeaveColor((TextView)rowView.findViewById(R.id.txtDettaglio),false,20);



        // Comes after the type branches and the font calls, so a non-empty det.color overrides
        // every text color set before.
        if(!det.color.equals("")){
            txtDettaglio.setTextColor(Color.parseColor(det.color ));
        }

        return rowView;
    }


}
