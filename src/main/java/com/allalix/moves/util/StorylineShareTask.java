/*
 * Captures either the whole storyline list or only its first row into a PNG with a link caption,
 * and hands the file to a LoadCallback. startShare optionally sets up a XeroxView, scrolls the
 * list to its top if needed, and calls prepareLayout. prepareLayout either enlarges layoutView and
 * registers a CaptureLayoutListener, or calls runAnimation, which executes the task. Drawing
 * happens on mainHandler while the worker waits. finishShare delivers the file at most once and
 * restores the layout height.
 */
package com.allalix.moves.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.allalix.moves.AppFlags;
import com.allalix.moves.R;
import com.allalix.moves.base.SafeHandler;
import com.allalix.moves.log.Event;
import com.allalix.moves.log.EventSender;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.common.DialogHelper;
import com.allalix.moves.ui.storyline.ItemState;
import com.allalix.moves.ui.widget.XeroxView;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class StorylineShareTask extends AsyncTask<Object, Object, File> {

    private static final String logTag = LogHelper.tagFor(StorylineShareTask.class);
    private static final boolean debugEnabled = AppFlags.debugMode;

    /**
     * Capture height set in prepareLayout on the main thread and read in renderBitmap on the
     * worker thread; AsyncTask.execute makes the value visible to the worker.
     */
    private int viewHeight;

    ViewGroup container;

    FragmentActivity activity;

    View layoutView;

    /**
     * Stays null unless startShare set up the copy animation; while it is set, FinishShareRunnable
     * waits for isDone.
     */
    XeroxView xeroxView;

    /**
     * Set once the file has reached the callback, so a second finishShare call does not deliver it
     * again.
     */
    private boolean shared;

    // resulting file
    private File resultFile;

    LoadCallback callback;

    /**
     * true means the whole list view is captured,
     * false means only its first child is captured
     */
    boolean storyline;

    /**
     * boolean indicates whether xerox animation is used for storyline sharing
     */
    boolean useXerox;

    /**
     * list view to share
     */
    ListView listView;

    /**
     * Read by ScrollWaitListener: when true, the listener detaches itself without calling
     * prepareLayout.
     */
    boolean scrolled = false;

    /**
     * View drawing, share finishing and copy-finished callbacks are all posted here.
     */
    final SafeHandler mainHandler = new SafeHandler();

    /**
     * Height of layoutView before any enlargement. It stays 0 until prepareLayout runs, and while
     * it is 0 adjustLayoutHeight does nothing.
     */
    private int cachedHeight;

    /**
     * Either listView itself or its first child, chosen in prepareLayout and drawn by
     * DrawViewRunnable.
     */
    View shareView;

    private File outputDir;

    /**
     * creates new task
     */
    StorylineShareTask(File outputDir) {

        this.outputDir = outputDir;
    }

    @Override
    protected File doInBackground(Object... params) {
        return renderBitmap(params);
    }

    protected void onPreExecute() {
    }

    protected void onPostExecute(File result) {
        onFileReady(result);
    }

    /**
     * called on main thread and initiates finish of the share task
     */
    protected void onFileReady(File file) {
        this.resultFile = file;
        if (file == null) {
            // the capture failed and nothing is handed over, so the height is restored here
            adjustLayoutHeight();
        }
        // Finishing is posted rather than called directly, so FinishShareRunnable can defer while
        // the copy animation still runs.
        mainHandler.post(new FinishShareRunnable(this));
    }

    /**
     * called in background and renders bitmap
     */
    protected File renderBitmap(Object... params) {
        Resources res = activity.getResources();
        final int backgroundColor = res.getColor(R.color.m_window_bg_color);
        final int whiteColor = res.getColor(R.color.m_summary_view_white);
        final int linkColor = res.getColor(R.color.m_share_url_color);
        final int width = shareView.getWidth();
        // A storyline capture adds width/6 for the caption when viewHeight is shorter than the
        // list, otherwise 0; a single-row capture adds 120. Example: width 1080, viewHeight 2000
        // and list height 2400 give 2000 + 180 = 2180, while a 300 px row gives 420.
        final int height = this.viewHeight + (storyline ? (viewHeight < shareView.getHeight() ?
                width / 6 : 0) : 120);
        final String linkText = "moves-app.com";
        final Rect textRect = new Rect();
        final Paint paint = new Paint();
        if (debugEnabled) {
            LogHelper.logDebug(logTag, "creating bitmap of size: " + width + "x" + height);
        }
        Bitmap bitmap = null;
        try {
            if (shareView instanceof ListView) {
                // Blocks for up to 3 s so row icons that are still loading appear in the capture.
                waitForIcons((ListView) shareView);
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // draw background
            canvas.drawColor(backgroundColor);
            final AtomicBoolean drawn = new AtomicBoolean(false);
            // This worker thread waits on the task's own monitor until DrawViewRunnable sets
            // drawn. The while loop absorbs spurious wakeups, and an interrupt lands in the catch
            // below, which leads to a null result.
            mainHandler.post(new DrawViewRunnable(this, canvas, drawn));
            synchronized (this) {
                while (!drawn.get()) {
                    wait();
                }
            }
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setAntiAlias(true);
            paint.setTextSize(res.getDimensionPixelSize(R.dimen.m_share_url_size));
            paint.setColor(linkColor);
            paint.getTextBounds(linkText, 0, linkText.length(), textRect);
            // The caption is centred horizontally, with its baseline 30 px above the bottom edge,
            // inside the extra height added above.
            canvas.drawText(linkText, width / 2, height - 30, paint);
            // The file name is fixed; only outputDir varies.
            File file = new File(outputDir, "moves-share.png");
            IoUtil.saveBitmapAsPng(bitmap, file, 100);
            return file;
        } catch (Exception e) {
            EventSender.send(Event.errorWithCause("other",
                    "storyline capture failed", e));
        } finally {
            // Recycled on success too, because the PNG has already been written by then.
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        return null;
    }

    /**
     * runs sequence needed to finish share task: hands the file over
     * to the callback once and restores the layout height
     */
    final void finishShare() {
        // Reached from both FinishShareRunnable and CopyFinishedRunnable. Only the first call with
        // a ready file delivers it and restores the height, while every call sends the share.end
        // event.
        if (resultFile != null && !shared) {
            callback.onFileReady(resultFile);
            shared = true;
            adjustLayoutHeight();
        }
        EventSender.send(Event.otherEvent("share.end", "storyline: " + storyline));
    }

    /**
     * Undoes the enlargement made in prepareLayout. Nothing happens while cachedHeight is 0 or the
     * view already has that height.
     */
    final void adjustLayoutHeight() {
        // restore the cached original height
        if (cachedHeight > 0 && layoutView.getHeight() != cachedHeight) {
            layoutView.getLayoutParams().height = cachedHeight;
            layoutView.requestLayout();
        }
    }

    private void waitForIcons(ListView listView) {
        // The child count is read once, so rows added later are not checked.
        int childCount = listView.getChildCount();
        // Polls every 50 ms for at most 3000 ms, which is about 60 rounds.
        long maxTime = SystemClock.elapsedRealtime() + 3000; //ms
        boolean allLoaded = false;
        while (SystemClock.elapsedRealtime() < maxTime && !allLoaded) {
            int c;
            for (c = 0; c < childCount; ++c) {
                View child = listView.getChildAt(c);
                Object tag = child.getTag();
                // Rows with no tag, or with a tag that is not an ItemState, count as loaded.
                if (tag == null) {
                    continue;
                }
                if (tag instanceof ItemState && !((ItemState) tag).loaded) {
                    break;
                }
            }
            // c reaches childCount only when no row broke the loop; with zero children this is
            // true at once.
            allLoaded = (c == childCount);
            if (!allLoaded) {
                try {
                    if (debugEnabled) {
                        LogHelper.logDebug(logTag, "waiting until all icons are loaded");
                    }
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt just stops the waiting, and the capture goes ahead with
                    // whatever icons have loaded.
                    break;
                }
            } else {
                if (debugEnabled) {
                    LogHelper.logDebug(logTag, "all icons loaded");
                }
            }
        }
    }

    public synchronized TaskController startShare() {
        // The copy animation needs useXerox, a full storyline capture and a container.
        // callback.onResult reports which path was taken before any capture starts.
        if (useXerox && storyline && container != null) {
            callback.onResult(true);
            xeroxView = new XeroxView(activity, container);
            xeroxView.setListener(new XeroxCopyListener(this));
        } else {
            callback.onResult(false);
        }
        // if first child is not on top start scrolling there first
        final boolean scrollToTop = listView.getFirstVisiblePosition() > 0
                || listView.getChildAt(0).getTop() < 0;
        // Scrolling is needed when the first visible position is past 0 or the top row is partly
        // hidden above the list. In that case prepareLayout runs later, from ScrollWaitListener.
        if (scrollToTop) {
            AbsListView.OnScrollListener scrollListener = new ScrollWaitListener(this);
            listView.setOnScrollListener(scrollListener);
            listView.post(new SelectTopRunnable(this));
        } else {
            // scroll is already at 0 top
            // may run capture now
            prepareLayout();
        }
        return new TaskController(this);
    }

    final void prepareLayout() {
        if (storyline) {
            shareView = listView;
        } else {
            shareView = listView.getChildAt(0);
        }
        // cache height to set this later before finishing
        cachedHeight = layoutView.getHeight();
        // The storyline height comes from DialogHelper.getListHeightRange plus 100, while a single
        // row uses its own height.
        viewHeight = storyline
                ? DialogHelper.getListHeightRange(listView, 0, 1) + 100
                : shareView.getHeight();
        // A layout shorter than the capture is enlarged, and a CaptureLayoutListener is registered
        // for the new layout; otherwise the capture starts at once.
        if (cachedHeight < viewHeight) {
            CaptureLayoutListener layoutListener = new CaptureLayoutListener(this);
            layoutView.addOnLayoutChangeListener(layoutListener);
            layoutView.getLayoutParams().height = viewHeight;
            layoutView.requestLayout();
        } else {
            // start animation & capture
            runAnimation();
        }
    }

    final void runAnimation() {
        // AsyncTask allows execute only once per instance, so this path must run a single time per
        // task.
        if (xeroxView != null) {
            xeroxView.startAnimation(listView);
        }
        // start animation & capture
        execute();
    }
}
