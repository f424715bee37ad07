package org.galteza.util;

import java.awt.Color;
import java.awt.Paint;

/**
 * Gives a {@link ShadablePaint} for a plain colour.
 */
public final class ShadablePaintFactory {

    private ShadablePaintFactory() {
    }

    /**
     * Return a ShadablePaint for <code>color</code>. Its shaded versions are Colors
     * with the same hue, saturation and alpha and the brightness scaled as
     * {@link ShadablePaint#getShaded} describes, up to full brightness.
     */
    public static ShadablePaint getInstance(final Color color) {
        return new ShadablePaint() {
            public Paint getShaded(float min, float max, float lightness) {
                float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
                // Clamped to 0..1 for HSBtoRGB: brightness 0.8 with factor 1.5 gives 1.2, kept as
                // 1.
                float b = Math.min(1, Math.max(0, hsb[2] * (min + (max - min) * lightness)));
                // HSBtoRGB always sets alpha to 255, so it is masked off and this colour's own
                // alpha put back.
                return new Color((Color.HSBtoRGB(hsb[0], hsb[1], b) & 0xffffff) | (color.getAlpha() << 24), true);
            }
        };
    }
}
