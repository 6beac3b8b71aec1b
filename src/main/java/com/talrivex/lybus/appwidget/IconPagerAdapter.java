/*
 * Supplies the number of pages and an icon resource id for each page index.
 */
package com.talrivex.lybus.appwidget;

public interface IconPagerAdapter {
    int getIconResId(int index); 
	int getCount();
}
