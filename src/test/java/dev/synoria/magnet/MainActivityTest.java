/*
 * Drives MainActivity under Robolectric through a Phone and checks what it does. The app is
 * started, all-files or media access is granted, and the app indexes. The tests then call the
 * page's JavaScript bridge and fetch URLs through the WebViewClient. They check returned strings,
 * served bytes, started intents and the scripts evaluated back into the page. Order matters within
 * each test: files are put into storage before indexing, and serving, opening, copying and
 * rendering only find paths that the index holds.
 */
package dev.synoria.magnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.WebResourceResponse;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * A minimal two-page PDF whose first page is 612×792 points and whose second is 400×200, so a
   * render of the second page at some width comes out exactly twice as wide as it is high.
   */
  static final byte[] TWO_PAGES = ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
      + "2 0 obj<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>>endobj\n"
      + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]>>endobj\n"
      + "4 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 400 200]>>endobj\n"
      + "trailer<</Root 1 0 R>>\n%%EOF\n").getBytes();
  /**
   * JUnit builds a new test instance for each test method, so every test gets its own Phone with a
   * new storage folder and no granted access.
   */
  final Phone phone = new Phone();

  /** Starts the app, grants all-files or media access, and indexes; returns what the index said. */
  List<String> index(boolean all) throws Exception {
    // The activity must be started before granting, because grantAll pauses and resumes the
    // controller and grantMedia calls onRequestPermissionsResult on the running activity.
    phone.start();
    if (all) phone.grantAll(); else phone.grantMedia();
    // Phone.run waits for any threads the call starts and drains the main looper, so the list
    // holds every script that indexing sent back; tests read its last entry.
    return phone.run(() -> phone.bridge().index(false));
  }

  /**
   * Returns the absolute path of the new file, because Phone.root is absolute; bridge calls and /f
   * URLs take paths in this form.
   */
  String put(String path, String text) throws Exception { return phone.put(path, text.getBytes()).getPath(); }

  String text(String url) throws Exception { return new String(Phone.body(phone.get(url))); }

  /**
   * Uri.encode also escapes '/', so the whole path travels as the single query value p.
   */
  static String f(String path) { return "/f?p=" + Uri.encode(path); }

  static String json(String... paths) { return new JSONArray(Arrays.asList(paths)).toString(); }

  /**
   * Assumes at least one script was evaluated; an empty list throws.
   */
  static String last(List<String> js) { return js.get(js.size() - 1); }

  /** The result that window.__cb(cb, json) hands the page. */
  static JSONObject cb(List<String> js) throws Exception {
    String call = last(js);
    // "window.__cb(" is 12 characters, so the substring drops it and the closing parenthesis,
    // leaving the two arguments; wrapped in brackets they parse as a JSON array. For example,
    // window.__cb("c","{\"copied\":2}") yields ["c","{\"copied\":2}"], and element 1 is the result
    // text, parsed again as an object.
    return new JSONObject(new JSONArray("[" + call.substring(12, call.length() - 1) + "]").getString(1));
  }

  static BufferedImage image(WebResourceResponse r) throws Exception {
    // ImageIO returns null for bytes it cannot decode, so callers read the width only of responses
    // expected to be images.
    return ImageIO.read(new ByteArrayInputStream(Phone.body(r)));
  }

  static byte[] png(int w, int h) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A black PNG of the given size, used where a real, decodable image file is needed.
    ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
    return out.toByteArray();
  }

  Intent chosen() {
    // Each call takes the next activity from Robolectric's queue, so repeated calls see the
    // started intents in order. The started intent is a chooser, and the intent the app built
    // rides inside it as EXTRA_INTENT.
    Intent chooser = shadowOf(phone.app.get()).getNextStartedActivity();
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
  }

  // ---- state and access ----
  @Test public void stateAndTheAccessRequests() throws Exception {
    MainActivity app = phone.start();
    // Compared as exact text, so the key order and the sdk value, the Robolectric SDK the test
    // runs on, are part of the check.
    assertEquals("{\"all\":false,\"media\":false,\"sdk\":35,\"cached\":false,\"indexing\":false}",
        phone.bridge().state());
    phone.run(() -> phone.bridge().requestAll());
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
    // The settings screen is opened for this app's own package.
    assertEquals("package:dev.synoria.magnet", settings.getDataString());
    phone.run(() -> phone.bridge().requestMedia());
    assertArrayEquals(Phone.MEDIA, shadowOf(app).getLastRequestedPermission().requestedPermissions);
    // Granting evaluates exactly one script, which calls the page's __perm hook only if the page
    // defined it.
    assertEquals(List.of("window.__perm&&window.__perm()"), phone.run(phone::grantMedia));
    assertTrue(new JSONObject(phone.bridge().state()).getBoolean("media"));
  }

  /** Remembers whether the page was opened to remote debugging. */
  @Implements(android.webkit.WebView.class)
  public static class DebugShadow extends ShadowWebView {
    /**
     * Stays null unless the activity calls setWebContentsDebuggingEnabled, so asserting false also
     * proves the call was made.
     */
    static Boolean debugging;
    @Implementation public static void setWebContentsDebuggingEnabled(boolean on) { debugging = on; }
  }

  @Config(shadows = DebugShadow.class)
  @Test public void aReleaseBuildKeepsThePageClosedToRemoteDebugging() {
    phone.start();
    assertEquals(false, DebugShadow.debugging);
  }

  // ---- indexing ----
  @Test public void allFilesIndexLeavesOutSkippedFoldersAndHiddenNames() throws Exception {
    // Only this file should be indexed. The other three lie under Android/data, under a folder
    // named Cache, or carry a name starting with a dot.
    File a = phone.put("Documents/a.txt", "abc".getBytes());
    put("Android/data/x.txt", "x");
    put("Work/Cache/c.txt", "c");
    put("Music/.secret.mp3", "s");
    // The callback reports the count of indexed files and the access mode the index ran with.
    assertEquals("window.__indexed(1,\"all\")", last(index(true)));
    JSONArray files = new JSONObject(text("/index.json")).getJSONArray("files");
    assertEquals(1, files.length());
    JSONObject o = files.getJSONObject(0);
    assertEquals("a.txt", o.getString("name"));
    assertEquals(a.getPath(), o.getString("path"));
    assertEquals("txt", o.getString("ext"));
    assertEquals(3, o.getLong("size"));
    // mtime is compared with File.lastModified, in milliseconds.
    assertEquals(a.lastModified(), o.getLong("mtime"));
    assertTrue(new JSONObject(phone.bridge().state()).getBoolean("cached"));
  }

  @Test public void indexFailureIsReportedToThePage() throws Exception {
    phone.start();
    assertEquals(List.of("window.__perm&&window.__perm()"), phone.run(phone::grantAll));
    // A directory placed where the index's cache file belongs makes indexing fail, and the page
    // must get __indexErr as the last script.
    phone.app.get().cacheFile().mkdirs();
    assertTrue(last(phone.run(() -> phone.bridge().index(false))).startsWith("window.__indexErr("));
  }

  @Test public void mediaIndexKeepsContentUrisAndServesThroughThem() throws Exception {
    byte[] bytes = png(4, 3);
    String p = phone.put("DCIM/p.png", bytes).getPath();
    // A file under a .thumbnails folder is stored and listed in MediaStore but must not be
    // indexed, so the count stays 1.
    phone.put("DCIM/.thumbnails/t.png", bytes);
    assertEquals("window.__indexed(1,\"media\")", last(index(false)));
    JSONObject o = new JSONObject(text("/index.json")).getJSONArray("files").getJSONObject(0);
    assertTrue(o.getString("uri").startsWith("content://media/external/images/media/"));
    // The request names the file path, yet in media mode the bytes come back through the content
    // URI the index kept.
    assertArrayEquals(bytes, Phone.body(phone.get(f(p))));
  }

  // ---- serving ----
  @Test public void servesIndexedFilesAndThumbnails() throws Exception {
    String txt = put("a/n.txt", "hi");
    String img = phone.put("DCIM/big.png", png(1000, 750)).getPath();
    // Not an image, so decoding fails; Phone turns off Robolectric's tolerance of invalid image
    // data, which makes decoding give null as it does on a phone.
    String bad = put("DCIM/bad.jpg", "not an image");
    index(true);
    WebResourceResponse r = phone.get(f(txt));
    assertEquals("text/plain", r.getMimeType());
    assertEquals("hi", new String(Phone.body(r)));
    // A file that exists only as a path, never indexed, is refused with 404, as is /f with no p
    // parameter.
    assertEquals(404, phone.get(f(phone.root + "/a/other.txt")).getStatusCode());
    assertEquals(404, phone.get("/f").getStatusCode());
    r = phone.get("/thumb?p=" + Uri.encode(img));
    assertEquals("image/jpeg", r.getMimeType());
    BufferedImage thumb = image(r);
    assertEquals(250, thumb.getWidth());
    // The thumbnail is 250 pixels wide, and the height follows the aspect ratio: 750 × 250 / 1000
    // = 187.5, which lands on 187.
    assertEquals(187, thumb.getHeight());
    // An indexed file that does not decode as an image makes the thumbnail request fail with 500.
    assertEquals(500, phone.get("/thumb?p=" + Uri.encode(bad)).getStatusCode());
  }

  @Test public void readTextReadsUpTo200000BytesOfIndexedFiles() throws Exception {
    String big = put("Documents/big.txt", "x".repeat(250000));
    index(true);
    // A 250000-byte file comes back cut to its first 200000 bytes.
    assertEquals("x".repeat(200000), phone.bridge().readText(big));
    // A path the index does not hold reads as an empty string, not an error.
    assertEquals("", phone.bridge().readText(phone.root + "/Documents/other.txt"));
  }

  // ---- open and share ----
  @Test public void openAndShareHandContentUrisToAChooser() throws Exception {
    String txt = put("Documents/a.txt", "a");
    String pdf = put("Documents/b.pdf", "b");
    // This path is neither written nor indexed, so it stands for a file the app does not know.
    String unknown = phone.root + "/Documents/c.pdf";
    index(true);
    MainActivity.Bridge b = phone.bridge();
    assertEquals("ok", b.open(txt));
    Intent view = chosen();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // The view intent carries a content URI of the app's file provider: the external root, then
    // the file's path relative to storage.
    assertEquals("content://dev.synoria.magnet.files/external/Documents/a.txt", view.getDataString());
    assertEquals("text/plain", view.getType());
    assertEquals("unknown", b.open(unknown));
    // Unknown paths are left out of a share; with one known file left the share is a single
    // ACTION_SEND.
    assertEquals("ok", b.share(json(unknown, txt)));
    Intent one = chosen();
    assertEquals(Intent.ACTION_SEND, one.getAction());
    assertEquals("text/plain", one.getType());
    assertEquals("ok", b.share(json(txt, pdf)));
    assertEquals(Intent.ACTION_SEND_MULTIPLE, chosen().getAction());
    // When none of the paths is known the call returns "none".
    assertEquals("none", b.share(json(unknown)));
  }

  // ---- copy and zip ----
  @Test public void copyAllCopiesIntoDownloadMagnetWithFreeNames() throws Exception {
    String a = put("one/a.txt", "1");
    String b = put("two/b.txt", "2");
    index(true);
    // Slash and colon in the folder name become spaces, so "a/b:c" gives the folder "a b c" under
    // Download/Magnet.
    JSONObject r = cb(phone.run(() -> phone.bridge().copyAll("c", json(a, b), "a/b:c")));
    assertEquals(2, r.getInt("copied"));
    assertEquals("Download/Magnet/a b c", r.getString("dest"));
    assertEquals("2", Files.readString(new File(phone.root, "Download/Magnet/a b c/b.txt").toPath()));
    phone.run(() -> phone.bridge().copyAll("c", json(a), "a/b:c"));
    // a.txt already exists in that folder from the first copy, so the second copy is named "a
    // (1).txt".
    assertEquals("1", Files.readString(new File(phone.root, "Download/Magnet/a b c/a (1).txt").toPath()));
    assertEquals("Download/Magnet/Magnet",
        cb(phone.run(() -> phone.bridge().copyAll("c", json(a), ""))).getString("dest"));
  }

  @Test public void copyWithoutAllFilesGoesThroughMediaStoreDownloads() throws Exception {
    byte[] bytes = png(4, 3);
    String p = phone.put("DCIM/p.png", bytes).getPath();
    index(false);
    JSONObject r = cb(phone.run(() -> phone.bridge().copyAll("c", json(p), "Trip")));
    assertEquals(1, r.getInt("copied"));
    // Without all-files access the copy becomes a MediaStore Downloads row. Its RELATIVE_PATH
    // begins with Download/Magnet/Trip, and the trailing % also matches a following slash.
    try (Cursor c = phone.resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
        new String[] {MediaStore.Downloads.DATA}, MediaStore.Downloads.RELATIVE_PATH + " LIKE ?",
        new String[] {"Download/Magnet/Trip%"}, null)) {
      assertTrue(c.moveToFirst());
      // The file named by the row's DATA column must hold the original bytes.
      assertArrayEquals(bytes, Files.readAllBytes(new File(c.getString(0)).toPath()));
    }
  }

  @Test public void zipWritesOneEntryPerFileWithFreeNames() throws Exception {
    String x1 = put("one/x.txt", "1");
    String x2 = put("two/x.txt", "2");
    index(true);
    JSONObject r = cb(phone.run(() -> phone.bridge().zip("z", json(x1, x2), "Trip")));
    // The archive is named "Magnet - " plus the given name, in Download/Magnet.
    File out = new File(phone.root, "Download/Magnet/Magnet - Trip.zip");
    assertEquals(2, r.getInt("files"));
    assertEquals(out.getPath(), r.getString("out"));
    try (ZipFile zip = new ZipFile(out)) {
      assertEquals("1", new String(zip.getInputStream(zip.getEntry("x.txt")).readAllBytes()));
      // Both files are named x.txt, so the second entry takes the free name "x (1).txt"; the
      // contents show that entries follow the order of the given paths.
      assertEquals("2", new String(zip.getInputStream(zip.getEntry("x (1).txt")).readAllBytes()));
    }
  }

  // ---- back and restart ----
  @Test public void backClosesThePagesViewerElseLeaves() {
    MainActivity app = phone.start();
    app.onBackPressed();
    // Back asks the page through evaluateJavascript; the answer "true" means the page closed its
    // viewer, so the activity stays open.
    phone.web().getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(app.isFinishing());
    app.onBackPressed();
    // The answer "false" means the page had nothing to close, and the activity finishes.
    phone.web().getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(app.isFinishing());
  }

  @Test public void afterARestartServesFromTheCacheOnceStateIsRead() throws Exception {
    String a = put("Documents/a.txt", "abc");
    index(true);
    // Starts a new activity over the same storage, which stands for a restart of the app.
    phone.start();
    // Before the page reads state, the new activity serves nothing, even for a path the earlier
    // index held.
    assertEquals(404, phone.get(f(a)).getStatusCode());
    assertTrue(new JSONObject(phone.bridge().state()).getBoolean("cached"));
    // After state has reported the cache, the same path is served from it.
    assertEquals("abc", text(f(a)));
  }

  // ---- PDF pages ----
  @Test public void pdfPagesCountsAndRendersEachPage() throws Exception {
    String pdf = phone.put("Documents/two.pdf", TWO_PAGES).getPath();
    String txt = put("Documents/a.txt", "hello");
    index(true);
    assertEquals(2, phone.bridge().pdfPages(pdf));
    // An indexed file that is not a PDF gives -1, and a path the index does not hold gives 0.
    assertEquals(-1, phone.bridge().pdfPages(txt));
    assertEquals(0, phone.bridge().pdfPages(phone.root + "/Documents/other.pdf"));
    // Page numbers start at 0, so i=1 is the 400×200 page: rendered 1080 wide, it is 540 high.
    BufferedImage page = image(phone.get("/pdf?p=" + Uri.encode(pdf) + "&i=1"));
    assertEquals(1080, page.getWidth());
    assertEquals(540, page.getHeight());
    // An index past the last page fails with 500.
    assertEquals(500, phone.get("/pdf?p=" + Uri.encode(pdf) + "&i=2").getStatusCode());
  }
}
