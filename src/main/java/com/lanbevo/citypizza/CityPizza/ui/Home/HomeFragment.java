package com.lanbevo.citypizza.CityPizza.ui.Home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.R;

/**
 * The home tab: its layout holds the logo, address, info text, image and order button that
 * MainActivity fills once the location and its labels are loaded.
 */
public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    /**
     * Coming back to the tab rebuilds its views, so they are filled again once the labels are
     * loaded; before that, startApp fills them.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Utility.mem().labels.size() > 0) {
            Utility.mem().ma.initAllView();
            Utility.mem().ma.checkServizio(false);
        }
    }
}
