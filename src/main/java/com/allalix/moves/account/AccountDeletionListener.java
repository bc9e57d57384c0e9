package com.allalix.moves.account;

/**
 * A callback for account deletion requests.
 * @see AccountDeletionTask
 */
public interface AccountDeletionListener {

    /**
     * Called when the account was successfully deleted.
     * <p>Note: The task signs out the local account itself, so the listener does not need to
     * update the user state on success.
     */
    void onAccountDeleted();

    /**
     * Called when the account deletion failed.
     */
    void onDeleteFailed();
}
