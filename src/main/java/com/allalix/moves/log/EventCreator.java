package com.allalix.moves.log;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Event deserializer.
 */
final class EventCreator implements Parcelable.Creator<Event>
{
    /**
     * Create a new instance.
     *
     * @param source parcel from which to re-create object
     * @return the new Event instance
     */
    @Override
    public Event createFromParcel(Parcel source) {
        // Delegates to the Parcel constructor, which reads fields in writeToParcel order.
        return new Event(source);
    }

    /**
     * Create a new array of the Parcelable class.
     *
     * @param size size of the array
     * @return an array of the Parcelable class, with every entry initialized to null
     */
    @Override
    public Event[] newArray(int size) {
        // Entries start null and the caller fills them.
        return new Event[size];
    }
}
