/*
 * Orders SensorEntry objects by title using String's case-sensitive natural order. Any other
 * object type fails the cast.
 */
package com.allalix.moves.ui.developer;

import java.util.Comparator;

final class SensorNameComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        return compareTitles((SensorEntry)o1, (SensorEntry)o2);
    }

    public int compareTitles(SensorEntry se1, SensorEntry se2) {
        return se1.title.compareTo(se2.title);
    }
}
