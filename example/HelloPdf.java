import java.awt.Color;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.PDFStyle;
import org.galteza.pdf2.StandardFont;

/**
 * Example: a document with one A4 page holding a line of text and a rectangle, saved to a file.
 * Run it as the README says; the file name may be given as the first argument.
 */
public class HelloPdf {
    public static void main(String[] args) throws Exception {
        String file = args.length > 0 ? args[0] : "hello.pdf";
        PDF pdf = new PDF();
        // 595 by 842 points is the A4 size named in the class comment, so a y of 770 lies near the
        // top edge.
        PDFPage page = pdf.newPage(595, 842);

        PDFStyle style = new PDFStyle();
        // Index 4 is Helvetica in StandardFont's table, and 24 is the font size in points.
        style.setFont(new StandardFont(4), 24);
        style.setFillColor(Color.black);
        page.setStyle(style);
        page.drawText("Hello from the galteza PDF library", 72, 770);

        style.setLineColor(Color.blue);
        page.setStyle(style);
        page.drawRectangle(72, 600, 300, 700);

        // The stream is closed when the block ends, even if render throws.
        try (OutputStream out = new FileOutputStream(file)) {
            pdf.render(out);
        }
        System.out.println("Wrote " + file);
    }
}
