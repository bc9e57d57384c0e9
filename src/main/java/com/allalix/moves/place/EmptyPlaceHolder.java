/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.allalix.moves.place;

class EmptyPlaceHolder {
} // EmptyPlaceHolder
