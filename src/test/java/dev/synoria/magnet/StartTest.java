/*
 * Checks that a freshly started activity loads its page from magnet.local, serves the bundled
 * index.html byte for byte, refuses other hosts with 403, and serves an empty file list before any
 * indexing.
 */
package dev.synoria.magnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.webkit.WebResourceResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test public void opensItsPageAndRefusesOtherHosts() throws Exception {
    Phone phone = new Phone();
    phone.start();
    assertEquals("https://magnet.local/app/index.html", phone.web().getLastLoadedUrl());
    WebResourceResponse page = phone.get("/app/index.html");
    assertEquals("text/html", page.getMimeType());
    assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/index.html")), Phone.body(page));
    // A full URL passes through Phone.get unchanged, so this asks the client about a foreign host.
    WebResourceResponse other = phone.get("https://example.org/x");
    assertEquals(403, other.getStatusCode());
    assertEquals("{\"files\":[]}", new String(Phone.body(phone.get("/index.json"))));
  }
}
