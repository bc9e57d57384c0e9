/*
 * Holds one activity's running total and the unit it is counted in.
 */
package com.allalix.moves.service;

class ActivityTotal {
    long value;
    String activity;
    String type;
}
