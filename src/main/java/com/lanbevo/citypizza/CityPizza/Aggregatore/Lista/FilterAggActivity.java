package com.lanbevo.citypizza.CityPizza.Aggregatore.Lista;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.MainActivity;
import com.lanbevo.citypizza.CityPizza.Model.FilterItem;
import com.lanbevo.citypizza.CityPizza.R;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Filters and order of the marketplace list. The tags offered are those of the restaurants the
 * home list shows (their Tags text, e.g. "Pizza · Vegano") plus the ones already chosen, which the
 * narrowed list may no longer show. Applying puts the ticked tags into MainActivity.filtriAgg and
 * the order into typeOrder; MainActivity.onResume then reloads the list and the badge.
 */
public class FilterAggActivity extends AppCompatActivity {

    /** orderBy value and label key; "" is the server's default order, by distance. */
    private static final String[][] ORDINI = {{"", "Distanza"}, {"Name", "Nome"}, {"ImportoMinimo", "Ordine minimo"}};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_agg);
        final MainActivity ma = Utility.mem().ma;

        Set<String> scelti = new LinkedHashSet<>();
        for (FilterItem f : ma.filtriAgg) {
            scelti.add(f.id);
        }
        Set<String> tags = new LinkedHashSet<>(scelti);
        HomeAggAdapter adapter = (HomeAggAdapter) ((ListView) ma.findViewById(R.id.listAggregatore)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            for (String t : adapter.getItem(i).Tags.split(" · ")) {
                if (!t.equals("")) {
                    tags.add(t);
                }
            }
        }
        final LinearLayout layTags = findViewById(R.id.layoutTags);
        for (String t : tags) {
            CheckBox cb = new CheckBox(this);
            cb.setText(t);
            cb.setChecked(scelti.contains(t));
            layTags.addView(cb);
        }

        final RadioGroup rgOrdine = findViewById(R.id.radioOrdine);
        for (String[] o : ORDINI) {
            RadioButton rb = new RadioButton(this);
            rb.setText(Utility.mem().getLbl(o[1]));
            rb.setTag(o[0]);
            rgOrdine.addView(rb);
            rb.setChecked(o[0].equals(ma.typeOrder));
        }

        Button btt = findViewById(R.id.bttApplica);
        btt.setText(Utility.mem().getLbl("APPLICA"));
        btt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ma.filtriAgg.clear();
                for (int i = 0; i < layTags.getChildCount(); i++) {
                    CheckBox cb = (CheckBox) layTags.getChildAt(i);
                    if (cb.isChecked()) {
                        FilterItem f = new FilterItem();
                        f.id = cb.getText().toString();
                        ma.filtriAgg.add(f);
                    }
                }
                ma.typeOrder = (String) findViewById(rgOrdine.getCheckedRadioButtonId()).getTag();
                finish();
            }
        });
    }
}
