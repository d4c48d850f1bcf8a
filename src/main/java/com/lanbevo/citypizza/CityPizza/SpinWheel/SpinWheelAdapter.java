/*
 * Adapter that turns prize records into list rows. getView inflates the layout given to the
 * constructor and shows a bundled icon chosen by the prize's symbol. It then asks Picasso to load
 * the matching PNG from the server folder into the same ImageView, and sets the title with the app
 * font. Rows are read from the list passed to the constructor, so the adapter and its caller share
 * that list.
 */
package com.lanbevo.citypizza.CityPizza.SpinWheel;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Premio;
import com.lanbevo.citypizza.CityPizza.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SpinWheelAdapter extends ArrayAdapter<Premio>
{

    /**
     * Store the list of prize items.
     */
    private List<Premio> items;
    /**
     * Stored by the constructor; getView does not read it.
     */
    private int wCol;

    /**
     * Store the current layout id used for rendering.
     */
    int crtLayout;

    /**
     * The context in which the adapter is running, saved here to
     * ensure it is always available.
     */
    private Context context;

    private CheckedTextView lastChecked;


    /**
     * crtLayout is the row layout id; that layout must contain the imgIcon and txTitlePremio views
     * that getView looks up.
     */
    public SpinWheelAdapter(Context context, List<Premio> tmpItems, int wCol, int crtLayout)
    {
        super(context, crtLayout, tmpItems);

        this.crtLayout = crtLayout;
        this.items = tmpItems;
        this.context = context;
        this.wCol = wCol;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new row and ignores convertView, so a row never carries state from
        // an earlier prize.
        final View row = inflater.inflate(this.crtLayout, parent, false);

        final Custom cus = new Custom();
        final Premio s = items.get(position);

        ImageView icon = row.findViewById(R.id.imgIcon);

        // Server folder for prize images: the shared baseURL, then the folder string resource,
        // then a slash, so each file name can simply be appended.
        String folderUrl = Utility.mem().baseURL+ Utility.mem().ma.getResources().getString(R.string.folder)+"/";


        // Symbols are compared exactly and case-sensitively, and a symbol matching none of these
        // branches leaves the icon as the layout defines it. For each match the bundled drawable
        // is set first, then Picasso loads SYMBOL.png asynchronously into the same view.
        if (s.symbol.equals("STELLA")) {
            icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.stella));
            Picasso.get().load(folderUrl+"STELLA.png").into(icon);
        } else if (s.symbol.equals("ARCOBALENO")) {
            icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.arcobaleno));
            Picasso.get().load(folderUrl+"ARCOBALENO.png").into(icon);
        } else if (s.symbol.equals("CUPCAKE")) {
            icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.cupcake));
            Picasso.get().load(folderUrl+"CUPCAKE.png").into(icon);
        } else if (s.symbol.equals("PALLONCINI")) {
            icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.palloncini));
            Picasso.get().load(folderUrl+"PALLONCINI.png").into(icon);
        } else if (s.symbol.equals("SMILE")) {
            icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.smile));
            Picasso.get().load(folderUrl+"SMILE.png").into(icon);
        } else if (s.symbol.equals("FIORELLINO")) {
            icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.fiorellino));
            Picasso.get().load(folderUrl+"FIORELLINO.png").into(icon);
        } else if (s.symbol.equals("FARFALLA")) {
            icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.farfallina));
            Picasso.get().load(folderUrl+"FARFALLA.png").into(icon);
        } else if (s.symbol.equals("QUADRIFOGLIO")) {
            icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.quadrifoglio));
            // In this branch the remote file name differs from the symbol: the request is for
            // QUADRI.png.
            Log.i("GINGU",folderUrl+"QUADRI.png");
            Picasso.get().load(folderUrl+"QUADRI.png").into(icon);
        }

        TextView txTitle = (TextView)row.findViewById(R.id.txTitlePremio);
        txTitle.setText(s.title);
        // The font is applied through Custom after the text is set.
        cus.setFontText(txTitle,false,20);

        return row;
    }
}
