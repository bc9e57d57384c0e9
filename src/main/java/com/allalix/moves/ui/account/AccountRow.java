/*
 * Wraps a clickable row layout and its label so that both are enabled or disabled together.
 * Instances come from create, which looks up the row inside a parent and binds its click listener
 * and label text.
 */
package com.allalix.moves.ui.account;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allalix.moves.R;

public class AccountRow {
    private FrameLayout row;
    private TextView label;

    /**
     * The parent must contain a FrameLayout under rowId that holds a TextView with id m_text.
     * Otherwise findViewById returns null and the following calls throw a NullPointerException.
     */
    public static AccountRow create(LinearLayout parent, int rowId, int textResId, View.OnClickListener listener) {
        AccountRow row = new AccountRow();
        row.row = (FrameLayout)parent.findViewById(rowId);
        row.row.setOnClickListener(listener);
        row.label = (TextView) row.row.findViewById(R.id.m_text);
        row.label.setText(textResId);
        return row;
    }

    public void setEnabled(boolean enabled) {
        row.setEnabled(enabled);
        label.setEnabled(enabled);
    }

    /**
     * Reports only the row's own state; the label stays in step with it only through setEnabled.
     */
    public boolean isEnabled() {
        return row.isEnabled();
    }

    public void setText(int resId) {
        label.setText(resId);
    }
}
