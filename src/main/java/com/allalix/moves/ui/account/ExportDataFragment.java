/*
 * Shows the data export screen: it sets the toolbar title, inflates the layout and wires the
 * export button to ExportDataClickListener. DEBUG and LOG_TAG are package-visible and are read by
 * that listener for its logging.
 */
package com.allalix.moves.ui.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allalix.moves.AppFlags;
import com.allalix.moves.R;
import com.allalix.moves.log.LogHelper;

public class ExportDataFragment
        extends AccountFragment {

    static final boolean DEBUG = AppFlags.debugMode;
    static final String LOG_TAG = LogHelper.tagFor(ExportDataFragment.class);
    protected TextView subtitle;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        getToolbarActionBar().setTitle(R.string.m_account_export_data_title);
        View view = inflater.inflate(
                R.layout.m_fragment_export_data, container, false);
        view.findViewById(R.id.m_button_export_data_url)
                .setOnClickListener(new ExportDataClickListener(this));
        subtitle = (TextView) view.findViewById(R.id.m_subtitle);
        return view;
    }

}
