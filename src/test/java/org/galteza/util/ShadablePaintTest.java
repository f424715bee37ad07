package org.galteza.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class ShadablePaintTest {

    @Test
    void shadingScalesBrightnessBetweenMinAndMax() {
        ShadablePaint p = ShadablePaintFactory.getInstance(new Color(200, 100, 40, 128));
        // lightness 0.5 of 0.2..0.8 halves the brightness; hue, saturation and alpha stay
        assertEquals(new Color(100, 50, 20, 128), p.getShaded(0.2f, 0.8f, 0.5f));
        // brightness stops at full
        assertEquals(new Color(255, 128, 51, 128), p.getShaded(1, 2, 1));
    }
}
