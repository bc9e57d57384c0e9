/*
 * Holds an item view's bound position, which image callbacks check, and whether its image loaded.
 */
package com.allalix.moves.ui.storyline;

public class ItemState {

    public final StorylineItemView itemView;
    public int position;
    public boolean loaded;

    public ItemState(StorylineItemView itemView) {
        this.itemView = itemView;
    }
}
