/*
 * Opens the place detail screen in remove mode for one hotspot when its row in the place list is
 * tapped, passing along the list's hotspot type.
 */
package com.allalix.moves.ui.setting.useoftime;

import android.support.v7.preference.Preference;

import com.allalix.moves.ui.model.HotspotModel;

class HotspotClickListener implements Preference.OnPreferenceClickListener {
    final HotspotModel hotspot;
    final PlaceListFragment fragment;

    HotspotClickListener(PlaceListFragment fragment, HotspotModel hotspot){
        this.fragment = fragment;
        this.hotspot = hotspot;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Passing a HotspotModel where createRemoveIntent takes a PlacePropertyModel means the
        // hotspot is one, and it travels to the detail screen as the Parcelable extra.
        fragment.startActivity(UseOfTimePlaceDetailActivity
                .createRemoveIntent(fragment.getType(), hotspot));
        return true;
    }
}
