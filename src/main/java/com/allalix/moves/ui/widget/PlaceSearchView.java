package com.allalix.moves.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.allalix.moves.R;
import com.allalix.moves.ui.text.SimpleTextWatcher;

/**
 * Search field shown as the action view of the place search menu item. Every text the user types
 * goes to the OnTextChangeListener; setUserText changes the text with or without telling it.
 */
public class PlaceSearchView extends FrameLayout {

    public interface OnTextChangeListener {
        void onTextChange(String text);
    }

    private final EditText mEditText;
    private OnTextChangeListener mListener;
    private boolean mNotify = true;

    public PlaceSearchView(Context context) {
        this(context, null);
    }

    public PlaceSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
        mEditText.setEms(10);
        mEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mEditText.setHint(R.string.m_place_search_hint);
        mEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (mNotify && mListener != null) {
                    mListener.onTextChange(s.toString());
                }
            }
        });
        addView(mEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public EditText getEditText() {
        return mEditText;
    }

    /** @return the text typed so far, empty when none */
    public String getUserText() {
        return mEditText.getText().toString();
    }

    /** Sets the text (null clears it); the listener hears of it only when notify is true. */
    public void setUserText(String text, boolean notify) {
        mNotify = notify;
        try {
            mEditText.setText(text);
        } finally {
            mNotify = true;
        }
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        mListener = listener;
    }
}
