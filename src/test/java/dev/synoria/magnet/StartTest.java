package dev.synoria.magnet;

import static org.junit.Assert.assertEquals;

import android.webkit.WebResourceResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test public void opensItsPageAndRefusesOtherHosts() throws Exception {
    Phone phone = new Phone();
    phone.start();
    assertEquals("https://magnet.local/app/index.html", phone.web().getLastLoadedUrl());
    WebResourceResponse other = phone.get("https://example.org/x");
    assertEquals(403, other.getStatusCode());
    assertEquals("{\"files\":[]}", new String(Phone.body(phone.get("/index.json"))));
  }
}
