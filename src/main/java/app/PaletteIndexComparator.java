package app;

import java.util.Comparator;

/**
 * Orders Integer indices by the int key they index in the given array.
 */
final class PaletteIndexComparator implements Comparator {
    private DitherEncoder owner;
	
    PaletteIndexComparator(DitherEncoder id, int pixbuf[]) {
    	owner = id;
    	keys = pixbuf;
    }

    public final int compare (Object ozero, Object oone) {
        Integer a = (Integer ) ozero;
        Integer b = (Integer ) oone;
        // Plain subtraction; keys far apart in sign can overflow and invert the order.
        return keys[a.intValue()] - keys[b.intValue()];
    }

    private final int keys[];
}
