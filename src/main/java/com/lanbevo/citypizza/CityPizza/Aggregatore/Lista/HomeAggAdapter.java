/*
 * Builds one row per Location for a list. Each getView call inflates a fresh row from the
 * constructor's layout, fills in name, address, tags, distance and cover image, then styles the
 * row by service status. Active locations get white text and a full-colour cover, and the distance
 * turns orange with an out-of-delivery label when the delivery range is below the distance. Any
 * other status gets dark text, a red bullet and a cover greyed and dimmed by setLocked. Labels and
 * the image base URL come from the shared Utility.mem() object.
 */
package com.lanbevo.citypizza.CityPizza.Aggregatore.Lista;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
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
import com.lanbevo.citypizza.CityPizza.Model.Location;
import com.lanbevo.citypizza.CityPizza.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class HomeAggAdapter extends ArrayAdapter<Location> {

    int crtLayout;
    private Context context;
    private List<Location> items;
    private int wCol;

    private CheckedTextView lastChecked;

    /**
     * The same list goes to ArrayAdapter and into items, so getView reads the entries the base
     * adapter counts.
     */
    public HomeAggAdapter(Context context, List<Location> items, int colwidth, int crtRes) {
        super(context, crtRes, items);
        this.crtLayout = crtRes;
        this.items = items;
        this.context = context;
        this.wCol = colwidth;
    }


    /**
     * convertView is ignored, so every call inflates a new row; the boolean passed to
     * getCustomFont picks between the two font styles Custom offers.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                crtLayout, parent, false);
        final Location it = items.get(position);
        Custom custom = new Custom();
        TextView txtName = (TextView)view.findViewById(R.id.txtNome);
        txtName.setText(custom.getCustomFont(it.name, true));

        TextView txtAddress = (TextView)view.findViewById(R.id.txtAddress);
        txtAddress.setText(custom.getCustomFont(it.address, false));

        ImageView cover = (ImageView)view.findViewById(R.id.imgCoverSez);
        // ImageCopertina must be non-null; an empty name skips the load and leaves the ImageView
        // as inflated.
        if(!it.ImageCopertina.equals("")){
            Log.i("GINGU", Utility.mem().baseURLimage + it.ImageCopertina);
            // The URL is the base prefix joined directly to the file name with no separator added.
            Picasso.get().load(Utility.mem().baseURLimage + it.ImageCopertina).into(cover);
        }

        TextView txtTags = (TextView)view.findViewById(R.id.txtTags);
        txtTags.setText(custom.getCustomFont(it.Tags, false));

        // With no known distance the distance view keeps whatever text the layout gives it.
        if(it.distance != null) {
            TextView txtDistance = (TextView) view.findViewById(R.id.txtDistance);
            txtDistance.setText(custom.getCustomFont(it.getDistanceTxt(),true));
        }
        TextView txtStatusBullet = (TextView)view.findViewById(R.id.txtStatusBullet);

        // Only the exact string "1" counts as active; any other value, including unexpected codes,
        // renders the row as unavailable.
        if(it.servizioAttivo.equals("1")) {
            txtStatusBullet.setBackgroundResource(R.drawable.round_corner);
            txtName.setTextColor(Color.parseColor("#FFFFFF"));
            txtAddress.setTextColor(Color.parseColor("#FFFFFF"));
            // A delivery range of 5 and a distance of 7 give an orange bullet, orange text and the
            // FUORIDELIVERY label in place of the distance; otherwise the distance text turns
            // green.
            if(it.distance != null && it.distanzaConsegna < it.distance){
                txtStatusBullet.setBackgroundResource(R.drawable.round_corner_orange);
                TextView txtDistance = (TextView) view.findViewById(R.id.txtDistance);
                txtDistance.setTextColor(Color.parseColor("#fb8134"));
                txtDistance.setText(Utility.mem().getLbl("FUORIDELIVERY"));
            }else
                ((TextView) view.findViewById(R.id.txtDistance)).setTextColor(Color.parseColor("#25B000"));
            // The row is freshly inflated, so this only sets the cover back to no filter and full
            // opacity.
            setUnlocked(cover);

        }else{
            txtStatusBullet.setBackgroundResource(R.drawable.round_corner_red);
            txtName.setTextColor(Color.parseColor("#222222"));
            txtAddress.setTextColor(Color.parseColor("#222222"));
            TextView txtDistance = (TextView) view.findViewById(R.id.txtDistance);
            txtDistance.setTextColor(Color.parseColor("#bf0000"));
            txtDistance.setText(Utility.mem().getLbl("NONDISPONIBILE"));
            setLocked(cover);
        }
        return view;
    }


    /**
     * Static and free of adapter state; the grey filter and lowered alpha stay on the ImageView
     * until setUnlocked resets them.
     */
    public static void setLocked(ImageView image) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0); //0 means grayscale
        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
        image.setColorFilter(cf);
        image.setImageAlpha(128);   // 128 = 0.5
    }

    /**
     * A null filter removes the greyscale and 255 is full opacity, undoing both steps of
     * setLocked.
     */
    public static void setUnlocked(ImageView image) {
        image.setColorFilter(null);
        image.setImageAlpha(255);
    }

}
