/*
 * Shares the three short activity codes as one constant array.
 */
package com.allalix.moves.api;

public interface ActivityTypes {

  String[] ACTIVITY_TYPES = {"wlk", "cyc", "run"};
}
