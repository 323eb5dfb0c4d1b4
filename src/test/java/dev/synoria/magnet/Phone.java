package dev.synoria.magnet;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone that hosts MainActivity under Robolectric, shared by the tests and Start: a fresh
 * shared storage folder under target/, Robolectric's FakeMediaProvider as MediaStore, and a fresh
 * install with neither all-files access nor a media permission.
 */
final class Phone {
  static final String[] MEDIA = {Manifest.permission.READ_MEDIA_IMAGES,
      Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO};
  final File root = new File("target/phone/" + System.nanoTime()).getAbsoluteFile();
  final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
  ActivityController<MainActivity> app;

  Phone() {
    root.mkdirs();
    ShadowEnvironment.setExternalStorageDirectory(root.toPath());
    ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
    ShadowEnvironment.addExternalDir(root.getPath());
    Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
    // As on a phone, an image that does not decode gives null.
    ShadowBitmapFactory.setAllowInvalidImageData(false);
    allFiles(AppOpsManager.MODE_DEFAULT);
  }

  MainActivity start() {
    app = Robolectric.buildActivity(MainActivity.class).setup();
    return app.get();
  }

  ShadowWebView web() { return shadowOf(app.get().web); }

  MainActivity.Bridge bridge() { return (MainActivity.Bridge) web().getJavascriptInterface("Android"); }

  /** A request of the page, through the activity's WebViewClient. */
  WebResourceResponse get(String url) {
    Uri u = Uri.parse(url.startsWith("/") ? "https://magnet.local" + url : url);
    return web().getWebViewClient().shouldInterceptRequest(app.get().web, new WebResourceRequest() {
      @Override public Uri getUrl() { return u; }
      @Override public boolean isForMainFrame() { return false; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    });
  }

  static byte[] body(WebResourceResponse r) throws IOException {
    try (InputStream in = r.getData()) { return in.readAllBytes(); }
  }

  void allFiles(int mode) {
    AppOpsManager ops = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
    shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
        RuntimeEnvironment.getApplication().getPackageName(), mode);
  }

  /** The person allows all-files access on the settings screen and comes back to the app. */
  void grantAll() {
    allFiles(AppOpsManager.MODE_ALLOWED);
    app.pause().resume();
  }

  /** The person allows the media permissions in the system's dialog. */
  void grantMedia() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MEDIA);
    app.get().onRequestPermissionsResult(1, MEDIA, new int[] {0, 0, 0});
  }

  /** Writes a file into shared storage and lists it in MediaStore, as the media scanner does. */
  File put(String path, byte[] bytes) throws IOException {
    File f = new File(root, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), bytes);
    String mime = MainActivity.mime(path);
    ContentValues v = new ContentValues();
    v.put(FileColumns.DISPLAY_NAME, f.getName());
    v.put(FileColumns.MIME_TYPE, mime);
    v.put(FileColumns.RELATIVE_PATH, root.toPath().relativize(f.getParentFile().toPath()) + "/");
    Uri u = resolver.insert(MediaStore.Files.getContentUri("external"), v);
    // The fake names the row's file anew; the scanner's row names the file as it is.
    v.put(FileColumns.DATA, f.getPath());
    v.put(FileColumns.SIZE, bytes.length);
    v.put(FileColumns.DATE_MODIFIED, f.lastModified() / 1000);
    String kind = mime.substring(0, mime.indexOf('/'));
    v.put(FileColumns.MEDIA_TYPE, kind.equals("image") ? FileColumns.MEDIA_TYPE_IMAGE
        : kind.equals("video") ? FileColumns.MEDIA_TYPE_VIDEO
        : kind.equals("audio") ? FileColumns.MEDIA_TYPE_AUDIO : FileColumns.MEDIA_TYPE_NONE);
    resolver.update(u, v, null, null);
    return f;
  }

  /**
   * Runs one call of the page: waits for the threads that it started, then runs the main looper
   * one task at a time. Returns each JavaScript that MainActivity evaluated, in order.
   */
  List<String> run(Runnable call) throws InterruptedException {
    Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
    List<String> js = new ArrayList<>();
    ReflectionHelpers.setField(web(), "lastEvaluatedJavascript", null);
    call.run();
    for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t)) t.join(30000);
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    while (true) {
      String now = web().getLastEvaluatedJavascript();
      if (now != null) { js.add(now); ReflectionHelpers.setField(web(), "lastEvaluatedJavascript", null); }
      if (looper.isIdle()) return js;
      looper.runOneTask();
    }
  }
}
