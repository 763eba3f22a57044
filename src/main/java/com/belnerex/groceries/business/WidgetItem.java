/*
 * Holds one public text string, set at construction.
 */
package com.belnerex.groceries.business;

public class WidgetItem {
	public String text;

	public WidgetItem(String text){
		this.text = text;
	}
}
