/*
 * Callback for the outcome of a server-side password check: valid, incorrect, or any other error.
 */
package com.allalix.moves.account;

public interface PasswordValidationListener {

  void onPasswordValid();
  void onIncorrectPassword();
  void onValidationError();
}
