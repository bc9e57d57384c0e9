/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.allalix.moves.collector.motion;

class Holder
{
}
