/*
 * Action handler for the Wi-Fi scan prompt. It disables both buttons, dismisses the prompt, and
 * then opens a system screen chosen by platform version.
 */
package com.allalix.moves.ui.prompt.actions;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.prompt.PromptControllerFragment;

class WifiScanClickListener implements View.OnClickListener {
    final WifiScanPrompt owner;
    final TextView action, close;
    final PromptControllerFragment controller;
    final Alert prompt;

    WifiScanClickListener(
            WifiScanPrompt owner, TextView action, TextView close,
            PromptControllerFragment controller, Alert prompt) {
        this.owner = owner;
        this.action = action;
        this.close = close;
        this.controller = controller;
        this.prompt = prompt;
    }

    @Override
    public void onClick(View v) {
        action.setEnabled(false);
        close.setEnabled(false);
        controller.dismissPrompt(prompt);

        // Newer releases can keep Wi-Fi scanning available; older ones only offer the Wi-Fi settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // On API 18 and above, this asks the system to keep scanning available; request code 5
            // returns the user's answer to the controller fragment's activity result callback.
            Intent intent = new Intent(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE);
            controller.startActivityForResult(intent, 5);
        } else {
            // Below API 18, the plain Wi-Fi settings screen opens and no result is requested.
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            controller.startActivity(intent);
        }
    }
}
