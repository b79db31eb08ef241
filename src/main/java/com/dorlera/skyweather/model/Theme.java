/*
 * Holds a theme's name and price, fixed at construction, and a purchased flag that starts false
 * and is set afterwards.
 */
package com.dorlera.skyweather.model;

public class Theme {

	private String name;
	private float price;
	private boolean purchased;

	public Theme(String name, float price) {
		this.name = name;
		this.price = price;
	}

	public String getName() {
		return name;
	}

	public float getPrice() {
		return price;
	}

	public boolean isPurchased() {
		return purchased;
	}

	public void setPurchased(boolean purchased) {
		this.purchased = purchased;
	}
}
