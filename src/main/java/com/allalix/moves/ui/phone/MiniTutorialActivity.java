/*
 * Runs a first-run tutorial over animated sample summary bubbles, taking the user through an
 * intro, an optional location step and acceptance of the terms. step selects the dialog text in
 * updateStateText and the close button's action in handleStateAction. The click, layout and
 * animation listeners built in setupViews each receive this activity. The location step starts
 * intents for result with request codes 1 and 2, and onActivityResult moves on to the terms.
 * Accepting sets RESULT_OK and plays the exit animation.
 */
package com.allalix.moves.ui.phone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.allalix.moves.AppFlags;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.R;
import com.allalix.moves.base.MovesActivity;
import com.allalix.moves.base.SafeHandler;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.log.TimingTracker;
import com.allalix.moves.ui.summary.BubbleLayout;
import com.allalix.moves.ui.summary.BubbleView;
import com.allalix.moves.ui.summary.SummaryBubbleManager;
import com.allalix.moves.util.Intents;
import com.allalix.moves.util.TextLinkMovement;

import java.util.List;

public class MiniTutorialActivity extends MovesActivity
{
    private final static String logTag = LogHelper.tagFor(MiniTutorialActivity.class);
    private final static boolean debugEnabled = AppFlags.debugMode;
    /**
     * Measured once per process; stepDelay and startBubbleAnimations space and order the bubble
     * animations differently on a single core.
     */
    private static final boolean singleCore = Runtime.getRuntime().availableProcessors() == 1;
    static final long stepDelay = singleCore ? 100 : 400;

    private final SafeHandler handler = new SafeHandler();

    private static final int STEP_INIT = 0;
    private static final int STEP_PERMISSION = 1;
    private static final int STEP_TOS = 2;
    /**
     * Only these three values are valid; any other makes updateStateText and handleStateAction
     * throw IllegalStateException.
     */
    private int step = STEP_INIT;

    private TextView textView;
    private Button closeButton;
    ViewGroup dialog;
    private View permissionReminder;
    BubbleLayout bubbleLayout;
    private SummaryBubbleManager bubbleController;

    Animation bubble1Animation;
    Animation bubble2Animation;
    Animation bubble3Animation;
    Animation exitAnimation;
    private Animation fadeOutAnimation;
    Animation fadeInAnimation;

    List<BubbleView> bubbleViews;

