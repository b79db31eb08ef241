/*
 * Fragment base for pager pages, holding two flags that the adapter sets: one for the page on
 * screen and one for that page or its neighbours.
 */
package com.dorlera.skyweather.ui.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

public abstract class Page extends Fragment {

	public View mView;
	protected int bFlag;
	private boolean bCurShowFlag;
	private boolean bBetweenShowFlag;
	
	public void init(Context context, View view){
		
	}
	
	public boolean isCurShowFlag(){
		return bCurShowFlag;
	}
	
	/**
	 * Raising the show flag also raises the between flag, but clearing it leaves the between flag
	 * as it was.
	 */
	public void setShowFlag(boolean flag){
		 bCurShowFlag = flag;
	     if (flag)
	     bBetweenShowFlag = flag;
	}
	
	public boolean isShowFlag(){
		// True if either flag is set, so a neighbour page with only the between flag reports as
		// shown.
		return bBetweenShowFlag | bCurShowFlag;
	}
	
	public void setBetweenFlag(boolean flag){
		bBetweenShowFlag = flag;
	}
}
