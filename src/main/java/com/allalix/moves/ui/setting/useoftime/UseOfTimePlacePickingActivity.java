/*
 * Lists places the user can pick as a hotspot of the type passed in the intent. On each resume,
 * the list shows up to 10 frequent places from the pipeline. The search view in the menu replaces
 * them with matching named places through SearchQueryListener, which reads pipelineFacade and
 * adapter. placeName turns a resolved Place into a display string using the same rules as the
 * place list.
 */
package com.allalix.moves.ui.setting.useoftime;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import com.allalix.moves.AppEnvironment;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.R;
import com.allalix.moves.base.MovesActivity;
import com.allalix.moves.place.Place;
import com.allalix.moves.place.PlaceResolver;
import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.util.AppInfo;
import com.allalix.moves.util.ImageFetcher;
import com.allalix.trace.PipelineFacade;

import java.util.Arrays;

public class UseOfTimePlacePickingActivity extends MovesActivity {

	private static final String pickingAction 
			= AppEnvironment.intentAction("ACTION_PLACE_PICKING");

	final PipelineFacade pipelineFacade = PipelineFacade.getInstance();
	
	PlaceListAdapter adapter;
	
	PlaceResolver placeLookup;
	/**
	 * The ImageFetcher singleton; onCreate gives it the app's cache directory.
	 */
	ImageFetcher settings;
	/**
	 * The screen density and the map size in pixels are read from resources once in onCreate.
	 */
	int densityDpi;
	int mapSize;
	String hotspotType;
	
	public static Intent createIntent(String type) {
		// Carries only the hotspot type; onCreate reads it back, and hotspotType stays null if the
		// extras are missing.
		final Intent intent = new Intent(pickingAction, null, 
				MovesApplication.getContext(), 
					UseOfTimePlacePickingActivity.class)
			.putExtra("hotspot_type", type);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.m_activity_use_of_time_place_picking);
		
		Intent intent = getIntent();
		Bundle args = intent.getExtras();
		if (args != null) {
			hotspotType = args.getString("hotspot_type");
		}
		
		placeLookup = new PlaceResolver(this);
		settings = ImageFetcher.getInstance();
		settings.setCacheDir(AppInfo.getCacheDirSafe(this));
		Resources resources =  getResources();
		densityDpi = resources.getDisplayMetrics().densityDpi;
		mapSize = resources.getDimensionPixelSize(R.dimen.m_place_picking_map_size);

		LinearLayoutManager layout = new LinearLayoutManager(this);
		adapter = new PlaceListAdapter(this);
		
		RecyclerView list = (RecyclerView) findViewById(R.id.m_place_picking);
		list.setLayoutManager(layout);
		list.setAdapter(adapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Show at most 10 frequent places
		PlaceModel[] places = pipelineFacade.getFrequentPlaces(10);
		adapter.setPlaces(Arrays.asList(places));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.m_menu_place_picking, menu);
		MenuItem item = menu.findItem(R.id.m_place_picking_search);
		// The cast requires the menu item's action view to be the framework SearchView.
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
		searchView.setOnQueryTextListener(new SearchQueryListener(this));
		// Closing the search view is handled by a separate listener that is given this activity.
		searchView.setOnCloseListener(new SearchCloseListener(this));
		return true;
	}
	
	/**
	 * Same rules as PlaceListFragment.resolvePlaceName, but with no attached check. A null place
	 * or empty name gives the unknown-place string, POI names are shown as they are, and other
	 * names use the by-address format.
	 */
	String placeName(Place place) {
		String name;
		if (place == null || TextUtils.isEmpty(place.name)) {
			name = getString(R.string.m_segment_unknown_place);
		} else {
			if (place.nameType == Place.NAME_TYPE_POI) {
				name = place.name;
			} else {
				name = getString(R.string.m_segment_place_by_address, place.name);
			}
		}
		return name;
	}
	
}
