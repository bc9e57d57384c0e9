package com.allalix.moves.ui.widget;

/**
 * the listener interface for your summary
 */
public interface SummaryView$OnSummaryViewListener {

    /**
     * will be called when the user navigates to the next summary
     * 
     * @param v
     *            the SummaryView that has the next summary
     */
    public void onNavigateNext(SummaryView v);

    /**
     * will be called when the user navigates to the previous summary
     * 
     * @param v
     *            the SummaryView that has the previous summary
     */
    public void onNavigatePrevious(SummaryView v);
}
