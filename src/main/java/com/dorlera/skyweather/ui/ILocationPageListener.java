package com.dorlera.skyweather.ui;

/**
 * Told by a LocationPage when it has been laid out on screen.
 */
public interface ILocationPageListener {

	/**
	 * LocationPagingFragment implements this to hide the splash screen.
	 */
	public abstract void onLocationPage();

}
