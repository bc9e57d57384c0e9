/*
 * Opens the fixed export address with an ACTION_VIEW intent started from ExportDataFragment, so
 * another app shows that page; the address is logged first when debug mode is on.
 */
package com.allalix.moves.ui.account;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.allalix.moves.log.LogHelper;

class ExportDataClickListener
        implements View.OnClickListener {
    final ExportDataFragment fragment;

    ExportDataClickListener(ExportDataFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Uri exportDataUri = Uri.parse("https://service.example/export");
        if (ExportDataFragment.DEBUG) {
            LogHelper.logDebug(ExportDataFragment.LOG_TAG, "Opening Uri " + exportDataUri);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, exportDataUri);
        fragment.startActivity(intent);
    }
}
