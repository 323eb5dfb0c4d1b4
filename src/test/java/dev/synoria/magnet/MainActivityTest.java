package dev.synoria.magnet;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.webkit.WebResourceResponse;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static final byte[] TWO_PAGES = ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
      + "2 0 obj<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>>endobj\n"
      + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]>>endobj\n"
      + "4 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 400 200]>>endobj\n"
      + "trailer<</Root 1 0 R>>\n%%EOF\n").getBytes();
  final Phone phone = new Phone();

  /** Starts the app, grants all-files or media access, and indexes; returns what the index said. */
  List<String> index(boolean all) throws Exception {
    phone.start();
    if (all) phone.grantAll(); else phone.grantMedia();
    return phone.run(() -> phone.bridge().index(false));
  }

  static BufferedImage image(WebResourceResponse r) throws Exception {
    return ImageIO.read(new ByteArrayInputStream(Phone.body(r)));
  }

  // ---- PDF pages ----
  @Test public void pdfPagesCountsAndRendersEachPage() throws Exception {
    String pdf = phone.put("Documents/two.pdf", TWO_PAGES).getPath();
    String txt = phone.put("Documents/a.txt", "hello".getBytes()).getPath();
    index(true);
    assertEquals(2, phone.bridge().pdfPages(pdf));
    assertEquals(-1, phone.bridge().pdfPages(txt));
    BufferedImage page = image(phone.get("/pdf?p=" + Uri.encode(pdf) + "&i=1"));
    assertEquals(1080, page.getWidth());
    assertEquals(540, page.getHeight());
    assertEquals(500, phone.get("/pdf?p=" + Uri.encode(pdf) + "&i=2").getStatusCode());
  }
}
