/*
 * Hosts the sidebar menu. It inflates the menu view, gives that view a reference back to the
 * fragment, and handles two activity results by reloading the menu items and updating the main
 * activity's paging fragment. The main activity and the drawer are not looked up but passed in
 * through setters. So setMainActivity must be called before a result arrives, and onCreateView
 * must already have run so the menu view exists. newInstance packs the fragment's arguments into a
 * Bundle through buildArguments.
 */
package com.dorlera.skyweather.share.sidebar;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlera.skyweather.R;
import com.dorlera.skyweather.model.YLocation;
import com.dorlera.skyweather.service.YLocationManager;
import com.dorlera.skyweather.share.sidebar.gui.SidebarMenuView;
import com.dorlera.skyweather.ui.WeatherMainActivity;

public class SidebarMenuFragment extends Fragment {
	private WeatherMainActivity mainAct;
	private SidebarMenuView menuView;
	private SidebarDrawerLayout sideBarDrawer;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {super.onCreate(savedInstanceState);}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated without a parent, so layout params from the XML root are not
		// applied. The cast requires the layout root to be a SidebarMenuView.
		menuView = (SidebarMenuView) inflater.inflate(R.layout.sidebar_menu, null);
		menuView.setFragment(this);
		menuView.setSidebarMenu(null);
		return menuView;
	}
	

	
    /**
     * The optional values are stored only when non-null, so readers of "appsCustom" and
     * "xmlMenuFileName" must handle absent keys. numHeaders is stored under the key "eycEnv".
     */
    protected static Bundle buildArguments(int themeId, Parcelable appsCustomization, int numHeaders, String xmlMenuFileName) {
        Bundle args = new Bundle();
        
        args.putInt("themeId", themeId);
        
        if (appsCustomization != null) {
            args.putParcelable("appsCustom", appsCustomization);
        }
        
        args.putInt("eycEnv", numHeaders);
        
        if (xmlMenuFileName != null) {
            args.putString("xmlMenuFileName", xmlMenuFileName);
        }
        
        return args;
    }
    
    public static SidebarMenuFragment newInstance(int titleRes, String xmlMenuFileName) {
    	SidebarMenuFragment fragment = new SidebarMenuFragment();
        // titleRes is stored as the "themeId" argument, with no customization and zero headers.
        fragment.setArguments(buildArguments(titleRes, null, 0, xmlMenuFileName));
        return fragment;
    }
    
    public void setMainActivity(WeatherMainActivity act){
    	this.mainAct = act;
    }
    
    public WeatherMainActivity getMainActivity(){
    	return this.mainAct;
    }
     
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	 // Request 1003 returns a city name under "key", which is resolved through
    	 // YLocationManager and added as a page. Request 1004 returns the new order under "index".
    	 // Other request codes and non-OK results are ignored. In both cases the menu items are
    	 // reloaded before the paging fragment is updated.
    	 if (requestCode == 1003) {
    		 if (resultCode == Activity.RESULT_OK) {
    			 menuView.reloadItems();
    			 String cityname = data.getStringExtra("key");
    			 YLocationManager ylocMan = YLocationManager.getYLocationManager(null);
    			 YLocation yloc = ylocMan.getYLocation(cityname);
    			 getMainActivity().getPagingFragment().addLocation(yloc);
    		 }
    	 } else if (requestCode == 1004) {
    		 if (resultCode == Activity.RESULT_OK) {
    			 menuView.reloadItems();
    			 int[] index = data.getIntArrayExtra("index");
    			 getMainActivity().getPagingFragment().changeOrder(index);
    		 }
    	 }
     }
    
 	public SidebarDrawerLayout getSideBarDrawer() { return this.sideBarDrawer; }
 
 	public void setSideBarDrawer(SidebarDrawerLayout drawer) { this.sideBarDrawer = drawer; } 
}
