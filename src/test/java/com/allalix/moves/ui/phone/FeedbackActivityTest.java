/*
 * Robolectric test of the feedback screen's round trip. A PromptControllerFragment in a bare
 * FragmentActivity starts the screen for request 1 with mood 2. The test types and clears text to
 * check that the send item follows whether there is text, then sends. It feeds the result back to
 * the host so the prompt posts the feedback, and polls rule.get().feedback until the post arrives.
 * A second instance built from the same intent checks that back cancels but still returns the
 * mood.
 */
package com.allalix.moves.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.widget.EditText;

import com.allalix.moves.MovesServerRule;
import com.allalix.moves.R;
import com.allalix.moves.ui.prompt.PromptControllerFragment;
import com.allalix.stubs.server.MovesServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The feedback screen, started by the rating prompt for a result. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule();

    private static boolean sendEnabled(FeedbackActivity activity) {
        // Idles the main looper first, so a menu rebuild posted by the last text change has
        // happened before the send item is read.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = shadowOf(activity).getOptionsMenu();
        return menu.findItem(R.id.m_menu_send).isEnabled();
    }

    @Test
    public void sendIsEnabledByTextAndTheFeedbackGoesBackToTheRatingPrompt() throws Exception {
        // rule.register returns the server user; its id is what the posted feedback must carry.
        MovesServer.User user = rule.register();

        // the rating prompt starts the screen for request 1, as its positive button does
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PromptControllerFragment prompt = new PromptControllerFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, prompt).commitNow();
        // The fragment starts the screen through its host, so the started intent is read from the
        // host's shadow.
        prompt.startActivityForResult(FeedbackActivity.createIntent(host, 2), 1);
        Intent request = shadowOf(host).getNextStartedActivity();

        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, request).setup().get();
        assertFalse(sendEnabled(feedback));
        EditText text = (EditText) feedback.findViewById(R.id.m_feedback);
        text.setText("More bikes");
        assertTrue(sendEnabled(feedback));
        text.setText("");
        assertFalse(sendEnabled(feedback));
        text.setText("More bikes please");
        assertTrue(sendEnabled(feedback));

        // The send item is invoked directly through onOptionsItemSelected with the item taken from
        // the options menu.
        feedback.onOptionsItemSelected(shadowOf(feedback).getOptionsMenu().findItem(R.id.m_menu_send));
        assertTrue(feedback.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(feedback).getResultCode());
        Intent result = shadowOf(feedback).getResultIntent();
        assertEquals("More bikes please", result.getStringExtra("feedback"));

        // the prompt posts the text with the mood
        shadowOf(host).receiveResult(request, Activity.RESULT_OK, result);
        // The post hasn't arrived when receiveResult returns. The loop polls up to 200 times, 10
        // ms apart, about two seconds, idling the looper each time, and stops at the first entry.
        // Exactly one entry must be there afterwards.
        for (int i = 0; i < 200 && rule.get().feedback.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, rule.get().feedback.size());
        assertEquals("More bikes please", rule.get().feedback.get(0).get("feedback").getAsString());
        assertEquals(2, rule.get().feedback.get(0).get("mood").getAsInt());
        assertEquals(user.id, rule.get().feedback.get(0).get("userId").getAsLong());

        // back: cancelled, the mood still goes back
        FeedbackActivity cancelled = Robolectric.buildActivity(FeedbackActivity.class, request).setup().get();
        cancelled.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        // -1 is the default, so a missing mood extra fails the check rather than passing as 0.
        assertEquals(2, shadowOf(cancelled).getResultIntent().getIntExtra("mood", -1));
    }
}
