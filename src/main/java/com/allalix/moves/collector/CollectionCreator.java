/*
 * Parcelable creator that rebuilds CollectionManager.Collection objects through their Parcel
 * constructor and allocates Collection arrays, so the untyped newArray result holds Collection
 * elements.
 */
package com.allalix.moves.collector;

import android.os.Parcel;
import android.os.Parcelable;

/*package*/ final class CollectionCreator implements Parcelable.Creator {

    @Override
    public Object createFromParcel(Parcel parcel) {
        return createCollection(parcel);
    }

    @Override
    public Object[] newArray(int size) {
        return createCollectionArray(size);
    }

    public CollectionManager.Collection createCollection(Parcel parcel) {
        return new CollectionManager.Collection(parcel);
    }

    public CollectionManager.Collection[] createCollectionArray(int length) {
        return new CollectionManager.Collection[length];
    }

}
