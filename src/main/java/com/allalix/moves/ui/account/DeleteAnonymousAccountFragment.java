/*
 * Lets an account without a password be deleted once the user types an exact keyword taken from
 * the string resources. The keyword is shown inside the instructions, KeywordTextWatcher enables
 * the delete button only on an exact match, and SubmitClickListener then hands the request to the
 * host.
 */
package com.allalix.moves.ui.account;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.allalix.moves.R;
import com.allalix.moves.ui.text.SimpleTextWatcher;

public class DeleteAnonymousAccountFragment
        extends AccountFragment {

    EditText confirmText;
    Button deleteButton;
    private SimpleTextWatcher keywordWatcher;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Resources res = getResources();
        getToolbarActionBar().setTitle(R.string.m_account_delete_title);
        View v = inflater.inflate(
                R.layout.m_fragment_account_delete_anonymous_account, container, false);
        String keyword = res.getString(R.string.m_account_delete_keyword);
        keywordWatcher = new KeywordTextWatcher(this, keyword);
        TextView instructionsLabel = (TextView) v.findViewById(R.id.m_instructions);
        // The instructions resource is a format string that gets the keyword filled in and is then
        // parsed as HTML so its markup is rendered.
        instructionsLabel.setText(Html.fromHtml(String.format(
                res.getString(R.string.m_account_delete_instructions), keyword)));
        confirmText = (EditText) v.findViewById(R.id.m_delete_confirm_text);
        deleteButton = (Button) v.findViewById(R.id.m_button_form_delete_account);
        deleteButton.setOnClickListener(new SubmitClickListener(this));
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        confirmText.addTextChangedListener(keywordWatcher);
        // Checked again on resume because text changed while paused was not seen by the watcher;
        // equals is exact, so surrounding spaces or a different letter case keep the button
        // disabled.
        deleteButton.setEnabled(getResources().getString(R.string.m_account_delete_keyword)
                .equals(confirmText.getText().toString()));
    }

    @Override
    public void onPause() {
        confirmText.removeTextChangedListener(keywordWatcher);
        super.onPause();
    }

}
