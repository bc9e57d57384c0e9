/*
 * Callback that receives one string per call to accept.
 */
package com.allalix.moves.ui.developer;

public interface StringConsumer {
    public void accept(String s);
}
