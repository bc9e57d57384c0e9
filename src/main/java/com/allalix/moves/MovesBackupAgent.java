/*
 * Backs up and restores the "moves_prefs" shared preferences through Android's backup framework.
 * onCreate registers a SharedPreferencesBackupHelper under the "files" key. The onBackup and
 * onRestore overrides only add debug logging, then delegate to BackupAgentHelper, which routes the
 * data to the registered helper.
 */
package com.allalix.moves;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import com.allalix.moves.log.LogHelper;

import java.io.IOException;

public class MovesBackupAgent extends BackupAgentHelper {
    private static final String TAG = LogHelper.tagFor(MovesBackupAgent.class);
    private static final boolean DEBUG = AppFlags.debugMode;

    // the key part in the backup payload
    private static final String SHARED_FILES_KEY = "files";

    @Override
    public void onCreate() {
        if (DEBUG) {
            LogHelper.logDebug(TAG, "onCreate");
        }
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(
            this, "moves_prefs");
        // The key prefixes this helper's entries in the backup payload, so changing it would stop
        // data saved under the old key from reaching this helper on restore.
        addHelper(SHARED_FILES_KEY, helper);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState) throws IOException {
        if (DEBUG) {
            LogHelper.logDebug(TAG, "onBackup, oldState: " + oldState + ", data: " + data + ", newState: " +
                newState);
        }
        // The superclass call is what writes the preference data, so leaving it out would produce
        // an empty backup.
        super.onBackup(oldState, data, newState);
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState)
            throws IOException {
        if (DEBUG) {
            LogHelper.logDebug(TAG, "onRestore, data: " + data + ", appVersionCode: " + appVersionCode +
                ", newState: " + newState);
        }
        // The superclass call hands each restored entity to the helper whose key matches it.
        super.onRestore(data, appVersionCode, newState);
    }

}
