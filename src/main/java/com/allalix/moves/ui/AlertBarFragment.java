/*
 * Shows one alert at a time from the shared AlertManager in a bar that holds a two-view
 * ViewSwitcher, so that a new alert can slide in over the old one. On each resume it posts or
 * cancels alerts for the system state: resume needed, location providers, wifi, data connection
 * and free storage. It then observes the manager and listens for wifi and connectivity broadcasts
 * until pause. refreshAlert decides whether to open, update or close the bar, and it forwards
 * alerts 1006 and 1007 to a host activity that implements AlertHost instead. isAlertBarOpen and
 * isAlertBarClosed read the animation state, so that opening and closing are not restarted while
 * an animation is still running.
 */
package com.allalix.moves.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.allalix.moves.AnimRes;
import com.allalix.moves.AppSettings;
import com.allalix.moves.BuildConfig;
import com.allalix.moves.DimenRes;
import com.allalix.moves.IdRes;
import com.allalix.moves.Layouts;
import com.allalix.moves.StringRes;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.alert.AlertManager;
import com.allalix.moves.alert.AlertObserver;
import com.allalix.moves.log.Logger;
import com.allalix.moves.ui.phone.MovesFragmentActivity;
import com.allalix.moves.util.StorageUtils;
import com.allalix.moves.util.SystemServices;

public class AlertBarFragment extends BaseFragment {

	private static final String logTag = Logger.makeTag(AlertBarFragment.class);
	static final boolean DEBUG = BuildConfig.DEBUG;

    private Animation pushUpIn;
    Animation pushUpOut, fadeIn;
    private Animation fadeOut;
    private AlertView primaryAlertView, secondaryAlertView;
    ViewSwitcher alertSwitcher;
    ViewGroup alertBarContainer;
    private int alertHeightSingleLine, alertHeightTwoLines;
    /**
     * Set on every resume so that the first alert shown afterwards fills the visible view instead
     * of sliding a new one in.
     */
    private boolean animateNextAlert;

    AlertManager alertManager;
	private Alert currentAlert;
	/**
	 * Registered only between onResume and onPause.
	 */
	private BroadcastReceiver connectivityReceiver = new AlertReceiver(this); 

    private AlertObserver alertListener = new AlertListener(this);

	@Override
	public  void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Context context = getActivity();
		Resources res = getResources();

		primaryAlertView = new AlertView(this,  context);
		secondaryAlertView = new AlertView(this,  context);

		alertManager = AlertManager.getInstance(context.getApplicationContext());

        alertHeightSingleLine = res.getDimensionPixelSize(DimenRes.m_alertbar_height_single_line);
        alertHeightTwoLines = res.getDimensionPixelSize(DimenRes.m_alertbar_height_two_lines);

		fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		pushUpIn = AnimationUtils.loadAnimation(context, AnimRes.m_push_up_in);
		pushUpOut = AnimationUtils.loadAnimation(context, AnimRes.m_push_up_out);
		
		fadeOut.setAnimationListener(new FadeOutListener(this));

		// Push-up in and out run for 500 ms with an accelerate-decelerate curve, and
		// isAlertBarOpen and isAlertBarClosed check whether each one is mid-run.
		pushUpOut.setDuration(500);
		pushUpOut.setInterpolator(new AccelerateDecelerateInterpolator());
		pushUpOut.setAnimationListener(new PushUpOutListener(this));

