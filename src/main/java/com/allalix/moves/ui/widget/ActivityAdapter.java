package com.allalix.moves.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.allalix.moves.ui.common.ActivityType;

/**
 * Lists the activity types a moving segment can be corrected to, one checkable row each.
 */
public class ActivityAdapter extends ArrayAdapter<ActivityAdapter.ActivityEntry> {

    private static final ActivityType[] TYPES = {
            ActivityType.WALKING, ActivityType.RUNNING, ActivityType.CYCLING, ActivityType.TRANSPORT
    };

    public static class ActivityEntry {
        /** activity type code, e.g. "wlk" */
        public final String type;
        public final String title;

        ActivityEntry(String type, String title) {
            this.type = type;
            this.title = title;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    public ActivityAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_single_choice);
        for (ActivityType type : TYPES) {
            add(new ActivityEntry(type.code, context.getString(type.longTitleRes)));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The list lies over the map, so each row gets an opaque background.
        view.setBackgroundColor(Color.WHITE);
        return view;
    }

    /** @return position of the entry with the given type code, -1 if none */
    public int getPosition(String activityType) {
        final int count = getCount();
        for (int i = 0; i < count; i++) {
            if (getItem(i).type.equals(activityType)) {
                return i;
            }
        }
        return -1;
    }
}
