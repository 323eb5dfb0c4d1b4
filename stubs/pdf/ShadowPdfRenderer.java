/*
 * Stand-in for Android's PDF renderer (android.graphics.pdf.PdfRenderer and its Page), which has no
 * shadow and no native side under Robolectric. A Robolectric shadow, registered in
 * robolectric.properties, that hands the document on to Apache PDFBox: the page count and each
 * page's size in points come from the file, a file that is not a PDF makes the constructor throw
 * an IOException, and render draws the page through PDFBox, scaled to the bitmap's width.
 */
package pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  @RealObject PdfRenderer real;
  PDDocument doc;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    // The descriptor stays open: its owner closes it.
    doc = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
  }

  @Implementation
  protected int getPageCount() { return doc.getNumberOfPages(); }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    ShadowPage shadow = Shadow.extract(page);
    shadow.doc = doc; shadow.index = index; shadow.size = doc.getPage(index).getCropBox();
    return page;
  }

  @Implementation
  protected void close() throws IOException { doc.close(); }

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    PDDocument doc; int index; PDRectangle size;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {}

    @Implementation
    protected int getWidth() { return (int) size.getWidth(); }

    @Implementation
    protected int getHeight() { return (int) size.getHeight(); }

    @Implementation
    protected void render(Bitmap bm, Rect clip, Matrix transform, int mode) {
      try {
        BufferedImage img = new PDFRenderer(doc).renderImage(index, bm.getWidth() / size.getWidth());
        int w = Math.min(img.getWidth(), bm.getWidth()), h = Math.min(img.getHeight(), bm.getHeight());
        bm.setPixels(img.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
      } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    @Implementation
    protected void close() {}
  }
}
