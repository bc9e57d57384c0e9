/*
 * Builds each predefined alert with a fixed key, type string and priority, reading display text
 * from string resources through an application context captured once. Priorities run from terms
 * (0) through tracking problems (1), location upsell and tracking started (3), the no-connection
 * notice (4) and Wi-Fi (7), up to rating, campaign and survey alerts (15), so the queue head
 * follows that order. Several alerts share a type such as "message" but differ in key, so the
 * queue can hold them together.
 */
package com.allalix.moves.alert;

import android.content.Context;
import android.os.Build;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.util.DateHelper;

import org.json.JSONObject;

public class AlertFactory {

	/**
	 * Read once at class initialization, so MovesApplication must already hold its context before
	 * any factory method first runs.
	 */
	private static final Context appContext = MovesApplication.getContext();

	/**
	 * The payload is kept on the alert as given, while the message still comes from resources.
	 */
	public static Alert appRatingAlert(JSONObject payload) {
		return new Alert(
			"appRating",
			"appRating",
			15,
			null,
			appContext.getString(R.string.m_alert_msg_app_rating),
			true,
			payload
		);
	}

	/**
	 * The payload must be non-null; optString returns an empty string when "text" is absent,
	 * giving an empty message.
	 */
	public static Alert campaignAlert(JSONObject payload) {
		return new Alert(
			"campaign",
			"campaign",
			15,
			null,
			payload.optString("text"),
			true,
			payload
		);
	}

	public static Alert verifyEmailAlert() {
		return new Alert(
			"accountVerifyEmail",
			"verifyEmail",
			12,
			null,
			appContext.getString(R.string.m_alert_msg_account_verify_email),
			true
		);
	}

	public static Alert accountCreateReminderAlert() {
		return new Alert(
			"accountCreateReminder",
			"createAccount",
			10,
			null,
			appContext.getString(R.string.m_alert_msg_account_create_reminder),
			true
		);
	}

	public static Alert accountCreatedAlert() {
		return new Alert(
			"accountCreated",
			"message",
			11,
			null,
			appContext.getString(R.string.m_alert_msg_account_created),
			true
		);
	}

	public static Alert locationServiceUpsellAlert() {
		return new Alert(
			"locationServiceUpsell",
			"locationUpsell",
			3,
			null,
			appContext.getString(R.string.m_alert_msg_location_services_off),
			true
		);
	}

	public static Alert trackingOffAlert() {
		return new Alert(
			"trackingOff",
			"trackingOff",
			1,
			null,
			appContext.getString(R.string.m_alert_msg_tracking_off),
			false
		);
	}

	/**
	 * Only this alert and the disk-full alert carry a title; the rest pass null.
	 */
	public static Alert trackingErrorAlert() {
		return new Alert(
			"trackingError",
			"message",
			1,
			appContext.getString(R.string.m_alert_title_tracking_error),
			appContext.getString(R.string.m_alert_msg_tracking_error),
			false
		);
	}

	public static Alert trackingStartedAlert() {
		return new Alert(
			"trackingStarted",
			"ephemeral",
			3,
			null,
			appContext.getString(R.string.m_alert_msg_tracking_started),
			false
		);
	}

	/**
	 * On API level 18 (JELLY_BEAN_MR2) and later the Wi-Fi scanning wording is used; older
	 * versions get the plain Wi-Fi-off text.
	 */
	public static Alert wifiOffAlert() {
		return new Alert(
			"wifiOff",
			"wifiOff",
			7,
			null,
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
				appContext.getString(R.string.m_alert_msg_wifi_scan_off) : appContext.getString(R.string.m_alert_msg_wifi_off),
			true
		);
	}

	// The elapsed time shown is at least one minute.
	public static Alert noInternetConnectionAlert() {
		ProfileStore profileStore = ProfileStore.getInstance();
		long updateTime = profileStore.getLastSyncTimestamp();
		// A stored value of -1 means no sync is on record and is carried through as -1.
		long timeElapsed = updateTime != -1 ? System.currentTimeMillis() - updateTime : -1;
		// Example: a sync 20 seconds ago gives 20000 ms, raised to 60000, which is then formatted
		// as 60 seconds.
		timeElapsed = timeElapsed != -1 ? Math.max(timeElapsed, 60000) : -1;
		// With no sync on record the placeholder gets an empty string, so the message omits the
		// last-update part.
		String timeElapsedText = timeElapsed != -1 ?
			appContext.getString(R.string.m_alert_msg_last_update, DateHelper.formatDuration(appContext.getResources(), null, timeElapsed / 1000, true)) : "";
		return new Alert(
			"noInternetConnection",
			"message",
			4,
			null,
			appContext.getString(R.string.m_alert_msg_no_inet_connection, timeElapsedText),
			true
		);
	}

