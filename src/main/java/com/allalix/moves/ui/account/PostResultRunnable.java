package com.allalix.moves.ui.account;

/**
 * Hands the password score reported by the strength testing webview to the fragment.
 */
class PostResultRunnable
        implements Runnable {
    final JsBridge bridge;
    /**
     * The strength score, or -1 when the page was not ready yet.
     */
    final int status;

    PostResultRunnable(JsBridge bridge, int status) {
        this.bridge = bridge;
        this.status = status;
    }

    @Override
    public void run() {
        // Runs on the fragment's handler.
        bridge.webView.fragment.showPasswordStrength(status);
    }
}
