package org.galteza.pdf2;

/**
 * The base of the barcodes that can be drawn with {@link PDFCanvas#drawBarCode}
 * or {@link PDFPage#drawBarCode}. The canvas sets the size of the area given to
 * the barcode, then has the barcode paint itself into it.
 *
 * @see MaxiCode
 */
public abstract class PDFBarCode {

    /**
     * Set the width, in points, of the area the barcode is drawn in.
     */
    abstract void setWidth(float width);

    /**
     * Set the height, in points, of the area the barcode is drawn in.
     */
    abstract void setHeight(float height);

    /**
     * Paint the barcode on the canvas, starting at <code>x</code> on the left
     * and centred vertically on <code>y</code>. Return the size painted, in points.
     */
    abstract float paint(PDFCanvas canvas, float x, float y);
}
