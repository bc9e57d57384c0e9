/*
 * Shows one place on a map and offers a single menu action that either adds it as a hotspot or
 * deletes the hotspot with its id, then closes. The intent's action picks the mode: the add action
 * opens it in add mode, and any other action opens it in remove mode. The place and hotspot type
 * arrive as extras read in onCreate. The MapView is driven by forwarding the activity lifecycle,
 * and MapReadyCallback draws the marker built by createMarkerOptions.
 */
package com.allalix.moves.ui.setting.useoftime;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.allalix.moves.AppEnvironment;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.R;
import com.allalix.moves.base.MovesActivity;
import com.allalix.moves.ui.model.LocationModel;
import com.allalix.moves.ui.model.PlacePropertyModel;
import com.allalix.moves.util.BitmapUtil;
import com.allalix.trace.PipelineFacade;

public class UseOfTimePlaceDetailActivity extends MovesActivity {

	/**
	 * Action strings built by AppEnvironment; onCreate compares the incoming action with the add
	 * one to choose the mode.
	 */
	private static final String addHotspotAction =
			AppEnvironment.intentAction("ACTION_ADD_HOTSPOT");
	private static final String removeHotspotAction =
			AppEnvironment.intentAction("ACTION_REMOVE_HOTSPOT");
	
	private Resources resources;

	private MapView mapView;

	private String hotspotType;
	/**
	 * Package-visible so MapReadyCallback can build the marker from it.
	 */
	PlacePropertyModel place;
	/**
	 * Holds ACTION_ADD (1) or 2 for remove, and is read by both the menu title and the menu
	 * action.
	 */
	int hotspotAction;
	
	// Action constants
	private static final int ACTION_ADD = 1;
	
	/**
	 * Uses the application context, so the intent can be built without an activity; the place goes
	 * in as a Parcelable extra.
	 */
	public static Intent createAddIntent(String type, PlacePropertyModel place) {
		return new Intent(addHotspotAction, null, 
				MovesApplication.getContext(), 
					UseOfTimePlaceDetailActivity.class)
						.putExtra("hotspot_type", type)
						.putExtra("hotspot_model", place);
	}
	
	public static Intent createRemoveIntent(String type, PlacePropertyModel place) {
		return new Intent(removeHotspotAction, null, 
				MovesApplication.getContext(), 
					UseOfTimePlaceDetailActivity.class)
						.putExtra("hotspot_type", type)
						.putExtra("hotspot_model", place);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.m_activity_use_of_time_place_detail);
		
		resources = getResources();
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The extras are required in practice, because place is dereferenced right after.
		if (bundle != null) {
			hotspotType = bundle.getString("hotspot_type");
			place = bundle.getParcelable("hotspot_model");
		}
		String action = intent.getAction();
		// Any action other than the add action, including null, selects remove mode.
		hotspotAction = addHotspotAction.equals(action) 
				? ACTION_ADD : 2/*ACTION_REMOVE*/;
		
		updateTitle(place.getName());

		mapView = (MapView) findViewById(R.id.m_place_detail_map);
		// MapView needs the activity lifecycle forwarded, starting with onCreate and the saved
		// state here; onResume, onPause, onDestroy and onLowMemory follow below.
		mapView.onCreate(savedInstanceState);
		// Initializes the Maps library so that BitmapDescriptorFactory can be used when the marker
		// is built.
		MapsInitializer.initialize(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LocationModel location = place.getLocation();
		LatLng lngLat = new LatLng(location.latitude, location.longitude);
		// Load Google Maps
		mapView.onResume();
		// The camera target is built from the same place that createMarkerOptions later positions
		// the marker on.
		mapView.getMapAsync(new MapReadyCallback(this, lngLat));
	}
	
	@Override
	protected void onPause() {
		// The map is paused before the activity, the reverse of the order used in onResume.
		mapView.onPause();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.m_menu_place_detail_action, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.m_menu_action);
		// The title follows the mode chosen in onCreate.
		item.setTitle(hotspotAction == ACTION_ADD 
				? R.string.m_action_button_add 
						: R.string.m_action_button_remove);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.m_menu_action:
			final PipelineFacade facade = PipelineFacade.getInstance();
			// Both branches change the pipeline's hotspots for hotspotType, keyed by the place id.
			if (hotspotAction == ACTION_ADD) {
				LocationModel location = place.getLocation();
				facade.addHotspot(hotspotType, location.latitude, 
						location.longitude, place.getId(), 
							0, System.currentTimeMillis() / 1000);
			} else {
				facade.deleteHotspotWithId(hotspotType, place.getId());
			}
			// Closes this screen after either action.
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
		
	private void updateTitle(String name) {
		// An empty or null name falls back to the unknown-place string, as the marker title does.
		if (TextUtils.isEmpty(name)) {
			setTitle(R.string.m_segment_unknown_place);
		} else {
			setTitle(name);
		}
	}
	
	/**
	 * Builds a map marker for a place. The types "unknown" and "user" get the plain pin, and every
	 * other type gets the icon pin. Home, work and school also get a glyph drawn onto the pin,
	 * while all other types use the pin resource directly. The anchor (0.5, 0.9) puts the point
	 * near the bottom centre of the image on the location.
	 */
	MarkerOptions createMarkerOptions(PlacePropertyModel place) {
		String name = place.getName();
		String type = place.getType();
		int pinResId = 0;
		int iconResId = 0;
		LocationModel location = place.getLocation();
		LatLng latLng = new LatLng(location.latitude, location.longitude);
		// Fall back to the unknown place name
		if (TextUtils.isEmpty(name)) {
			name = resources.getString(R.string.m_segment_unknown_place);
		}
		// Choose pin drawable
		if ("unknown".equals(type) || "user".equals(type)) {
			pinResId = R.drawable.m_map_marker_noicon;
		} else {
			pinResId = R.drawable.m_map_marker_icon;
		}
		// Choose the glyph for known place types
		if ("home".equals(type)) {
			iconResId = R.drawable.m_ic_marker_home;
		} else if ("work".equals(type)) {
			iconResId = R.drawable.m_ic_marker_work;
		} else if ("school".equals(type)) {
			iconResId = R.drawable.m_ic_marker_school;
		}
		final MarkerOptions options;
		// Create the place marker
		if (iconResId == 0){
			BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(pinResId);
			options = new MarkerOptions()
				.position(latLng)
				.title(name)
				.icon(markerIcon)
				.anchor(0.5f, 0.9f);
		} else {
			// Compose the place marker
			Bitmap glyph = BitmapFactory.decodeResource(resources, iconResId);
			Bitmap marker = BitmapFactory.decodeResource(resources, pinResId);
			// Moves the glyph up by an eighth of the pin height: a 96 px tall pin gives offsetY =
			// -12.
			int offsetY = Math.round(marker.getHeight() * -0.125f);
			// Centres the glyph. A 64 px wide pin and a 32 px glyph give posX 16; with heights 96
			// and 32, posY = -12 + 32 = 20.
			int posX = (marker.getWidth() - glyph.getWidth()) / 2;
			int posY = offsetY + (marker.getHeight() - glyph.getHeight()) / 2;
			// Draws the glyph over the pin at (posX, posY), at the glyph's own size.
			Bitmap icon = BitmapUtil.createOverlaidBitmap(resources, marker, 
					glyph, posX, posY, glyph.getWidth(), glyph.getHeight());
			BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(icon);
			options = new MarkerOptions()
				.position(latLng)
				.title(name)
				.icon(markerIcon)
				.anchor(0.5f, 0.9f);
		}
		
		return options;
	}

}
