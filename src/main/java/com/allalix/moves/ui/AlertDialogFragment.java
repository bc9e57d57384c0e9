/*
 * Builds a configurable alert dialog whose text, buttons, theme and size come from the fragment's
 * argument Bundle, so they survive re-creation of the fragment. The static factories copy any
 * extra bundle and add their keys. onCreate reads the keys back into fields with defaults, and
 * onCreateDialog turns those fields into an AlertDialog.Builder. A plain message wins over a raw
 * HTML resource, which is rendered either as linked text or in a WebView. Button clicks go through
 * package-private listener classes, which call the attached activity's AlertListener, if any, and
 * then fire the matching PendingIntent.
 */
package com.allalix.moves.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.allalix.moves.AppFlags;
import com.allalix.moves.R;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.util.LinkWebViewClient;
import com.allalix.moves.util.ResourceStrings;
import com.allalix.moves.util.TextLinkMovement;

public class AlertDialogFragment extends DialogFragment {
    private static final boolean DEBUG = AppFlags.debugMode;

    private static final String TAG = LogHelper.tagFor(AlertDialogFragment.class); 
    private String title;
    private String message;
    private String negativeButton; /* no button if null */
    private String positiveButton; /* no button if null */
    /**
     * Raw resource id of an HTML message, or -1 when there is none; it is used only when message
     * is null.
     */
    private int messageResource;
    /**
     * Optional intents sent after the listener for the matching button; null means nothing is
     * sent.
     */
    PendingIntent positiveIntent;
    PendingIntent negativeIntent;
    /**
     * The attached activity when it implements AlertListener, otherwise null; set in onAttach.
     */
    AlertListener listener;    
    /**
     * True when the argument is missing.
     */
    boolean cancellable;

    private int theme; /* -1 default to activity theme */
    private int width;   /* -1 to match parent */
    private int height;  /* -1 to wrap content */
    private boolean useWebView;  /* use text view as default */

