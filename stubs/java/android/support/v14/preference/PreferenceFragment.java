/*
 * Stand-in for android.support.v14.preference.PreferenceFragment (preference-v14): not served in
 * any version. A small working replacement built on preference-v7 28.0.0: a framework
 * android.app.Fragment that owns a v7 PreferenceManager, inflates the preference XML and shows the
 * screen in a RecyclerView through preference-v7's PreferenceGroupAdapter. Clicks reach
 * onPreferenceTreeClick through the manager. Only the members the app calls.
 *
 * The styled context uses the theme's preferenceTheme attribute (e.g.
 * <item name="preferenceTheme">@style/PreferenceThemeOverlay</item>); without it,
 * PreferenceThemeOverlay is used.
 */
package android.support.v14.preference;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.R;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class PreferenceFragment extends Fragment
        implements PreferenceManager.OnPreferenceTreeClickListener {

    private PreferenceManager preferenceManager;
    private Context styledContext;
    private RecyclerView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TypedValue value = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.preferenceTheme, value, true);
        final int theme = value.resourceId != 0 ? value.resourceId : R.style.PreferenceThemeOverlay;
        styledContext = new ContextThemeWrapper(getActivity(), theme);
        preferenceManager = new PreferenceManager(styledContext);
        preferenceManager.setOnPreferenceTreeClickListener(this);
        onCreatePreferences(savedInstanceState, null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new RecyclerView(styledContext);
        list.setLayoutManager(new LinearLayoutManager(styledContext));
        bindPreferences();
        return list;
    }

    @Override
    public void onDestroyView() {
        unbindPreferences();
        list = null;
        super.onDestroyView();
    }

    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceManager.getPreferenceScreen();
    }

    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        unbindPreferences();
        preferenceManager.setPreferences(preferenceScreen);
        bindPreferences();
    }

    public void addPreferencesFromResource(int preferencesResId) {
        setPreferenceScreen(preferenceManager.inflateFromResource(
                styledContext, preferencesResId, getPreferenceScreen()));
    }

    public Preference findPreference(CharSequence key) {
        return preferenceManager == null ? null : preferenceManager.findPreference(key);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        return false;
    }

    /** Shows the current screen in the list, once the list exists. */
    private void bindPreferences() {
        final PreferenceScreen screen = getPreferenceScreen();
        if (list != null && screen != null) {
            list.setAdapter(new PreferenceGroupAdapter(screen));
            screen.onAttached();
        }
    }

    private void unbindPreferences() {
        final PreferenceScreen screen = getPreferenceScreen();
        if (list != null && screen != null) {
            list.setAdapter(null);
            screen.onDetached();
        }
    }
}
