package com.allalix.moves.ui.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

import com.allalix.moves.AppFlags;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.AlertDialogFragment;

import java.lang.reflect.Field;

public class DialogHelper {

    private static final String TAG = LogHelper.tagFor(DialogHelper.class);

    private static final boolean DEBUG = AppFlags.debugMode;

    /**
     * replaces the Scroller on the specified ViewPager instance, and returns the
     * former scroller, if any.
     *
     * @param pager the pager to replace the scroller on
     * @param replacement the new scroller instance swap in, optional
     * @return the current scroller, if the current could not be
     * resolved, returns null
     */
    public static Scroller replaceScroller(ViewPager pager, Scroller replacement) {

        Scroller replaced = null;
        try {

            // Reads ViewPager's private field "mScroller" by reflection. If the field is missing
            // or renamed, this throws, the catch below logs it, and the method returns null with
            // no swap.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);

            // The current scroller is read before any swap so the caller can put it back later.
            replaced = (Scroller) scrollerField.get(pager);
            // A null replacement turns this into a read-only lookup.
            if (replacement != null) {
                scrollerField.set(pager, replacement);
            }

        } catch (Exception e) {

            // Any failure (missing field, access, cast) is logged, not thrown. If the read worked
            // but the set failed, the old scroller is still returned even though nothing was
            // swapped.
            LogHelper.logWarningWithCause(TAG, "failed to get/set scroller", e);
        }

        return replaced;
    }

    /**
     * returns the summed height of the list items, skipping the items before the
     * specified position and dropping the specified items from the bottom
     * @param list the target list to measure
     * @param itemsPerRow the 1-based position of the first item to measure
     * @param skipRows the number of items at the bottom to exclude from the measurement
     * @return the measured height of the items
     */
    public static int getListHeightRange(ListView list, int itemsPerRow, int skipRows) {
        int total = 0;

        // A size of 0 with UNSPECIFIED in both directions lets each item report its natural
        // height.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        ListAdapter adapter = list.getAdapter();
        // The list must already have an adapter, or this dereferences null.
        int count = adapter.getCount();
        for (int pos = 0; pos < count; pos++) {
            // itemsPerRow works as a 1-based start. For example, count 10, itemsPerRow 3 and
            // skipRows 2 measure positions 2 to 7, which is six items.
            if (pos+1 < itemsPerRow) {
                continue;
            }

            // if skipping rows for shortening, stop when we caught up
            if (count - pos == skipRows) {
                break;
            }
            // A null convertView means a fresh view is built for every item and none is reused.
            View view = adapter.getView(pos, null, list);
            view.measure(widthSpec, heightSpec);
            total += view.getMeasuredHeight();
            if (DEBUG) {
                LogHelper.logDebug(TAG, "total after adding view: " + view + ": " + total);
            }
        }

        return total;
    }

    /**
     * removes the specified observer from the passed view
     * @param view the view to discard the observer from
     * @param listener the observer to discard
     */
    @SuppressLint("NewApi")
	public static void removeLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // removeOnGlobalLayoutListener only exists from API 16. Older releases only have the older
        // name, which is why the lint check is suppressed here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    /**
     * dismisses the specified dialog, does nothing on null input, quietly
     * consumes exceptions if the dialog is already lost
     * @param dialog the dialog to dismiss, may be null
     */
    public static void dismissSafely(Dialog dialog) {
        try {
            // A dialog that is null or not showing is left alone.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            // Dismissing a dialog whose window is already gone can throw. The exception is
            // swallowed and only logged in debug builds.
            if (DEBUG) {
                LogHelper.logDebug(TAG, "error dismissing dialog, dialog already lost: " + e);
            }
        }
    }

    /**
     * helper method to present the terms of service presentation, using the
     * terms version stored in the profile
     */
    public static void showTerms(FragmentActivity activity) {

        ProfileStore profileStore = ProfileStore.getInstance();

        // The dialog can only be cancelled while the terms period has not passed. After that, the
        // user has to accept it.
        showTermsDialog(activity, profileStore.getTermsVersion(), ! profileStore.isPastTermsPeriod());
    }

    public static void showTermsDialog(FragmentActivity activity, int version, boolean cancelable) {

        // Zero and negative versions are rejected before any UI work.
        if (version <= 0) {
            throw new IllegalArgumentException("does not look like valid terms version: " + version);
        }

        // prevent multiple dialog instances to appear
        FragmentManager fm = activity.getSupportFragmentManager();
        // The tag used here must stay the same as the one passed to show() below.
        if (fm.findFragmentByTag("dialogTermsLearnMore") != null) {
            return;
        }

        Bundle extra = new Bundle(1);
        // The terms version travels with the dialog in its extras under "version".
        extra.putInt("version", version);

        // When the dialog is cancelable, a "not now" button is offered. Otherwise the secondary
        // button is null and the close header is requested, so exactly one of the two is set.
        String secondaryButton = cancelable? activity.getString(R.string.m_dialog_button_notnow): null;
        boolean showCloseHeader = ! cancelable;

        AlertDialogFragment dialog = AlertDialogFragment.newResourceInstance(null, R.raw.terms_learn_more_html,
                                                                             activity.getString(R.string.m_dialog_button_accept), secondaryButton,
                                                                             showCloseHeader, extra,
                                                                             R.style.Theme_Moves_Light,
                                                                             -1, -1);

        dialog.show(fm, "dialogTermsLearnMore");
    }


}
