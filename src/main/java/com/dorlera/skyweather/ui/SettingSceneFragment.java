/*
 * Lists the ThemeManager animation names as choices for the custom scene, with the index stored
 * under "CustomScene" (default 0) preselected. The names are added to the adapter's own item list
 * before it is set on the list view. getCurrentSel lets the host read the chosen index, and it
 * returns 0 before onCreateView has created the adapter.
 */
package com.dorlera.skyweather.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.ui.adapters.CustomAnimAdapter;
import com.dorlera.skyweather.util.ThemeManager;
import com.dorlera.skyweather.util.Utils;

import java.util.ArrayList;

public class SettingSceneFragment extends Fragment
{
    private View view;
    private ListView animList;
    private CustomAnimAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        view = inflater
                .inflate(R.layout.settings_customscene, container, false);
        animList = (ListView) view.findViewById(R.id.scenelist);
        adapter = new CustomAnimAdapter(getActivity());
        ArrayList<String> items = adapter.getItems();
        for (String anim : ThemeManager.animations)
            items.add(anim);
        SharedPreferences config = Utils.prefs();
        adapter.setCurrentSel(config.getInt("CustomScene", 0));
        animList.setAdapter(adapter);
        return view;
    }

    public int getCurrentSel()
    {
        return adapter == null ? 0 : adapter.getCurrentSel();
    }

}
