package org.galteza.util;

import java.awt.Paint;

/**
 * A Paint that can give a lighter or darker version of itself.
 */
public interface ShadablePaint {

    /**
     * Return this paint recoloured to a different brightness. The brightness of each
     * colour in the paint is multiplied by a factor between <code>min</code> and
     * <code>max</code>: <code>min</code> when <code>lightness</code> is 0,
     * <code>max</code> when it is 1, and in proportion between.
     */
    Paint getShaded(float min, float max, float lightness);
}
