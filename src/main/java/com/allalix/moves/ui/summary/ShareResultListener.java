/*
 * Receives the outcome of a share request. onResult(false) shows a progress dialog while the file
 * is still being produced, and onFileReady closes any such dialog. It then opens a share chooser
 * for the image file, or shows an error toast when the file is null. It writes the summary view's
 * shareHelper and shareSession fields, and clears the session once a file, or the lack of one,
 * arrives.
 */
package com.allalix.moves.ui.summary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.allalix.moves.R;
import com.allalix.moves.util.LoadCallback;

import java.io.File;

class ShareResultListener implements LoadCallback {
    final MainSummaryView view;
    final Context context;
    final Resources resources;

    ShareResultListener(MainSummaryView view, Context context, Resources resources) {
        this.view = view;
        this.context = context;
        this.resources = resources;
    }

    @Override
    public void onFileReady(File file) {
        if(view.shareHelper != null) {
            view.shareHelper.dismiss();
        }
        if(file != null) {
            // This authority must match the FileProvider authority declared in the app manifest.
            Uri contentUri = FileProvider.getUriForFile(context, "com.allalix.moves.share", file);
            ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from((Activity)context);
            builder.setStream(contentUri);
            builder.setChooserTitle(R.string.m_share_chooser_title);
            builder.setSubject(resources.getString(R.string.m_share_title));
            builder.setType("image/*");
            builder.setText(resources.getString(R.string.m_share_text));
            Intent shareIntent = builder.getIntent();
            // These flags are set on the builder's intent, which the chooser wraps; the read grant
            // lets the chosen app open the content URI.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // launch the activity chooser
            context.startActivity(builder.createChooserIntent());
        }
        else {
            Toast.makeText(context, R.string.m_share_error, Toast.LENGTH_LONG).show();
        }
        // Cleared on both the success path and the error path.
        view.shareSession = null;
    }

    @Override
    public void onResult(boolean success) {
        if(!success) {
            // show a progress dialog while waiting for the file
            view.shareHelper = new ShareProgressDialogFragment();
            view.shareHelper.setSummaryView(view);
            view.shareHelper.show(view.fragmentManager, null);
        }
    }
}