    /**
     * Variant whose message is a raw HTML resource; it also sets theme, width and height. Keys
     * written here override same-named keys in the copied bundle: a caller bundle holding "title"
     * gets the title parameter instead.
     */
    public static AlertDialogFragment newResourceInstance(
            String title, int messageResource,
            String positiveButton, String negativeButton, 
            boolean cancellable, Bundle bundle, int theme, 
            int width, int height) {        
        AlertDialogFragment fragment = new AlertDialogFragment();
        // Copying the caller's bundle means adding keys leaves the original unchanged.
        Bundle args = (bundle != null ? new Bundle(bundle) : new Bundle());
        args.putString("title", title);
        args.putInt("messageResource", messageResource);
        args.putString("positiveButton", positiveButton);
        args.putString("negativeButton", negativeButton);
        args.putBoolean("cancellable", cancellable);
        args.putInt("width", width);
        args.putInt("height", height);
        args.putInt("theme", theme);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Writes no theme, width, height or messageResource key, so onCreate falls back to -1 for each
     * and the activity theme is used.
     */
    public static AlertDialogFragment newIntentInstance(
            String title, String message,
            String positiveButton, String negativeButton,
            boolean cancellable, Bundle bundle, 
            PendingIntent positiveIntent, PendingIntent negativeIntent) {        	
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = (bundle != null ? new Bundle(bundle) : new Bundle());        
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positiveButton", positiveButton);
        args.putString("negativeButton", negativeButton);
        args.putBoolean("cancellable", cancellable);
        args.putParcelable("positiveIntent", positiveIntent);
        args.putParcelable("negativeIntent", negativeIntent);
        fragment.setArguments(args);
        return fragment;    	        
    }
    
    /**
     * creates a new alert dialog 
     *  
     * @param title the title
     * @param message the message
     * @param positiveButton optional positive button
     * @param negativeButton optional negative button
     * @param cancellable if true the alert dialog will be cancellable using the back button
     * @param bundle optional extra arguments
     * 
     * @return the newly created fragment     
     */
    public static AlertDialogFragment newInstance(
            String title, String message,
            String positiveButton, String negativeButton,
            boolean cancellable, Bundle bundle) {
        return newIntentInstance(title, message, positiveButton, 
                negativeButton, cancellable, bundle, null, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();        
        title = args.getString("title");
        message = args.getString("message");
        // A missing button key gives null, and a null label leaves that button out of the dialog.
        positiveButton = args.getString("positiveButton", null);
        negativeButton = args.getString("negativeButton", null);
        cancellable = args.getBoolean("cancellable", true);
        // The fragment's own flag governs back and outside touches once the dialog is shown.
        setCancelable(cancellable);
        messageResource = args.getInt("messageResource", -1); // don't default to message
        positiveIntent = args.getParcelable("positiveIntent");
        negativeIntent = args.getParcelable("negativeIntent");
        theme = args.getInt("theme", -1);
        width = args.getInt("width", -1);
        height = args.getInt("height", -1);
    }

    @Override
    public void onCancel(DialogInterface dialog) {        
        super.onCancel(dialog);
        // After the base class handles the cancel, the listener, if attached, hears about it.
        if (listener != null) {
            listener.onCancel(this);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // An activity without AlertListener is allowed: the dialog still shows but reports no
        // clicks or cancels.
        if (!(activity instanceof AlertListener)) {
            LogHelper.logWarning(TAG, "activity " + activity +
                    " does not implement " + AlertListener.class.getName() + ", no callbacks are invoked");
            listener = null; // defensive
            return;
        }
        listener = (AlertListener) activity;                
    }

    /**
     * Sends the intent when present. A PendingIntent that was already cancelled is logged rather
     * than thrown out of the click handler.
     */
    void sendIntent(PendingIntent intent) {                
        if (intent != null) {
            try {
                intent.send();
            } catch (PendingIntent.CanceledException e) {
                LogHelper.logWarningWithCause(TAG,
                        "pending intent was already cancelled", e);
            }            
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {    
        if (DEBUG) {
            LogHelper.logDebug(TAG,
                    "onCreateDialog mMessage: " + message + ", mCancellable: " + cancellable +
                    ", mTitle: " + title + ", mRawResourceId: " + messageResource + 
                    ", arguments: " + getArguments());            
        }

        final FragmentActivity activity = getActivity();

        final Context parent;
        // -1 means no theme argument, so the activity context is used as is.
        if (theme != -1) {            
            // wrap to custom theme
            parent = new ContextThemeWrapper(activity, theme);
        } else {
            // use activity's theme
            parent = activity;
        }        

        // The builder gets the same cancelable flag that onCreate set on the fragment.
        final AlertDialog.Builder builder = new AlertDialog.Builder(parent).setCancelable(cancellable);

        if (title != null) builder.setTitle(title);

        // If both message and messageResource are set, only message is shown; with neither, the
        // dialog has no body.
        if (message != null) {
            // takes precendence
            builder.setMessage(message);
        } else if (messageResource != -1) {
            // set custom view
            View view = useWebView ? 
                    createWebView(messageResource) : createTextView(messageResource);
            builder.setView(view);
        }

        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, new PositiveClickListener(this));            
        }

        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, new NegativeClickListener(this));            
        }

        return builder.create();
    }    

    private View createTextView(final int resourceId) {        
        final FragmentActivity activity = getActivity();

        // Inflated without a parent because the builder later installs it as the dialog's view.
        final TextView textView = (TextView) LayoutInflater.from(
                activity).inflate(R.layout.m_view_alertdialog_textview, null, false);  
        // enable clicks        
        textView.setMovementMethod(TextLinkMovement.getInstance());

        // The raw resource is read as HTML and converted to styled text; its links are made
        // clickable by the movement method set above.
        String htmlMessage = ResourceStrings.readRawResource(
                activity, resourceId);

        textView.setText(Html.fromHtml(htmlMessage));
        textView.setLinkTextColor(0xff000000); // black for links

        return textView;        
    }    

    private View createWebView(final int resourceId) {
        final FragmentActivity activity = getActivity();

        final WebView webView = new WebView(activity);
        final String htmlData = ResourceStrings.readRawResource(activity, resourceId);

        // The page comes from the resource's HTML string rather than from a URL.
        webView.loadDataWithBaseURL(null, htmlData, "text/html", null, null);

        // handle follow-up links
        LinkWebViewClient client = new LinkWebViewClient(getActivity());
        client.setOpenExternal(true);
        webView.setWebViewClient(client);
        // Transparent, so the dialog's own background shows through.
        webView.setBackgroundColor(Color.TRANSPARENT);

        // consume long clicks to avoid context menu
        webView.setOnLongClickListener(new ConsumeLongClickListener(this));
        // Size comes from the width and height arguments, with -1 selecting match-parent width or
        // wrap-content height. For example, width 300 and height -1 give a view 300 pixels wide
        // that wraps its content vertically.
        webView.setLayoutParams(
                new AbsoluteLayout.LayoutParams(
                        width != -1 ? width : ViewGroup.LayoutParams.MATCH_PARENT, 
                        height != -1 ? height : ViewGroup.LayoutParams.WRAP_CONTENT, 
                        0, 0));                

        // The WebView is wrapped in a FrameLayout, and that layout becomes the dialog's custom
        // view.
        FrameLayout layout = new FrameLayout(getActivity());
        layout.addView(webView);

        return layout;        
    }    
}
