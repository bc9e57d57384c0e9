package com.allalix.moves.service;

/**
 * Declares no members and holds no state.
 */
class EmptyPlaceholder {
    // no properties
}