	public static Alert diskFullAlert() {
		return new Alert(
			"diskFull",
			"message",
			1,
			appContext.getString(R.string.m_alert_title_disk_full),
			appContext.getString(R.string.m_alert_msg_disk_full),
			false
		);
	}

	public static Alert termsAlert() {
		return new Alert(
			"terms",
			"terms",
			0,
			null,
			appContext.getString(R.string.m_alert_msg_terms),
			false
		);
	}

	/**
	 * The only factory that passes a null message as well as a null title.
	 */
	public static Alert summaryNuxIntroAlert() {
		return new Alert(
			"summaryNuxIntro",
			"summaryNuxIntro",
			9,
			null,
			null,
			false
		);
	}

	public static Alert summaryNuxActivityUpsellAlert() {
		return new Alert(
			"summaryNuxActivityUpsell",
			"summaryNuxSegment",
			9,
			null,
			appContext.getString(R.string.m_nux_summary_activity_upsell),
			false
		);
	}

	public static Alert summaryNuxPlaceUpsellAlert() {
		return new Alert(
			"summaryNuxPlaceUpsell",
			"summaryNuxSegment",
			9,
			null,
			appContext.getString(R.string.m_nux_summary_place_upsell),
			false
		);
	}

	public static Alert mapActivityNuxAlert() {
		return new Alert(
			"mapActivityNux",
			"mapNux",
			9,
			null,
			appContext.getString(R.string.m_nux_summary_activity_editing_upsell),
			false
		);
	}

	public static Alert mapPlaceNuxAlert() {
		return new Alert(
			"mapPlaceNux",
			"mapNux",
			9,
			null,
			appContext.getString(R.string.m_nux_summary_place_naming_upsell),
			false
		);
	}

	public static Alert navigationNuxAlert() {
		return new Alert(
			"navigationNux",
			"navigationNux",
			9,
			null,
			appContext.getString(R.string.m_nux_calendar),
			false
		);
	}

	public static Alert pullDownNuxAlert() {
		return new Alert(
			"pullDownNux",
			"summaryNuxPullDown",
			9,
			null,
			appContext.getString(R.string.m_nux_pull_down_calendar),
			false
		);
	}

	public static Alert calorieUpsellAlert() {
		return new Alert(
			"calorieUpsell",
			"calorieUpsell",
			13,
			null,
			appContext.getString(R.string.m_calories_upsell),
			false
		);
	}

	public static Alert useOfTimeUpsellAlert() {
		return new Alert(
			"useOfTimeUpsell",
			"useOfTimeUpsell",
			13,
			null,
			appContext.getString(R.string.m_use_of_time_upsell),
			false
		);
	}

	public static Alert useOfTimeTutorialAlert() {
		return new Alert(
			"useOfTimeTutorial",
			"useOfTimeTutorial",
			13,
			null,
			appContext.getString(R.string.m_use_of_time_tutorial),
			false
		);
	}

	public static Alert useOfTimeAnalyzingAlert() {
		return new Alert(
			"useOfTimeAnalyzing",
			"useOfTimeAnalyzing",
			13,
			null,
			appContext.getString(R.string.m_use_of_time_analyzing),
			false
		);
	}

	public static Alert useOfTimeTutorialFinishedAlert() {
		return new Alert(
			"useOfTimeTutorialFinished",
			"okDialog",
			13,
			null,
			appContext.getString(R.string.m_use_of_time_tutorial_finished),
			false
		);
	}

	/**
	 * Like the campaign alert, the text comes from the payload's "text" field, but this alert
	 * cannot be dismissed.
	 */
	public static Alert useOfTimeSurveyAlert(JSONObject payload) {
		return new Alert(
			"useOfTimeSurvey",
			"useOfTimeSurvey",
			15,
			null,
			payload.optString("text"),
			false,
			payload
		);
	}
}