		pushUpIn.setDuration(500);
		pushUpIn.setInterpolator(new AccelerateDecelerateInterpolator());
		pushUpIn.setAnimationListener(new PushUpInListener(this));
	}

	@Override
	public  View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Not attached here, since the fragment manager adds the returned view to the container
		// itself.
		View v = inflater.inflate(Layouts.m_fragment_alertbar, container, false);
		v.setOnTouchListener(new AlertTouchListener(this));

		alertBarContainer = (ViewGroup) v.findViewById(IdRes.m_alertbar_container);
		alertSwitcher = (ViewSwitcher) v.findViewById(IdRes.m_alertbar_switcher);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		
		// Both alert views are added so that showAlert can fill the hidden one and showNext can
		// slide it in with the push-left animations.
		alertSwitcher.addView(primaryAlertView, params);
		alertSwitcher.addView(secondaryAlertView, params);
		alertSwitcher.setAnimateFirstView(true);
		alertSwitcher.setInAnimation(getActivity(), AnimRes.m_push_left_in);
		alertSwitcher.setOutAnimation(getActivity(), AnimRes.m_push_left_out);

		return v;
	}
	
	
	@Override
	public void onStop() {
		// When the host is closing, the bar is hidden at once, which also clears any running
		// animations.
		if (getHostState().isClosing())
			hideAlertBar(false);
		super.onStop();
	}


	@Override
	public void onDetach() {
		alertManager.detach();
		super.onDetach();
	}

	
	@Override
	public void onResume() {

		super.onResume();

		animateNextAlert = true;

		MovesFragmentActivity activity= getMovesActivity();

        // Location is requested only when the hosting activity asks for it.
        if (activity.shouldCheckLocation())
        	alertManager.requestLocation();
        		
		// The system alerts are posted before refreshAlert reads the manager's current alert, so
		// the first alert shown already reflects the present device state.
		updateAlerts(); // update system-sourced alerts

		alertManager.addObserver(alertListener, false);
		refreshAlert();

		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered on the activity, so onPause unregisters it from that same activity.
		activity.registerReceiver(connectivityReceiver, filter);
	}


	@Override
	public void onPause() {
		getActivity().unregisterReceiver(connectivityReceiver);
		alertManager.removeObserver(alertListener);
		// Clearing this makes the next refreshAlert treat the manager's current alert as new, so
		// it is shown again after resume.
		currentAlert = null;
		super.onPause();
	}


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Request code 1 comes only from the scan-always-available request in performAlertAction,
		// so an OK result means scanning is on and alert 1004 can go.
		if (Activity.RESULT_OK == resultCode &&
				1 == requestCode)
			// enabled by user
			alertManager.cancel(1004, false);
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Example: if the bar is closed just after resume, showAlertBar returns true and the alert
	 * fills the visible view while the bar pushes up. If the bar is already open and this is not
	 * the first alert, showAlertBar returns false, animateNextAlert is false, and the next view
	 * slides in.
	 */
	final void refreshAlert() {
		
		Alert newAlert = alertManager.getCurrentAlert();
		boolean animate = true;

        // The same id as the one already shown does nothing, so repeated notifications do not
        // re-animate the bar.
        if (null != newAlert &&
				null != currentAlert &&
				newAlert.id == currentAlert.id) {
			if (DEBUG) Logger.debug(logTag, "notification fired with alert we already have");
		} else if (null != newAlert) {
			currentAlert = newAlert;
			if (1006 == newAlert.id ||
					1007 == newAlert.id) {
				notifyActivityAlert(newAlert);
			} else {
				animate = showAlertBar(true); // new alert opens alert bar
				showAlert(newAlert, !(animate || animateNextAlert));
				animateNextAlert = false;
			}
		} else { // no more alerts
			if (DEBUG) Logger.debug(logTag, "no more alerts to show, closing alert bar");
			// An open bar fades out; one that is already closed or closing is hidden at once, and
			// its animations are cleared.
			hideAlertBar(isAlertBarOpen());
			currentAlert = null;
		}
	}

	
	/**
	 * Ids 1005, 1006 and 1007 have no action here, so a tap on them does nothing.
	 */
	final void performAlertAction() {
		if (null != currentAlert)
			switch(currentAlert.id) {
			case 1001:
				resumeMoves();
				break;
			case 1002:
			case 1003:
			case 1008:
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				break;
			case 1004:
                // The scan-always-available request exists from API 18; older versions open the
                // wifi settings, and no result comes back from that.
                if (Build.VERSION.SDK_INT >= 18)
                	startActivityForResult(new Intent(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE), 1);
                else
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				break;
			}
	}


	final void dismissAlert() {
		if (null != currentAlert) {
			if (DEBUG) Logger.debug(logTag, "close clicked, cancelling current alert");
			alertManager.cancel(currentAlert.id, true);
		}
	}


    private void resumeMoves() {

        FragmentActivity activity = getActivity();
        new ResumeTask(this, activity).execute();
    }

	private boolean showAlert(Alert newAlert, boolean animate) {

		AlertView alertView;

		if (DEBUG)
			Logger.debug(logTag, "setAlert:\n\tnewAlert: "
					+ newAlert + "\n\tanimate:" + animate);

		// When animating, the off-screen view is filled and then shown with showNext; otherwise
		// the visible view is overwritten in place.
		if (animate)
			alertView = (AlertView) alertSwitcher.getNextView();
		else
			alertView = (AlertView) alertSwitcher.getCurrentView();

		// The action view is hidden first because the two views are reused, and only the cases
		// below show it again.
		alertView.actionView.setVisibility(View.GONE);

		alertView.closeView.setVisibility(
				newAlert.closeable ?
						View.VISIBLE : View.GONE);

		
		switch(newAlert.id) {
		case 1001:
			alertView.actionView.setVisibility(View.VISIBLE);
			alertView.actionView.setText(StringRes.m_alert_bar_action_resume);
			break;
		case 1002:
		case 1003:
		case 1008:
			alertView.actionView.setVisibility(View.VISIBLE);
			alertView.actionView.setText(StringRes.m_alert_bar_action_settings);
			break;
		case 1004:
			alertView.actionView.setVisibility(View.VISIBLE);
			alertView.actionView.setText(StringRes.m_alert_bar_action_settings);
			break;
		case 1005:
			break;
		case 1006:
			notifyActivityAlert(newAlert);
			return false;
		// Unknown ids return false before the message is set, so the view keeps its previous text.
		default:
			Logger.error(logTag, "unsupported alert id: " + newAlert.id);
			return false;  
		}

		// An action without a close button gets its divider at the start; every other combination
		// uses a divider between the buttons.
		if (View.VISIBLE == alertView.actionView.getVisibility() &&
            !newAlert.closeable)
			alertView.buttonLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_BEGINNING);
		else
			alertView.buttonLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

		alertView.messageView.setText(newAlert.message);
		
		if (animate) alertSwitcher.showNext();

		return true;
	}

	private void notifyActivityAlert(Alert alert) {

		FragmentActivity activity = getActivity();

		if (activity instanceof AlertHost)
			((AlertHost) activity).showAlert(alert);
		else
			Logger.error(logTag, "could now show alert " + alert
					+ ", since holding activity " + activity
					+ " does not implement " + AlertHost.class.getName());
		// The bar is closed without animation and the alert is cancelled, because the host
		// activity shows it instead.
		hideAlertBar(false); // make sure bar is closed
		alertManager.cancel(alert.id, false);
	}

	
	/**
	 * 
	 * @param animate false cancels pending animations and opens immediately
	 * @return true if animation was scheduled
	 */
	private boolean showAlertBar(boolean animate) {

		// Three paths: animate false forces the bar visible at once; animate true on a closed bar
		// hides the switcher and starts the push-up; animate true on a bar that is open or opening
		// does nothing and returns false.
		boolean animating = false;

		boolean isOpenOrOpening = isAlertBarOpen();
		
		if (DEBUG) Logger.debug(logTag, "showAlertBar: animate: " + animate + ", isOpenOrOpening: "
				+ isOpenOrOpening + ", mAlertBarContainer.height: " + alertBarContainer.getHeight());

		if (!animate) {
			alertSwitcher.clearAnimation();
			alertBarContainer.clearAnimation();
			alertBarContainer.setVisibility(View.VISIBLE);
			alertSwitcher.setVisibility(View.VISIBLE);
		} else if (!isOpenOrOpening) {
			alertSwitcher.clearAnimation();
			alertSwitcher.setVisibility(View.INVISIBLE);
			alertBarContainer.startAnimation(pushUpIn);
			alertBarContainer.setVisibility(View.VISIBLE);
			animating = true;
		}

		return animating;
	}
	
	
	private void hideAlertBar(boolean animate) {

		boolean isClosedOrClosing = isAlertBarClosed();
		
		if (DEBUG) Logger.debug(logTag, "hideAlertBar, animate: "
				+ animate + ", isClosedOrClosing: " + isClosedOrClosing);

		// Without animation, only the container is made invisible; with animation, only the
		// fade-out on the switcher is started, and the container's visibility is left unchanged
		// here.
		if (!animate) {
			alertSwitcher.clearAnimation();
			alertBarContainer.clearAnimation();
			alertBarContainer.setVisibility(View.INVISIBLE);
		} else if (!isClosedOrClosing)
			alertSwitcher.startAnimation(fadeOut);
	}
	
	
	private boolean isAlertBarOpen() {
		// hasStarted equal to hasEnded means the animation either never ran or has finished, so
		// this is true for a visible bar with no close animation running, and that includes a bar
		// that is still pushing in.
		return View.VISIBLE == alertBarContainer.getVisibility()
				&& fadeOut.hasStarted() == fadeOut.hasEnded()
				&& pushUpOut.hasStarted() == pushUpOut.hasEnded();
	}
	
	
	private boolean isAlertBarClosed() {
		// The same test in the other direction: an invisible container with neither opening
		// animation mid-run, so a bar that is still fading out counts as not closed.
		return View.INVISIBLE == alertBarContainer.getVisibility()
				&& fadeIn.hasStarted() == fadeIn.hasEnded()
				&& pushUpIn.hasStarted() == pushUpIn.hasEnded();
	}

	
	private void updateAlerts() {

		Context context = getActivity();

		AppSettings settings = AppSettings.getInstance(context);

		// Each check either posts its alert or cancels the matching id, so that after resume the
		// manager holds only alerts that still apply.
		if (settings.needsResume())
			alertManager.post(Alert.resumeAlert(context));
		else
			alertManager.cancel(1001, false);

		LocationManager locationManager = SystemServices.getLocationManager(context);
		WifiManager wifiManager = SystemServices.getWifiManager(context);

		// location providers status
		boolean GPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean NetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean WifiEnabled = wifiManager.isWifiEnabled();

        // on SDK 18+ always-available wifi scanning counts as wifi enabled
        if (Build.VERSION.SDK_INT >= 18) {
        	if (wifiManager.isScanAlwaysAvailable())
        		WifiEnabled = true;
        	else
        		Logger.debug(logTag, "SDK 18+, wifi scanning disabled");
        }

		// network provider
		if (WifiEnabled && !NetworkEnabled) {
			alertManager.post(Alert.networkLocationOffAlert(context));
		} else
			alertManager.cancel(1008, false);

        // location providers (Wifi or GPS off)
        if (!GPSEnabled && !WifiEnabled)
            alertManager.post(Alert.locationOffAlert(context));
        else if (!GPSEnabled) {
            alertManager.cancel(1002, false);
            alertManager.cancel(1004, false);
            alertManager.post(Alert.gpsOffAlert(context));
        } else if (!WifiEnabled) {
            alertManager.cancel(1002, false);
            alertManager.cancel(1003, false);
            alertManager.post(Alert.wifiOffAlert(context));
        } else {
            alertManager.cancel(1003, false);
            alertManager.cancel(1002, false);
            alertManager.cancel(1004, false);
        }

        // data connection
		ConnectivityManager connManager = (ConnectivityManager) context.
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo dataNetwork = connManager.getActiveNetworkInfo();

		// A null active network means there is no default data network, and it is treated the same
		// as disconnected.
		if (dataNetwork != null && dataNetwork.isConnectedOrConnecting())
			alertManager.cancel(1005, false);
		else
			alertManager.post(Alert.noDataNetworkAlert(context));

		if (DEBUG) Logger.debug(logTag, "GPS enabled: "
				+ GPSEnabled + ", wifi enabled: " + WifiEnabled + 
				", activeNetwork: " + dataNetwork);
		
		// less than 5 MB free on the data partition
		if (StorageUtils.getFreeBytes(Environment.getDataDirectory()) / 1048576L < 5)
			alertManager.post(Alert.lowStorageAlert(context));
	}
}
