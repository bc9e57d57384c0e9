/*
 * Lets the user enter gender, birth year, weight and height for calorie counting, each through its
 * own dialog. Clicks are routed by preference key to a dialog builder; the numeric ones share
 * showNumberChoiceDialog, whose picks go through ChoiceItemListener to a per-field
 * IntSelectionListener that writes the profile and calls refreshSummary. refreshSummary redraws
 * one preference's summary and, once the profile is complete, notifies the host activity.
 * metricUnits is read on each resume and decides both the dialog ranges and how values are stored,
 * and a profile with pending changes starts an attribute sync when the fragment stops.
 */
package com.allalix.moves.ui.setting.calorie;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v14.preference.PreferenceFragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.view.Menu;
import android.view.View;
import android.widget.NumberPicker;

import com.allalix.moves.AppFlags;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.UserAttributes;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.service.AccountSyncService;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class CaloriePersonalDetailsFragment extends PreferenceFragment {

    private static final boolean debugLogging = AppFlags.debugMode;
    private static final String logTag = LogHelper.tagFor(CaloriePersonalDetailsFragment.class);

    /**
     * Computed once at class load: with current year Y, the latest selectable birth year is Y - 13
     * and the preselected default is Y - 37.
     */
    private static final int maxBirthYear = Calendar.getInstance().get(Calendar.YEAR) - 13;
    private static final int minBirthYear = maxBirthYear - 24;

    /**
     * Order in which onResume refreshes the summaries.
     */
    public static final List<String> preferenceKeys = Arrays.asList("gender", "birth_year", "weight", "height");

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.m_preferences_calories_personal_details);
        setHasOptionsMenu(true);

        // After the introduction is complete, the divider and summary preferences are dropped from
        // the screen.
        if (profile.isCalorieNuxCompleted()) {
            PreferenceScreen topLevelScreen = getPreferenceScreen();
            topLevelScreen.removePreference(findPreference("list_divider"));
            topLevelScreen.removePreference(findPreference("summary"));
        }
    }

    /**
     * Shared profile singleton, read and written by the listener classes through this field.
     */
    final UserAttributes profile = UserAttributes.getInstance();
    /**
     * Set in onResume; WeightListener also reads it to choose the unit it stores.
     */
    boolean metricUnits;

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.m_calories_preference_fragment_title);
        // Read before the summaries are refreshed so they use the current unit setting.
        metricUnits = ProfileStore.getInstance().isMetricSystem();
        // refresh summaries from profile attributes
        for (String key : preferenceKeys) {
            refreshSummary(key);
        }
    }

    @Override
    public void onStop() {
        // Changes made through the dialogs are handed to the sync service here when the profile
        // reports pending changes.
        if (profile.isDirty()) {
            if (debugLogging)
                LogHelper.logDebug(logTag, "attributes dirty after calorie settings paused, request sync");
            MovesApplication.getContext().startService(AccountSyncService.attributesSyncIntent());
        }
        super.onStop();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The finish item is shown only while the introduction is unfinished.
        menu.findItem(R.id.m_menu_item_finished_editing).setVisible(!profile.isCalorieNuxCompleted());
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        boolean handled = true;
        final String key = preference.getKey();
        // Unknown keys are logged and return false so the framework can handle them.
        switch (key) {
            case "gender":
                showGenderDialog();
                break;
            case "birth_year":
                showBirthYearDialog();
                break;
            case "height":
                showHeightDialog();
                break;
            case "weight":
                showWeightDialog();
                break;
            default:
                handled = false;
                LogHelper.logErrorMessage(logTag, "Unsupported key: " + key + " for onPreferenceTreeClick");
        }
        return handled;
    }

    private void showGenderDialog() {
        final String title = getString(R.string.m_preferences_calories_category_gender);
        final String cancel = getString(R.string.m_dialog_button_cancel);
        // index 0 is female, 1 is male
        // [Female, Male]
        final String[] genderLabels = {
                getString(R.string.m_preferences_calories_gender_option_female),
                getString(R.string.m_preferences_calories_gender_option_male)
        };
        // Opens with no row checked (-1); the stored gender is checked after show.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setNegativeButton(cancel, null)
                .setSingleChoiceItems(genderLabels, -1, new GenderChoiceListener(this))
                .create();
        dialog.show();
        final String userValue = profile.getGender();
        if (userValue != null) {
            // Any stored value other than "f" checks the male row, index 1.
            final int checkedIndex = (!userValue.equals("f")) ? 1 : 0;
            dialog.getListView().setItemChecked(checkedIndex, true);
        }
    }

    private void showBirthYearDialog() {
        final int storedBirthYear = profile.getBirthYear();
        // -1 from the profile means no year is stored and becomes null, so the dialog falls back
        // to minBirthYear.
        final Integer storedYearInt = storedBirthYear == -1 ? null : storedBirthYear;
        // The range runs from 1920 up to maxBirthYear; with no stored year the list starts at
        // minBirthYear, index minBirthYear - 1920.
        showNumberChoiceDialog(1920, maxBirthYear, storedYearInt, minBirthYear,
                R.string.m_preferences_calories_category_birth_year, new BirthYearListener(this));
    }

    private void showHeightDialog() {
        if (!metricUnits) {
            showImperialHeightDialog();
        } else {
            final int storedCmHeight = profile.getHeightCm();
            // 120 to 240 cm; with no stored height the fallback 168 sits at index 168 - 120 = 48.
            showNumberChoiceDialog(120, 240, storedCmHeight == -1 ? null : storedCmHeight, 168,
                    R.string.m_preferences_calories_metric_height_title, new MetricHeightListener(this));
        }
    }

    private void showImperialHeightDialog() {
        final View heightDialogView = getActivity().getLayoutInflater()
                .inflate(R.layout.m_view_heightdialog, null);
        final NumberPicker feetPicker = (NumberPicker) heightDialogView.findViewById(R.id.m_height_picker_feet);
        // Feet run 4 to 7 and inches 0 to 11 without wrapping, so scrolling stops at the ends.
        feetPicker.setMinValue(4);
        feetPicker.setMaxValue(7);
        feetPicker.setWrapSelectorWheel(false);
        final NumberPicker inchesPicker = (NumberPicker) heightDialogView.findViewById(R.id.m_height_picker_inches);
        inchesPicker.setMinValue(0);
        inchesPicker.setMaxValue(11);
        inchesPicker.setWrapSelectorWheel(false);

        HeightValue value = profile.getHeight();
        // Without a stored height the pickers start at 5 feet 6 inches.
        feetPicker.setValue(value == null ? 5 : value.getFeet());
        inchesPicker.setValue(value == null ? 6 : value.getInches());

        final String title = getString(R.string.m_preferences_calories_category_height);
        final String positiveButtonTitle = getString(R.string.m_dialog_button_ok);
        final String cancelButtonTitle = getString(R.string.m_dialog_button_cancel);
        // Only the OK button saves, through HeightPickerListener reading both pickers; cancel
        // leaves the profile unchanged.
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setNegativeButton(cancelButtonTitle, null)
                .setPositiveButton(positiveButtonTitle, new HeightPickerListener(this, feetPicker, inchesPicker))
                .setView(heightDialogView)
                .create()
                .show();
    }

    private void showWeightDialog() {
        final int titleId;
        final int minDisplay;
        final int maxDisplay;
        final int fallback;
        if (metricUnits) { // 30 - 200 kg, fallback 72 kg
            titleId = R.string.m_preferences_calories_metric_weight_title;
            minDisplay = 30;
            maxDisplay = 200;
            fallback = 72;
        } else {
            // Imperial range 66 to 441 with fallback 159, in the profile's preferred weight units;
            // the fallback index is 159 - 66 = 93.
            titleId = R.string.m_preferences_calories_imperial_weight_title;
            minDisplay = 66;
            maxDisplay = 441;
            fallback = 159;
        }
        // In imperial mode this holds the preferred-unit weight, not kilograms, matching the
        // dialog range.
        final int storedWeightKg = metricUnits
                ? profile.getWeightKg()
                : profile.getWeightInPreferredUnits();
        showNumberChoiceDialog(minDisplay, maxDisplay, storedWeightKg == -1 ? null : storedWeightKg,
                fallback, titleId, new WeightListener(this));
    }

    /**
     * Each field's summary is updated only when a value is stored (-1 or null means unset), so an
     * unset field keeps its existing summary.
     */
    void refreshSummary(String key) {
        switch (key) {
            case "gender": {
                final String genderLabel = profile.getGenderLabel();
                if (genderLabel != null) {
                    findPreference(key).setSummary(genderLabel);
                }
                break;
            }
            case "birth_year": {
                final int birthYear = profile.getBirthYear();
                if (birthYear != -1) {
                    findPreference(key).setSummary(Integer.toString(birthYear));
                }
                break;
            }
            case "height": {
                if (metricUnits) {
                    final int heightCm = profile.getHeightCm();
                    if (heightCm != -1) {
                        final String formatted = getString(R.string.m_preferences_calories_metric_height_format, heightCm);
                        findPreference(key).setSummary(formatted);
                    }
                } else {
                    final HeightValue height = profile.getHeight();
                    if (height != null) {
                        final int feet = height.getFeet();
                        final int inches = height.getInches();
                        final String formatted = getString(R.string.m_preferences_calories_imperial_height_format, feet, inches);
                        findPreference(key).setSummary(formatted);
                    }
                }
                break;
            }
            case "weight": {
                if (metricUnits) {
                    final int weightKg = profile.getWeightKg();
                    if (weightKg != -1) {
                        final String formatted = getString(R.string.m_preferences_calories_metric_weight_format, weightKg);
                        findPreference(key).setSummary(formatted);
                    }
                } else {
                    final int rounded = profile.getWeightInPreferredUnits();
                    if (rounded != -1) {
                        final String formatted = getString(R.string.m_preferences_calories_imperial_weight_format, rounded);
                        findPreference(key).setSummary(formatted);
                    }
                }
                break;
            }
            default:
                LogHelper.logErrorMessage(logTag, "Unsupported key: " + key + " for refreshUI");
        }
        // Runs after every key, so each refresh of a complete profile, including the four on
        // resume, notifies the host; CaloriePersonalDetailsActivity acts only on the first.
        if (profile.isComplete()) {
            // inform host activity so it can enable its finish menu item
            final Activity host = getActivity();
            // Hosts that do not implement CalorieCallback are skipped.
            if (host instanceof CalorieCallback) ((CalorieCallback) host).onCalorieUpdated();
        }
    }

    /**
     * Inclusive range: createRange(120, 240) returns 121 values, 120 through 240.
     */
    private static int[] createRange(int start, int end) {
        final int[] result = new int[end - start + 1];
        for (int i = 0; i < result.length; i++) {
            result[i] = start + i;
        }
        return result;
    }

    /**
     * Labels for the dialog list, one per value, in the same order.
     */
    private static String[] toStringArray(int[] ints) {
        final String[] result = new String[ints.length];
        for (int i = 0; i < ints.length; i++) {
            result[i] = Integer.toString(ints[i]);
        }
        return result;
    }

    private void showNumberChoiceDialog(int min, int max, @Nullable Integer storedValue, int fallbackValue,
                                        int titleId, IntSelectionListener listener) {
        final int[] range = createRange(min, max);
        // Index into range of the stored value, or of the fallback when none is stored; e.g.
        // metric weight with none stored gives 72 - 30 = 42.
        final int selectedIndex = storedValue == null ? (fallbackValue - min) : (storedValue - min);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(titleId)
                .setNegativeButton(R.string.m_dialog_button_cancel, null)
                .setSingleChoiceItems(toStringArray(range), selectedIndex, new ChoiceItemListener(this, listener, range))
                .create();
        dialog.show();
        // control whether the initial selection is highlighted
        dialog.getListView().setItemChecked(selectedIndex, storedValue != null);
    }
}
