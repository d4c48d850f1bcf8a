package com.lanbevo.citypizza.CityPizza.ui.Stories;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lanbevo.citypizza.CityPizza.R;

/**
 * The stories tab: the app holds only its badge and story count, so the tab shows a plain page.
 */
public class StoriesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stories, container, false);
    }
}
