package com.lanbevo.citypizza.CityPizza.Utente;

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

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.Extra;
import com.lanbevo.citypizza.CityPizza.R;

import java.util.List;

/**
 * Single-choice list of extras. The tapped row is checked and written to the slot for typeCaller.
 */
public class ExtraAdapter extends ArrayAdapter<Extra>{

    private List<Extra> items;
    int crtLayout;
    public String typeCaller;

    /**
     * The context in which the adapter is running, saved here to
     * ensure it is always available.
     */
    private Context context;
    private CheckedTextView lastChecked;
    private int wCol;

    public ExtraAdapter(Context context, List<Extra> tmpItems, int wCol, int crtLayout,String tc)
    {
        super(context, crtLayout, tmpItems);

        this.crtLayout = crtLayout;
        this.items = tmpItems;
        this.context = context;
        this.wCol = wCol;
        this.typeCaller=tc;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Rows are always inflated fresh. A row starts checked when its extra is the one stored
        // for typeCaller, so the choice shows again after scrolling or reopening the picker.
        final View row = inflater.inflate(this.crtLayout, parent, false);

        final Extra extra = items.get(position);

        final CheckedTextView chkExtra;
        chkExtra = (CheckedTextView)row.findViewById(R.id.chTxtOrario);
        chkExtra.setText(extra.value);
        chkExtra.setTag(extra);

        Extra scelto = typeCaller.equals("EXTRA1") ? Utility.mem().crtExtraUtente1 : typeCaller.equals("EXTRA2") ? Utility.mem().crtExtraUtente2 : null;
        setActiveOrNot(chkExtra, scelto != null && scelto.id.equals(extra.id));
        if (chkExtra.isChecked()) lastChecked = chkExtra;
        chkExtra.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only the previously tapped row is cleared, which keeps at most one row checked.
                if(lastChecked != null)
                {
                    setActiveOrNot(lastChecked, false);
                }

                CheckedTextView current = (CheckedTextView)v;
                setActiveOrNot(current, true);
                lastChecked = current;
                // The type is matched the same way as in ExtraActivity. Any other type records
                // nothing.
                if (typeCaller.equals("EXTRA1")) Utility.mem().crtExtraUtente1 = extra;
                else if (typeCaller.equals("EXTRA2")) Utility.mem().crtExtraUtente2 = extra;
            }
        });
        return row;
    }

    /**
     * When show is true, checks the view, colors its text with the cart
     * color and sets a tinted, resized check mark. Otherwise unchecks it,
     * clears the check mark and sets the text color to black.
     *
     * @param c the view to update
     * @param show whether the view is the selected one
     */
    private void setActiveOrNot(CheckedTextView c, Boolean show)
    {
        if(show == true)
        {
            c.setChecked(true);
            c.setTextColor(Color.parseColor(Utility.mem().ColorCart));
            Drawable d=getContext().getResources().getDrawable(R.drawable.ingsel);
            d.setColorFilter(Color.parseColor(Utility.mem().ColorCart), PorterDuff.Mode.SRC_ATOP);
            c.setCheckMarkDrawable(resize(d));

        }
        else
        {
            c.setChecked(false);
            c.setCheckMarkDrawable(null);
            c.setTextColor(getContext().getResources().getColor(R.color.black));
        }
    }
    /**
     * Scales the bitmap to 12dp square, for example 36px at density 3. The image must be a
     * BitmapDrawable, or the cast throws.
     */
    private Drawable resize(Drawable image) {
        int dp=(int)Utility.convertDpToPixel(12,getContext());
        Bitmap b = ((BitmapDrawable)image).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, dp, dp, false);
        BitmapDrawable dd= new BitmapDrawable(getContext().getResources(), bitmapResized);
        // The tint is set again because the new drawable does not carry the filter from the
        // source.
        dd.setColorFilter(Color.parseColor(Utility.mem().ColorCart), PorterDuff.Mode.SRC_ATOP);
        return dd;
    }

}
