/*
 * Backs a list view with a list of ConnectedApp objects, showing each app's name in a recycled row
 * view.
 */
package com.allalix.moves.ui.apps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.allalix.moves.R;
import com.allalix.moves.c.ConnectedApp;

import java.util.ArrayList;

class AppsAdapter extends BaseAdapter {

    private ArrayList<ConnectedApp> apps;
    private final LayoutInflater inflater;

    public AppsAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The list is not copied, and the caller must call notifyDataSetChanged for the change to
     * show.
     */
    public void setApps(ArrayList<ConnectedApp> apps) {
        this.apps = apps;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view can bind before any apps are set.
        return apps != null ? apps.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            // Rows are inflated only when no recycled view is offered. The layout must contain a
            // TextView with id android.R.id.text1.
            convertView = inflater.inflate(R.layout.m_snippet_apps_list_item, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(android.R.id.text1);
        text.setText(apps.get(position).getName());
        return convertView;
    }

}
