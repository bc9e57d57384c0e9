/*
 * Stand-in for android.support.v14.preference.SwitchPreference (preference-v14): not served in
 * any version. Built on preference-v7 28.0.0's SwitchPreferenceCompat, which already binds the
 * switch widget and persists the checked state. The (Context, AttributeSet) constructor is the one
 * the v7 preference XML inflater calls; preference-v7's inflater also names this class for its
 * default package, so <SwitchPreference> tags resolve here.
 */
package android.support.v14.preference;

import android.content.Context;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.util.AttributeSet;

public class SwitchPreference extends SwitchPreferenceCompat {

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
