package com.allalix.moves.ui.map;

import com.allalix.moves.operations.PlaceOperationBuilder;
import com.allalix.moves.database.OperationsTable;
import com.allalix.moves.log.LogHelper;
import com.allalix.moves.ui.dialog.ConfirmCallback;
import com.allalix.moves.ui.dialog.ConfirmDialogFragment;
import com.allalix.moves.ui.model.PlaceModel;

import org.json.JSONException;

/**
 * Removes the place stored as JSON in the "place" argument of the confirming dialog.
 */
class PlaceDeleteCallback implements ConfirmCallback {

    // The fragment owning the places adapter and the database.
    final PlaceEditingFragment fragment;

    // The dialog that performed the callback operation, from which all necessary arguments are
    // read.
    final ConfirmDialogFragment dialog;

    PlaceDeleteCallback(PlaceEditingFragment fragment, ConfirmDialogFragment dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onConfirm() {
        // Retrieve the place to delete that was stored as JSON when showing this dialog.
        try {
            // The dialog must carry the place as JSON under "place".
            PlaceModel place = new PlaceModel(dialog.getArguments().getString("place"));

            // Copy of the place that is marked as expired for the update operation.
            PlaceModel placeEdit = new PlaceModel(place);

            // Remove the place from the adapter.
            if (!fragment.placeAdapter.removePlace(place, true)) {
                // A place missing from the adapter is only logged, and the deletion goes on.
                LogHelper.logErrorMessage(PlaceEditingFragment.logTag, "place to remove was not " + "removed from places adapter: " + place);
            }

            // A template place is recorded as used in the profile, which hides it from the list,
            // instead of queueing an update operation.
            if (place.isTemplate()) {
                fragment.appState.addSelectedTemplatePlace(place.type).saveAsync();
            } else {
                // Only the copy is marked expired, so the update holds the unchanged place as the
                // old state and the expired copy as the new one.
                placeEdit.markExpired();
                PlaceOperationBuilder updateOperation = new PlaceOperationBuilder().setOldPlace(place).setPlace(placeEdit).update();
                // Stored as a row in the operations table.
                OperationsTable.insert(fragment.database, updateOperation.build().toContentValues());
            }

            // Disable edit mode after the operation is queued.
            fragment.placeAdapter.setEditMode(false);
        } catch (JSONException e) {
            // Rethrown unchecked because onConfirm cannot declare JSONException.
            throw new IllegalStateException("failed to parse place to delete", e);
        }
    }
}
