/*
 * Builds list rows for Sezione items from the layout id passed to the constructor. Each row shows
 * the item's title in white and a card tinted with the item's colore. It also shows a cover image
 * that Picasso loads from baseURLimage plus img, and the image is hidden when img is empty.
 */
package com.lanbevo.citypizza.CityPizza.Order;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Custom;
import com.lanbevo.citypizza.CityPizza.Model.Sezione;
import com.lanbevo.citypizza.CityPizza.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SezioniListAdapter extends ArrayAdapter<Sezione> {

	/**
	 * This is the same list handed to the superclass, so positions in getView line up with the
	 * adapter's count.
	 */
	private List<Sezione> items;
	private Context context;
	int crtLayout;
	private int wCol;
	private CheckedTextView lastChecked;

	public SezioniListAdapter(Context context, List<Sezione> items, int wCol, int layout) {
		super(context, layout, items);
		this.crtLayout = layout;
		this.items = items;
		this.context = context;
		this.wCol = wCol;
	}

	
	/**
	 * Inflates a fresh row from crtLayout on each call. That layout must contain txtSezName,
	 * imgCoverSez and cardView, or the casts below yield null and the next call on them throws.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(crtLayout, parent, false);
		TextView text = (TextView) rowView.findViewById(R.id.txtSezName);
		text.setText(items.get(position).title);

		Custom custom = new Custom();
		text.setTextColor(Utility.mem().ma.getResources().getColor(R.color.white));
		
		ImageView pic = (ImageView) rowView.findViewById(R.id.imgCoverSez);
		
		
		// img must not be null. An empty string hides the cover with INVISIBLE, which still keeps
		// its space in the row.
		if(items.get(position).img.equals("")){
			pic.setVisibility(View.INVISIBLE);
			CardView cardView = (CardView) rowView.findViewById(R.id.cardView);
			cardView.setCardBackgroundColor(Color.parseColor(Utility.mem().ColorTabBar));
		}
		else{
			Picasso.get()
					.load(Utility.mem().baseURLimage+items.get(position).img)
					.into(pic);
			Log.i("GINGU" , Utility.mem().baseURLimage+items.get(position).img);

			 pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
            
			 pic.setVisibility(View.VISIBLE);
		}
		
		CardView cardView = (CardView) rowView.findViewById(R.id.cardView);
		// This runs for every row after the branch above, so the card always ends with the item's
		// colore. Color.parseColor throws IllegalArgumentException on text it cannot parse.
		cardView.setCardBackgroundColor(Color.parseColor(items.get(position).colore));
		
		
		custom.setFontText(text,true,22);
		custom.setFontTextSezione(pic,text,true,22);
		
		return rowView;
	}

	

}
