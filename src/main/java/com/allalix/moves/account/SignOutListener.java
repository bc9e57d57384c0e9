package com.allalix.moves.account;

/**
 * Implemented by clients interested in sign out event.
 */
public interface SignOutListener {

  /**
   * Called when signout succeeds.
   */
  void onSignedOut();

  /**
   * Called when signout fails.
   */
  void onSignOutFailed();
}
