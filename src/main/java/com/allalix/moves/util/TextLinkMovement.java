package com.allalix.moves.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.allalix.moves.AppFlags;
import com.allalix.moves.ui.phone.AccountStatusActivity;
import com.allalix.moves.ui.phone.PrivacyPolicyActivity;
import com.allalix.moves.ui.phone.TermsOfUseActivity;

import java.util.regex.Matcher;

/**
 * Clickable text span movement for TextViews and other similar controls, extending the
 * Android {@link LinkMovementMethod}. Also selects the touched span.
 * Can be used via static {@link #getInstance()} without allocating a new object.
 * Use {@link #forActivity(FragmentActivity)} for a variant that also handles deep links
 * which are not known here.
 */
public class TextLinkMovement extends LinkMovementMethod {

    /**
     * Lazily created shared instance. It keeps no per-view state, so one object can serve every
     * TextView.
     */
    private static TextLinkMovement instance;

    /**
     * Get a static instance of the default implementation, but with no
     * familiarity about hosts.
     * @return instance
     */
    public static synchronized TextLinkMovement getInstance() {
        // Synchronized so that concurrent first calls still create only one instance.
        if (instance == null) {
            instance = new TextLinkMovement();
        }
        return instance;
    }

    /**
     * Create a variant that shows a dialog for deep links not handled here.
     * @param activity holding the text
     * @return movement bound to the provided activity.
     */
    public static TextLinkMovement forActivity(final FragmentActivity activity) {
        // Each call allocates a new movement that holds the activity, unlike the shared instance
        // from getInstance.
        return new ActivityLinkMovement(activity);
    }

    /**{@inheritDoc}**/
    @Override
    public boolean onTouchEvent(
            final TextView widget, final Spannable buffer, final MotionEvent event)
    {
        int action = event.getAction();

        // Only down and up are inspected here. Moves and cancels go straight to the base class.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates: drop the padding, then add the
            // scroll. A touch at x 50 with 10 px padding and 30 px scroll maps to layout x 70.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-width range returns the spans covering the touched character offset. When
            // several overlap, only the first is used.
            ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);

            if (links.length != 0) {
                ClickableSpan link = links[0];

                // The link fires on release, after the press has selected it.
                if (action == MotionEvent.ACTION_UP) {

                    // Only URLSpan links are acted on. Other clickable spans still consume the
                    // touch without a click.
                    if (link instanceof URLSpan) {
                        handleUrlClick(widget, (URLSpan)link);
                    }
                }
                else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer, buffer.getSpanStart(link),
                            buffer.getSpanEnd(link));
                }

                // Consuming both down and up keeps the base class from handling a link touch a
                // second time.
                return true;
            }
            else {
                // A touch outside any link clears the highlight before the base class handles it.
                Selection.removeSelection(buffer);
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * Process the url that was clicked.
     * @param view clicked
     * @param clicked span description
     */
    protected void handleUrlClick(TextView view, URLSpan clicked) {
        String url = clicked.getURL();
        Matcher internalMatcher = AppFlags.DEEP_LINK_PATTERN.matcher(url);

        // Group 1 of the deep link pattern is passed on as the host.
        if (internalMatcher.matches()) {
            handleInternalLink(view, url, internalMatcher.group(1));
        }
        else {
            // dispatch
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Links that are not deep links are handed to whichever app views the parsed URI.
            try {
                view.getContext().startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
                // no app can view this link
            }
        }
    }

    /**
     * Try to resolve a well-known link.
     * @param view clicked
     * @param url that was clicked
     * @param host that was clicked
     */
    protected void handleInternalLink(TextView view, String url, String host) {
        final Context context = view.getContext();

        // handle known hosts
        if ("terms".equals(host)) {
            context.startActivity(new Intent(context, TermsOfUseActivity.class));
        }
        else if ("privacy".equals(host)) {
            context.startActivity(new Intent(context, PrivacyPolicyActivity.class));
        }
        else if ("account".equals(host)) {
            context.startActivity(new Intent(context, AccountStatusActivity.class));
        }
        else {
            // Unknown hosts fall through to onUnhandledLink, which does nothing here and is meant
            // for subclasses to override.
            onUnhandledLink(view, url, host);
        }
    }

    /** on unhandled link */
    protected void onUnhandledLink(
            TextView view, String url, String host) {
        // do nothing
    }
}
