/*
 * Shows the introduction page for calorie counting: three sample bubbles for walking, running and
 * calories, plus a button that moves the host activity to the personal details page. The page is
 * locked to portrait while resumed and released to full sensor on pause. onViewCreated caches the
 * context and screen width before filling the bubbles, because the bubble colors and sizes are
 * computed from them.
 */
package com.allalix.moves.ui.setting.calorie;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.allalix.moves.R;
import com.allalix.moves.ui.common.ActivityValue;
import com.allalix.moves.ui.summary.BubbleView;
import com.allalix.moves.util.ResourceStrings;

import java.util.Arrays;
import java.util.List;

public class CalorieNuxFragment extends Fragment {

    /**
     * Fixed sample numbers, formatted once at class load and used as each bubble's single value.
     */
    private static final String walkBubbleKey = ResourceStrings.formatNumber(360);
    private static final String runBubbleKey = ResourceStrings.formatNumber(612);
    private static final String calorieBubbleKey = ResourceStrings.formatNumber(1810);

    private Context context;
    private int screenWidth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so onPrepareOptionsMenu is called and can reveal the info item.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.m_calories_nux, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        final Activity host = getActivity();
        host.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        host.setTitle(R.string.m_calories_nux_fragment_title);
    }

    @Override
    public void onPause() {
        // Undoes the portrait lock from onResume so other pages can rotate freely.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Button skipButton = (Button) view.findViewById(R.id.m_calories_nux_setup_button);
        skipButton.setOnClickListener(new NuxSetupClickListener(this));

        // context and screenWidth must be set before populateBubbles, which reads both.
        context = getActivity();
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        populateBubbles(getView());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The info item's action is handled by the host activity, which opens a help page in a web
        // view.
        menu.findItem(R.id.m_menu_item_info).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    private void populateBubbles(View view) {
        final BubbleView walkBubble = (BubbleView) view.findViewById(R.id.m_calories_nux_walk_bubble);
        final BubbleView runBubble = (BubbleView) view.findViewById(R.id.m_calories_nux_run_bubble);
        final BubbleView calorieBubble = (BubbleView) view.findViewById(R.id.m_calories_nux_calorie_bubble);

        // Walk and run bubbles get a diameter of width / 3.5 and the calorie bubble width / 2.3;
        // on a 1080 px wide screen that is 308 px and 469 px after the int cast truncates.
        configureBubble(walkBubble, ContextCompat.getColor(context, R.color.m_global_color_walk),
                getString(R.string.m_activity_title_walking), (int) (screenWidth / 3.5),
                new ActivityValue(walkBubbleKey, "calories",
                        getString(R.string.m_calories_abbreviation)));
        configureBubble(runBubble, ContextCompat.getColor(context, R.color.m_global_color_run),
                getString(R.string.m_activity_title_running), (int) (screenWidth / 3.5),
                new ActivityValue(runBubbleKey, "calories",
                        getString(R.string.m_calories_abbreviation)));
        configureBubble(calorieBubble, ContextCompat.getColor(context, R.color.m_global_color_calorie),
                getString(R.string.m_calories_bubble_title), (int) (screenWidth / 2.3),
                new ActivityValue(calorieBubbleKey, "calories",
                        getString(R.string.m_calories_abbreviation)));
    }

    private void configureBubble(BubbleView summaryBubble, int color, String title, int diameter,
                                 ActivityValue fixedValue) {
        summaryBubble.setColor(color);
        summaryBubble.setTitle(title);
        summaryBubble.setCircleDiameterPx(diameter);
        // Each bubble receives a one-element list holding the fixed value.
        final List<ActivityValue> tempValueList = Arrays.asList(new ActivityValue[]{fixedValue});
        summaryBubble.setUserActivityValues(tempValueList);
    }
}
