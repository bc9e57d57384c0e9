/*
 * Makes toString in every subclass return its JSON form through GsonObjectFactory.
 */
package com.allalix.moves.ui.model;

public class BaseModel {
    
    @Override
    public String toString() {
        return GsonObjectFactory.toJson(this);
    }
    
}
