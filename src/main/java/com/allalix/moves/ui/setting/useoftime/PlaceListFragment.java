/*
 * Shows the hotspots of one type as a list of tappable preference rows. onCreate reads the type
 * argument and builds an empty screen in code. Each onResume reloads the hotspots from the
 * pipeline, sorts them newest first and rebuilds every row. A row's title is the hotspot name, or
 * a place name resolved from its location that may arrive later through PlaceResultCallback.
 * Tapping a row opens the detail screen to remove that hotspot, and the menu's add item opens the
 * place picker for the same type.
 */
package com.allalix.moves.ui.setting.useoftime;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v14.preference.PreferenceFragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.allalix.moves.R;
import com.allalix.moves.place.Place;
import com.allalix.moves.place.PlaceListener;
import com.allalix.moves.place.PlaceResolver;
import com.allalix.moves.ui.model.HotspotModel;
import com.allalix.moves.ui.model.LocationModel;
import com.allalix.trace.PipelineFacade;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PlaceListFragment extends PreferenceFragment {

	private Context context;
	
	private PreferenceScreen screen;

	private String type;

	private final PipelineFacade pipelineFacade = PipelineFacade.getInstance();
	private PlaceResolver placeResolver;
	/**
	 * Rebuilt in each onResume. Arrays.asList gives a fixed-size list, but Collections.sort can
	 * still reorder it in place.
	 */
	private List<HotspotModel> hotspots;
	
	/**
	 * Keeps the type in the arguments bundle, so it is restored with the fragment and read back in
	 * onCreate.
	 */
	public static PlaceListFragment newInstance(String type) {
		final PlaceListFragment fragment = new PlaceListFragment();
		final Bundle bundle = new Bundle();
		bundle.putString("type", type);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// Requires the fragment to be built through newInstance; otherwise getArguments returns
		// null.
		type = args.getString("type");
		
		context = getActivity();
		// The screen is created in code instead of from XML, which is why onCreatePreferences
		// stays empty.
		screen = getPreferenceManager().createPreferenceScreen(context);
		placeResolver = new PlaceResolver(context);
		setPreferenceScreen(screen);
		// Handle option menus
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreatePreferences(Bundle bundle, String s) {
		// Unused
	}
	
	@Override
	public void onResume() {
		super.onResume();
		final Activity activity = getActivity();
		// The type "home" gets the home title, and any other type gets the work title.
		activity.setTitle("home".equals(type)
				? R.string.m_preferences_use_of_time_place_home_title
						: R.string.m_preferences_use_of_time_place_work_title);

		// Reloaded on every resume, so the list shows the pipeline's current hotspots whenever the
		// fragment comes back to the foreground.
		hotspots = Arrays.asList(pipelineFacade.getHotspots(getType()));
		
		refreshPreferences();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflator) {
		inflator.inflate(R.menu.m_menu_place_list, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.m_menu_add_place:
			// Opens the place picker for this fragment's hotspot type.
			startActivity(UseOfTimePlacePickingActivity.createIntent(getType()));
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	// Update the list of places in preferences
	private void refreshPreferences() {
		// Guards against a call made before onCreate has built the screen.
		if (screen == null) return;
		// Every row is removed and rebuilt, so repeated resumes never duplicate rows.
		screen.removeAll();
		// Sorted latest time first
		Collections.sort(hotspots, 
				new HotspotTimeComparator(PlaceListFragment.this));
		// Find the first hotspot that has already ended
		final long currentTime = System.currentTimeMillis() / 1000;
		for (HotspotModel hotspot : hotspots) {
			if (hotspot.toTimestampSec < currentTime) {
				break;
			}
		}
		for (HotspotModel hotspot : hotspots) {
			// One row per hotspot in sorted order, including hotspots whose time span has already
			// ended.
			final Preference preference = new Preference(context);
			bindPreference(preference, hotspot);
			screen.addPreference(preference);
		}
	}
	
	/**
	 * Package-private accessor for the type, used when building the picker and detail intents.
	 */
	final String getType() {
		return type;
	}

	/**
	 * Title precedence is the stored name, then a place resolved from the location, then the
	 * unknown-place string. The resolver may return a Place at once, or answer later through the
	 * PlaceResultCallback bound to this row.
	 */
	private void bindPreference(Preference preference, HotspotModel hotspot) {
		if (!TextUtils.isEmpty(hotspot.name)) {
			preference.setTitle(hotspot.name);
		} else if (hotspot.location != null) {
			LocationModel location = hotspot.location;
			PlaceListener listener = new PlaceResultCallback(
					PlaceListFragment.this, preference);
			Place place = placeResolver.resolve(
					hotspot, location.latitude, location.longitude, listener);
			// When the resolver returns null, the row stays untitled until the callback sets its
			// title.
			if (place != null) {
				preference.setTitle(resolvePlaceName(place));
			}
		} else {
			// No name and no location to resolve
			preference.setTitle(R.string.m_segment_unknown_place);
		}
		// Decorate the type with icons
		switch (hotspot.type) {
		// The icon follows the hotspot type, and any value other than these three gets the generic
		// marker.
		case "home":
			preference.setIcon(R.drawable.m_ic_marker_home);
			break;
		case "work":
			preference.setIcon(R.drawable.m_ic_marker_work);
			break;
		case "school":
			preference.setIcon(R.drawable.m_ic_marker_school);
			break;
		default:
			preference.setIcon(R.drawable.m_ic_marker_generic);
		}
		// Bind click operations
		preference.setOnPreferenceClickListener(
				new HotspotClickListener(PlaceListFragment.this, hotspot));
	}
	
	/**
	 * Returns null once the fragment is detached, because getString needs an attached activity. A
	 * null or unnamed place gives the unknown-place string.
	 */
	@Nullable
	String resolvePlaceName(Place place) {
		String name;
		// Check if the fragment is still attached to activity
		if (!this.isAdded()) {
			return null;
		} else if (place == null || TextUtils.isEmpty(place.name)) {
			name = this.getString(R.string.m_segment_unknown_place);
		} else {
			// Only NAME_TYPE_POI names are shown as they are; every other name type is wrapped in
			// the by-address format string.
			if (place.nameType == Place.NAME_TYPE_POI) {
				name = place.name;
			} else {
				name = this.getString(R.string.m_segment_place_by_address, place.name);
			}
		}
		return name;
	}
	
}
