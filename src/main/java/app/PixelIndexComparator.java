/*
 * Orders Integer indices by the int each one selects in the keys array, so sorting the indices
 * ranks them by key.
 */
package app;

import java.util.Comparator;

final class PixelIndexComparator implements Comparator {
    private DitherEncoder owner;
	
    PixelIndexComparator(DitherEncoder encoder, int values[]) {
    	owner = encoder;
    	keys = values;
    }

    /**
     * A smaller key sorts first, and equal keys give 0.
     */
    public final int compare (Object first, Object second) {
        Integer a = (Integer ) first;
        Integer b = (Integer ) second;
        return keys[a.intValue()] - keys[b.intValue()];
    }

    private final int keys[];
}
