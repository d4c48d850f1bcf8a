/*
 * Turns each Amico in the list into one row of the invited-friends list. getView inflates a fresh
 * row for every position, writes name and phone into the title and the invite date into the
 * subtitle, then picks the status text and colour from Status and giorni.
 */
package com.lanbevo.citypizza.CityPizza.Utente;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.Amico;
import com.lanbevo.citypizza.CityPizza.R;

import java.util.List;

public class InvitaAmicoAdapter extends ArrayAdapter<Amico> {

    int crtLayout;

    private List<Amico> items;
    private Context context;
    private int wCol;
    private CheckedTextView lastChecked;
    public String typeCaller = "";

    /**
     * The same list goes to ArrayAdapter so its item count matches items.
     */
    public InvitaAmicoAdapter(Context context, List<Amico> lista, int width,int layoutId, String caller) {

        super(context,layoutId , lista);
        this.crtLayout = layoutId;
        this.items = lista;
        this.context = context;
        this.wCol = width;
        this.typeCaller=caller;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is not reused; every call inflates a new row.
        View v = vi.inflate(crtLayout, parent, false);

        Amico item = items.get(position);

        TextView lblTitle = (TextView)v.findViewById(R.id.lblTitle);
        lblTitle.setText(item.name +" - "+ Utility.mem().getLbl("TEL")+" "+item.tel);

        TextView lblSubtitle = (TextView)v.findViewById(R.id.lblSubtitle);
        lblSubtitle.setText(Utility.mem().getLbl("INVITATOIL")+" "+item.dataora);

        TextView lblStatus = (TextView)v.findViewById(R.id.lblStatus);
        // PENDING shows orange. REGISTRATO with giorni above zero shows green, e.g. PercCashback
        // 10 and giorni 5 build "10% cashback attivo per 5 giorni"; REGISTRATO with giorni of zero
        // or less shows red. Any other status leaves the label as inflated, and giorni must parse
        // as an integer when Status is REGISTRATO.
        if(item.Status.equals("PENDING")){
            lblStatus.setText(Utility.mem().getLbl("in sospeso"));
            lblStatus.setTextColor(Color.parseColor("#ffae00"));
        }else if(item.Status.equals("REGISTRATO") && Integer.parseInt(item.giorni)>0){
            lblStatus.setText(Utility.mem().getLbl(""+item.PercCashback+"% cashback attivo per "+item.giorni+" giorni"));
            lblStatus.setTextColor(Color.parseColor("#00961c"));
        }else if(item.Status.equals("REGISTRATO") && Integer.parseInt(item.giorni)<=0){
            lblStatus.setText(Utility.mem().getLbl("scaduto"));
            lblStatus.setTextColor(Color.parseColor("#bb0000"));
        }

        return v;

    }


}
