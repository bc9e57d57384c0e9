/*
 * Edits a place's name and icon type and returns the edited place to the caller as JSON.
 * createIntent serializes the PlaceModel into EXTRA_PLACE, loadPlace parses it in onCreate, and
 * saveAndFinish returns it under the same key with RESULT_OK. The icon grid offers four fixed
 * types, plus one item for Facebook or Foursquare places whose image loads through the Volley
 * ImageLoader. The model is kept as JSON in the saved state, so type changes survive recreation.
 */
package com.allalix.moves.ui.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.allalix.moves.AppEnvironment;
import com.allalix.moves.R;
import com.allalix.moves.base.MovesActivity;
import com.allalix.moves.collector.steps.StepDetectorManager;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.util.BitmapLruCache;
import com.allalix.moves.util.KeyboardHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceEditorActivity extends MovesActivity
{
    /**
     * Used both for the place passed in and for the place returned in the result.
     */
    public static final String EXTRA_PLACE = AppEnvironment.extraKey("PLACE");
    private final static String logTag = LogHelper.tagFor(PlaceEditorActivity.class);

    private EditText nameEdit;
    private GridView iconGrid;

    ImageTextGridAdapter iconAdapter;
    private PlaceModel place;
    private ImageLoader imageLoader;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.m_activity_place_editor);

        LinearLayout customView = (LinearLayout) getLayoutInflater().inflate(R.layout.m_actionbar_customview_done_cancel, null, false);
        View cancelButton = customView.findViewById(R.id.m_action_button_cancel);
        cancelButton.setOnClickListener(new PlaceEditorCancelClickListener(this));

        View doneButton = customView.findViewById(R.id.m_action_button_done);
        doneButton.setOnClickListener(new PlaceEditorDoneClickListener(this));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Passing only DISPLAY_SHOW_CUSTOM clears the title and home options, so the done and
        // cancel buttons fill the bar.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // Stopped again in onDestroy.
        requestQueue = Volley.newRequestQueue(this);

        imageLoader = new ImageLoader(requestQueue, new BitmapLruCache(1));

        nameEdit = (EditText) findViewById(R.id.m_name);

        iconAdapter = new ImageTextGridAdapter(this, imageLoader);
        // The keys match place type strings, so selecting an item can copy its key straight into
        // place.type.
        iconAdapter.addItems(
                new GridItem("home", getString(R.string.m_place_names_template_home), R.drawable.m_ic_marker_home_light_large),
                new GridItem("work", getString(R.string.m_place_names_template_work), R.drawable.m_ic_marker_work_light_large),
                new GridItem("school", getString(R.string.m_place_names_template_school), R.drawable.m_ic_marker_school_light_large),
                new GridItem("user", getString(R.string.m_place_names_template_user), R.drawable.m_ic_marker_generic_light_large)
        );

        iconGrid = (GridView) findViewById(R.id.m_icons);
        iconGrid.setAdapter(iconAdapter);
        iconGrid.setOnItemClickListener(new PlaceEditorItemClickListener(this));

        loadPlace();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Step detection runs only while the editor is in the foreground and stops again in
        // onPause.
        StepDetectorManager.startStepDetection();
    }

    @Override
    public void onPause()
    {
        StepDetectorManager.stopStepDetection();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Nothing is saved before a model exists; a serialization failure is logged and the bundle
        // is saved without the place.
        if (place != null)
        {
            try
            {
                outState.putString("place", place.toJSON().toString());
            }
            catch (JSONException e)
            {
                LogHelper.logError(logTag, "saving place to bundle failed", e);
            }
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Runs after onCreate, so the restored model replaces the one loadPlace built from the
        // intent.
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey("place"))
        {
            try
            {
                place = new PlaceModel(new JSONObject(savedInstanceState.getString("place")));
            }
            catch (JSONException e)
            {
                LogHelper.logError(logTag, "restoring place from bundle failed", e);
            }
        }
    }

    private void loadPlace()
    {
        Intent intent = getIntent();
        String json = intent.getStringExtra(EXTRA_PLACE);

        try
        {
            // Malformed JSON in the extra ends in the IllegalStateException below, which stops the
            // activity.
            place = new PlaceModel(new JSONObject(json));
            nameEdit.setText(place.name);

            // an unknown type falls back to the user icon
            if ("unknown".equals(place.type))
                place.type = "user";

            // set selection on adapter
            iconAdapter.setSelectedKey(place.type, false);

            if (place.isFB() || place.isFoursquare())
            {
                String iconKey;
                String iconTitle;

                if (place.isFB())
                {
                    iconKey = "facebook";
                    iconTitle = getString(R.string.m_place_editor_icons_type_facebook);
                }
                else
                {
                    iconKey = "foursquare";
                    iconTitle = getString(R.string.m_place_editor_icons_type_foursquare);
                }

                // place.icon receives the screen's densityDpi to choose the remote image for this
                // display.
                GridItem facebookItem = new GridItem(iconKey, iconTitle, place.icon(getResources().getDisplayMetrics().densityDpi));
                iconAdapter.addItems(facebookItem);

                if (place.isFB())
                {
                    iconAdapter.setIconSize(24);
                }
                else
                {
                    iconAdapter.setIconSize(44);
                }
            }
        }
        catch (JSONException e)
        {
            throw new IllegalStateException("failed to create place model from: " + json, e);
        }
    }

    /**
     * Creates an intent.
     *
     * @param place     the place to edit
     * @return the intent of the activity
     */
    public static Intent createIntent(Context callingContext, PlaceModel place)
    {
        try
        {
            // Explicit component plus ACTION_EDIT; the model travels only as a JSON string, not as
            // an object.
            Intent intent = new Intent(Intent.ACTION_EDIT, null, callingContext, PlaceEditorActivity.class);
            intent.putExtra(EXTRA_PLACE, place.toJSON().toString());
            return intent;
        }
        catch (JSONException e)
        {
            // Serialization failures reach the caller as IllegalArgumentException.
            throw new IllegalArgumentException("failed to convert PlaceModel to JSON", e);
        }
    }

    final void onIconSelected(GridItem gridItem)
    {
        iconAdapter.setSelectedKey(gridItem.key, true);
        // Only the in-memory model changes; nothing reaches the caller until saveAndFinish.
        place.type = gridItem.key;
    }

    final void saveAndFinish()
    {
        // The name is read from the field only at save time, so typing alone does not change the
        // model.
        place.name = nameEdit.getText().toString();

        // set result
        try
        {
            setResult(Activity.RESULT_OK,
                new Intent().putExtra(EXTRA_PLACE, place.toJSON().toString()));
        }
        catch (JSONException e)
        {
            LogHelper.logError(logTag, "failed to serialize place to json", e);
            // On a serialization failure the caller gets RESULT_CANCELED instead of a partial
            // place.
            setResult(Activity.RESULT_CANCELED);
        }

        KeyboardHelper.hideKeyboard(this, nameEdit);
        finish();
    }

    final void cancel()
    {
        // Edits are dropped, because no place is attached to the canceled result.
        setResult(Activity.RESULT_CANCELED);
        KeyboardHelper.hideKeyboard(this, nameEdit);
        finish();
    }
}