    /**
     * Requires both the GPS and the network provider; read once in onCreate and not refreshed when
     * the settings screen returns.
     */
    private boolean locationEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.m_activity_minitutorial);

        setupViews();

        updateStateText();

        LocationManager manager = MovesApplication.getLocationManager();
        locationEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                          manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void setupViews()
    {
        bubbleLayout = (BubbleLayout) findViewById(R.id.m_bubble_layout);

        bubbleController = new SummaryBubbleManager(getApplicationContext(), bubbleLayout);
        // The bubbles are filled from ActivitySampleSummaryModel and pulsed before their views are
        // captured for the later animations.
        bubbleController.updateSummary(new ActivitySampleSummaryModel());
        bubbleController.pulseAll();

        // startBubbleAnimations reads indices 0 to 2, so the manager must supply at least three
        // bubbles.
        bubbleViews = bubbleController.getBubbles();

        dialog = (ViewGroup) findViewById(R.id.m_dialog);

        permissionReminder = findViewById(R.id.m_permission_reminder);

        closeButton = (Button) dialog.findViewById(R.id.m_close);
        closeButton.setOnClickListener(new MiniTutorialNextClickListener(this));

        View rootView = findViewById(R.id.m_root);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new MiniTutorialLayoutListener(this, rootView));

        textView = (TextView) findViewById(R.id.m_text);
        textView.setMovementMethod(TextLinkMovement.getInstance());

        // fade out the dialog
        fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        // Each listener is attached once here, and the same Animation objects are reused for every
        // step change.
        fadeOutAnimation.setAnimationListener(new TutorialHideListener(this));

        // fade in the dialog
        fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeInAnimation.setAnimationListener(new TutorialShowListener(this));
    }


    final void updateStateText()
    {
        switch (step)
        {
            case STEP_INIT:
                TimingTracker.recordStep("newUser", "impression", "init");
                closeButton.setText(R.string.m_minitutorial_button_close);
                textView.setText(Html.fromHtml(getString(R.string.m_minitutorial_text_init)));
                break;

            case STEP_PERMISSION:
                TimingTracker.recordStep("newUser", "impression", "permission");
                // Version 23 (Android 6.0) introduced runtime location permission, so the button
                // asks for access there and for turning location on below it.
                if (Build.VERSION.SDK_INT >= 23)
                {
                    closeButton.setText(R.string.m_minitutorial_button_allow_location_access);
                }
                else
                {
                    closeButton.setText(R.string.m_minitutorial_button_turn_on_location);
                }

                textView.setText(Html.fromHtml(getString(R.string.m_minitutorial_text_location_permission)));
                break;

            case STEP_TOS:
                TimingTracker.recordStep("newUser", "impression", "term");
                closeButton.setText(R.string.m_minitutorial_button_accept);
                textView.setText(Html.fromHtml(getString(R.string.m_minitutorial_text_terms)));
                break;

            default:
                throw new IllegalStateException("cannot setup with state: " + step);
        }
    }

    final void handleStateAction()
    {
        switch (step)
        {
            case STEP_INIT:
                TimingTracker.recordStep("newUser", "click", "ok");
                // On version 23 and up the permission must also be granted. The version test comes
                // first, so checkSelfPermission, which exists from 23, is never called on older
                // systems. Example: location on and version 22 go straight to STEP_TOS.
                if (locationEnabled && (Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                {
                    step = STEP_TOS;
                }
                else
                {
                    step = STEP_PERMISSION;
                }

                // The step is changed before the fade-out starts, so anything reacting to the
                // animation already sees the new step.
                dialog.startAnimation(fadeOutAnimation);
                break;

            case STEP_PERMISSION:
                TimingTracker.recordStep("newUser", "click", "turn_on_permission");
                // A missing runtime permission is asked for first; the location service prompt can
                // follow from onActivityResult.
                if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    requestRuntimePermission();
                }
                else
                {
                    requestLocationService();
                }
                break;

            case STEP_TOS:
                TimingTracker.recordStep("newUser", "click", "accept");
                // RESULT_OK is set only here; every other way out of the tutorial leaves the
                // caller with the default RESULT_CANCELED.
                setResult(Activity.RESULT_OK);
                startExitAnimation();
                break;

            default:
                throw new IllegalStateException("don't know how to handle state: " + step);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                // app icon in action bar clicked; close the tutorial
                finish();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Request code 1 comes from requestRuntimePermission; the ok or cancel answer is only
            // recorded, and the flow continues either way.
            case 1:
                String button = resultCode == Activity.RESULT_OK ? "ok" : "cancel";
                TimingTracker.recordStep("newUser", "click", button);
                // Uses the locationEnabled value from onCreate: services still off lead to the
                // settings prompt, otherwise straight to the terms.
                if (!locationEnabled)
                {
                    requestLocationService();
                }
                else
                {
                    proceedToTerms();
                }
                break;

            // Request code 2 comes from requestLocationService; the terms follow whatever the
            // answer was.
            case 2:
                button = resultCode == Activity.RESULT_OK ? "ok" : "cancel";
                TimingTracker.recordStep("newUser", "click", button);
                proceedToTerms();
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void requestRuntimePermission()
    {
        TimingTracker.recordStep("newUser", "impression", "runtime_permission");
        showPermissionReminder();
        Intent request = Intents.runtimePermissionIntent(this, new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION
        });
        startActivityForResult(request, 1);
    }

    private void requestLocationService()
    {
        TimingTracker.recordStep("newUser", "impression", "location_service");
        showPermissionReminder();
        Intent request = Intents.locationPermissionIntent(this);
        startActivityForResult(request, 2);
    }

    private void showPermissionReminder()
    {
        // The reminder replaces the dialog while the prompt started next is open; proceedToTerms
        // hides it again.
        dialog.setVisibility(View.GONE);
        permissionReminder.setVisibility(View.VISIBLE);
    }

    private void proceedToTerms()
    {
        permissionReminder.setVisibility(View.GONE);
        step = STEP_TOS;
        dialog.startAnimation(fadeOutAnimation);
    }

    final Animation createScaleOutAnimation(int pivotXNoOffset, int pivotYNoOffset, View anchor, long duration)
    {
        int[] anchorOffset = new int[2];
        anchor.getLocationOnScreen(anchorOffset);

        // Subtracting the anchor's screen position turns screen coordinates into the view's own,
        // which ABSOLUTE pivots expect. The Y value is first scaled to 80 percent: 500 with the
        // anchor at y 100 gives 400 - 100 = 300.
        int pivotX = pivotXNoOffset - anchorOffset[0];
        int pivotY = (int) (pivotYNoOffset * .8f) - anchorOffset[1];

        // Shrinks from full size to nothing around that point, speeding up towards the end.
        ScaleAnimation out = new ScaleAnimation(1f, 0f, 1f, 0f, ScaleAnimation.ABSOLUTE, pivotX, ScaleAnimation.ABSOLUTE, pivotY);
        out.setDuration(duration);
        out.setInterpolator(new AccelerateInterpolator());
        return out;
    }

    private void startExitAnimation()
    {
        // Without this check a repeated accept tap would restart the exit animation.
        if (!exitAnimation.hasStarted())
        {
            dialog.startAnimation(exitAnimation);
        }
    }

    final void startBubbleAnimations()
    {
        if (singleCore)
        {
            // With stepDelay at 100 ms on a single core, the bubbles start at 0, 100 and 200 ms,
            // and the last to start carries the completion flag.
            animateBubble(bubbleViews.get(0), bubble1Animation, 0, false);
            animateBubble(bubbleViews.get(1), bubble2Animation, stepDelay, false);
            animateBubble(bubbleViews.get(2), bubble3Animation, stepDelay + stepDelay, true);
        }
        else
        {
            // On more cores they start at 0, 100 and 140 ms, and the flag goes to the first bubble
            // instead.
            animateBubble(bubbleViews.get(0), bubble1Animation, 0, true);
            animateBubble(bubbleViews.get(1), bubble2Animation, 100, false);
            animateBubble(bubbleViews.get(2), bubble3Animation, 140, false);
        }
    }

    private void animateBubble(View view, Animation animation, long delay, boolean lastAnimation)
    {
        // Set before starting, and it replaces any earlier listener on the shared Animation
        // object.
        animation.setAnimationListener(new TutorialViewHideListener(this, view, lastAnimation));

        if (delay == 0)
        {
            view.startAnimation(animation);
        }
        else
        {
            // Delayed starts go through the handler; a zero delay starts at once on the calling
            // thread.
            handler.postDelayed(new AnimationStarter(this, view, animation), delay);
        }
    }
}
