/*
 * Adapts a list of grid items to cells that show an icon and a title, highlighting the cell whose
 * key equals the selected key. Items are only ever appended. Each append calls
 * notifyDataSetChanged so the grid rebinds, and a selection change does so when asked. Cells are
 * recycled through a view holder kept in the view's tag. Icons come either from a drawable
 * resource or by URL through the shared image loader.
 */
package com.allalix.moves.ui.phone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.allalix.moves.R;
import com.allalix.moves.ui.widget.VolleyImageView;

import java.util.ArrayList;

class ImageTextGridAdapter extends BaseAdapter {
    private ArrayList<GridItem> items = new ArrayList<GridItem>();
    private Context context;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private String selectedKey;
    /**
     * Icon size in dip, applied only to URL icons; changing it does not rebind cells already
     * shown.
     */
    private int iconSize = 44;

    public ImageTextGridAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.inflater = LayoutInflater.from(this.context);
    }

    /**
     * When update is false, the key is only stored, and the highlight changes at the next rebind.
     */
    public void setSelectedKey(String key, boolean update) {
        this.selectedKey = key;
        if (update) {
            notifyDataSetChanged();
        }
    }

    public void setIconSize(int size) {
        iconSize = size;
    }

    public void addItems(GridItem ...items) {
        for (GridItem item : items) {
            this.items.add(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridItemViewHolder viewHolder = null;
        if (convertView == null) {
            // Inflated without a parent, so the parent's layout params are not applied to the
            // cell.
            convertView = inflater.inflate(R.layout.m_snippet_grid_item_image_with_text, null, false);
            viewHolder = new GridItemViewHolder();
            viewHolder.icon = (VolleyImageView) convertView.findViewById(R.id.m_icon);
            viewHolder.title = (TextView) convertView.findViewById(R.id.m_title);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GridItemViewHolder) convertView.getTag();
        }

        GridItem item = items.get(position);
        viewHolder.title.setText(item.title);

        if (item.icon instanceof Integer) {
            // The view loads its URL again on every layout; with no URL it shows its default
            // image, so the resource is made the default and a recycled cell's URL is cleared.
            viewHolder.icon.setDefaultImageResId((Integer) item.icon);
            viewHolder.icon.setImageUrl(null, imageLoader);
            viewHolder.icon.setImageResource((Integer) item.icon);
        } else {
            // Any icon that is not an Integer must be a String URL.
            String url = (String) item.icon;
            viewHolder.icon.setImageUrl(url, imageLoader);
            viewHolder.icon.setIconsSizeDip(iconSize);
        }

        // Item keys must be non-null. A null selectedKey highlights no cell, and resource 0
        // removes a highlight a recycled cell may still carry.
        convertView.setBackgroundResource(item.key.equals(selectedKey) ?
                R.drawable.m_grid_selector_background_pressed : 0);

        return convertView;
    }
}
