package com.allalix.moves.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.allalix.moves.log.EventSender;

/**
 * A handler that captures exceptions and reports them but lets us continue execution as normal.
 */
public class SafeHandler extends Handler {
    public SafeHandler() {
        super();
    }

    public SafeHandler(Looper looper) {
        super(looper);
    }

    /**
     * Final so subclasses override onMessage instead. Any Throwable, Errors included, is reported
     * and dropped so the looper keeps running.
     */
    @Override final public void handleMessage(Message message) {
        try {
            onMessage(message);
        } catch (Throwable thrown) {
            EventSender.logException(thrown);
        }
    }

    /**
     * By default messages are ignored.
     */
    public void onMessage(Message message) {}
}
