/*
 * Data for one grid cell; icon holds either an Integer resource id or a String URL.
 */
package com.allalix.moves.ui.phone;

class GridItem {
    String key;
    String title;
    Object icon;

    public GridItem(String key, String title, Object icon) {
        this.key = key;
        this.title = title;
        this.icon = icon;
    }
}
