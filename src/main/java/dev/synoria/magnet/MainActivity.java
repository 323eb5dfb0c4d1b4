/*
 * Hosts a WebView interface on the virtual origin magnet.local and answers its requests in Java.
 * Assets, the gzipped index, raw file bytes, thumbnails and rendered PDF pages are served that
 * way. A background thread builds a file list, either by walking shared storage or by querying
 * MediaStore. It writes the list to a gzip JSON cache and reports back through window callbacks.
 * The known and uriOf maps, filled by indexing or by loadKnown, decide which paths may be served
 * and how each is opened. The Bridge lets the page check and request permissions, start indexing,
 * read, open and share files, and copy or zip them into Download/Magnet.
 */
package dev.synoria.magnet;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
  WebView web;
  /**
   * Main-thread handler used by js() and by Bridge calls that must reach the activity, because
   * WebView and activity calls belong on the UI thread.
   */
  final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Read by Bridge calls and written by the index thread; while true, state() skips reloading the
   * cache and index() refuses to start again.
   */
  volatile boolean indexing = false;
  // Tracks which paths we've indexed. MediaStore rows use a
  // content:// Uri; we map back from path -> uri when opening files.
  final Set<String> known = Collections.synchronizedSet(new HashSet<>());
  /**
   * Keys are the same path strings as in known; entries exist only for MediaStore rows or for
   * cached rows that carry a uri field.
   */
  final Map<String,String> uriOf =
      Collections.synchronizedMap(new HashMap<>());

  /**
   * The page stays on magnet.local because every navigation it starts is cancelled, and every
   * subresource request passes through intercept().
   */
  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    web = new WebView(this);
    setContentView(web);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setAllowFileAccess(false);
    web.addJavascriptInterface(new Bridge(), "Android");
    web.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
        // A null result hands the request back to the WebView's normal loading.
        return intercept(r.getUrl());
      }
      @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return true; }
    });
    // The /app/ prefix makes intercept() serve this from the asset index.html.
    web.loadUrl("https://magnet.local/app/index.html");
  }

  @Override public void onBackPressed() {
    // The callback receives the script result as JSON text, so only a literal true keeps the
    // activity; undefined, false or null fall through to the default back handling.
    web.evaluateJavascript("window.__back&&window.__back()", r -> { if(!"true".equals(r)) super.onBackPressed(); });
  }

  /**
   * Returning from the all-files settings screen triggers no permission callback, so the page is
   * asked to recheck here.
   */
  @Override protected void onResume() { super.onResume(); if(web!=null) web.evaluateJavascript("window.__perm&&window.__perm()", null); }

  boolean hasAll() {
    // From Android 11 this means all-files access; on older versions the read permission alone
    // counts as full access, so the storage walk is used there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Environment.isExternalStorageManager();
    return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED;
  }

  boolean hasMedia() {
    // Any one of the three media permissions is enough to report media access.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      return checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES)==PackageManager.PERMISSION_GRANTED
          || checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO)==PackageManager.PERMISSION_GRANTED
          || checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO)==PackageManager.PERMISSION_GRANTED;
    return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Gzipped JSON of the form {files, builtAt, mode}, written by index(), streamed as /index.json
   * and read back by loadKnown().
   */
  File cacheFile() { return new File(getFilesDir(),"index.json.gz"); }

  /**
   * Callable from any thread; the script result is discarded.
   */
  void js(String code) { ui.post(()-> web.evaluateJavascript(code, null)); }

  /**
   * Produces a quoted, escaped JSON string literal, which is how text is embedded in the generated
   * script calls.
   */
  static String quote(String s) { return JSONObject.quote(s); }

  // ---- files served over the app's own origin ----
  WebResourceResponse intercept(Uri u) {
    // Routes: /app/ and /index.json need no query, while /f, /thumb and /pdf need a p that is in
    // known. For example, /f?p=/sdcard/a.jpg returns bytes only after that path has been indexed.
    if(!"magnet.local".equals(u.getHost())) return new WebResourceResponse("text/plain","utf-8",403,"blocked",new HashMap<>(),new ByteArrayInputStream(new byte[0]));
    String path = u.getPath();
    try {
      if(path.startsWith("/app/")) {
        // Stripping the five characters of "/app/" maps /app/js/main.js to the asset js/main.js;
        // asset responses carry no no-store header.
        String name = path.substring(5);
        return new WebResourceResponse(mime(name),"utf-8",getAssets().open(name));
      }
      if(path.equals("/index.json")) {
        // A missing cache still yields a valid, empty list.
        File f = cacheFile(); if(!f.exists()) return resp("application/json", new ByteArrayInputStream("{\"files\":[]}".getBytes()));
        return resp("application/json", new GZIPInputStream(new FileInputStream(f)));
      }
      String p = u.getQueryParameter("p");
      // A p of null and a p that is not indexed get the same empty 404.
      if(p == null || !known.contains(p)) return new WebResourceResponse("text/plain","utf-8",404,"nf",new HashMap<>(),new ByteArrayInputStream(new byte[0]));
      if(path.equals("/f")) return resp(mime(p), openIn(p));
      if(path.equals("/thumb")) {
        BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
        try (InputStream in = openIn(p)) { BitmapFactory.decodeStream(in,null,o); }
        // Halves by powers of two until both sides fit 256. A 4000x3000 image gives s=16 and
        // decodes to about 250x187. If the bounds cannot be read, outWidth is -1, s stays 1, the
        // second decode returns null and the request ends as a 500.
        int s=1; while(o.outWidth/s>256 || o.outHeight/s>256) s*=2;
        BitmapFactory.Options o2 = new BitmapFactory.Options(); o2.inSampleSize = s;
        Bitmap bm; try (InputStream in = openIn(p)) { bm = BitmapFactory.decodeStream(in,null,o2); }
        if(bm == null) throw new IOException("decode");
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 80, bo);
        return resp("image/jpeg", new ByteArrayInputStream(bo.toByteArray()));
      }
      if(path.equals("/pdf")) {
        // A missing i throws NullPointerException and a non-number throws NumberFormatException;
        // both end as a 500, as does a negative index rejected by openPage.
        int pi = Integer.parseInt(Objects.requireNonNull(u.getQueryParameter("i")));
        try (ParcelFileDescriptor pfd = openPfd(p); PdfRenderer r = new PdfRenderer(pfd)) {
          if(pi >= r.getPageCount()) throw new IOException("page");
          PdfRenderer.Page pg = r.openPage(pi);
          Bitmap bm;
          try {
            // The width is fixed and the height keeps the page ratio. A 595x842 page gives 1080 x
            // (int)(1080*1.4151) = 1528.
            int W = 1080, H = (int)(W * ((float)pg.getHeight()/pg.getWidth()));
            bm = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            // Parts of the page the renderer leaves unpainted come out white in the PNG rather than
            // transparent.
            bm.eraseColor(Color.WHITE);
            // With no clip and no transform, the page is scaled to fill the whole bitmap.
            pg.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
          } finally {
            // The page is closed here, also when drawing fails, before try-with-resources closes
            // the renderer.
            pg.close();
          }
          ByteArrayOutputStream bo = new ByteArrayOutputStream();
          // PNG is lossless, so the quality argument has no effect.
          bm.compress(Bitmap.CompressFormat.PNG, 100, bo);
          return resp("image/png", new ByteArrayInputStream(bo.toByteArray()));
        }
      }
    } catch(Exception e) { return new WebResourceResponse("text/plain","utf-8",500,"err",new HashMap<>(),new ByteArrayInputStream(String.valueOf(e).getBytes())); }
    // Reached for magnet.local paths matching no route whose p is nevertheless known.
    return null;
  }

  WebResourceResponse resp(String ct, InputStream in) {
    WebResourceResponse r = new WebResourceResponse(ct,"utf-8",in);
    // No-store keeps the page from reusing stale bytes or an old index after a rebuild.
    Map<String,String> h = new HashMap<>(); h.put("Cache-Control","no-store"); r.setResponseHeaders(h); return r;
  }

  InputStream openIn(String path) throws IOException {
    // Paths from the storage walk have no entry here, so they are opened only as plain files.
    String uri = uriOf.get(path);
    // Without full access use the content:// URI; otherwise try the plain
    // file first and fall back to the URI if there is one.
    if(uri != null && !hasAll()) {
      return getContentResolver().openInputStream(Uri.parse(uri));
    }
    try { return new FileInputStream(path); }
    catch(IOException e) { if(uri != null) return getContentResolver().openInputStream(Uri.parse(uri)); throw e; }
  }

  ParcelFileDescriptor openPfd(String path) throws IOException {
    // Same choice as openIn(), but with no fallback: if opening the plain file fails, the error
    // propagates.
    String uri = uriOf.get(path);
    if(uri != null && !hasAll())
      return getContentResolver().openFileDescriptor(Uri.parse(uri), "r");
    return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  static String ext(String n) {
    // "Photo.JPG" gives "jpg", "archive.tar.gz" gives "gz", and a name with no dot gives "".
    int i = n.lastIndexOf('.');
    return i < 0 ? "" : n.substring(i+1).toLowerCase(Locale.ROOT);
  }

  static String mime(String n) {
    // js, css and html are fixed so assets always get these types; other extensions go through the
    // platform table, and unknown ones become application/octet-stream.
    String e = ext(n);
    if(e.equals("js")) return "application/javascript";
    if(e.equals("css")) return "text/css";
    if(e.equals("html")) return "text/html";
    String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(e);
    return m != null ? m : "application/octet-stream";
  }

  /**
   * Matched against lower-cased directory names only, so "Android" and "Temp" are skipped too,
   * while files with these names are still indexed.
   */
  static final Set<String> SKIP = new HashSet<>(Arrays.asList(
    "android","data","obb",".thumbnails","cache",".cache","node_modules",
    ".git","lost+found",".trash",".recycle","temp","tmp"));

  // ---- indexing ----
  void index(boolean reuseCache) {
    // A second call while a build runs returns at once; the flag is cleared when the thread ends,
    // whether it succeeded or failed.
    if(indexing) return; indexing = true;
    new Thread(()-> {
      JSONArray files = new JSONArray();
      // One-element arrays act as mutable counters shared through the recursion of walk().
      int[] dirs = {0}; long[] lastMs = {0};
      // Emptied first, so requests for previously indexed paths get 404 until the rebuild re-adds
      // them.
      known.clear(); uriOf.clear();
      String mode;
      try {
        if(hasAll()) {
          mode = "all";
          File root = Environment.getExternalStorageDirectory();
          walk(root, files, dirs, lastMs, 0);
          // also walk the roots of other storage volumes
          for(File ext : getExternalFilesDirs(null)) {
            if(ext == null) continue;
            String p = ext.getAbsolutePath();
            // Cuts a volume root out of an app-specific directory, for example
            // "/storage/XXXX-XXXX/Android/data/<pkg>/files" gives "/storage/XXXX-XXXX". The
            // primary volume equals root and is not walked twice.
            int i = p.indexOf("/Android/");
            if(i > 0) {
              File other = new File(p.substring(0,i));
              if(!other.getAbsolutePath().equals(root.getAbsolutePath())) walk(other, files, dirs, lastMs, 0);
            }
          }
        } else {
          mode = "media";
          Uri coll = MediaStore.Files.getContentUri("external");
          String[] proj = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME,
                           MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.SIZE,
                           MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.MEDIA_TYPE};
          try (Cursor c = getContentResolver().query(coll, proj,
                 MediaStore.Files.FileColumns.SIZE+">0", null, null)) {
            if(c != null) {
              while(c.moveToNext()) {
                String name = c.getString(1); String data = c.getString(2);
                if(name == null) continue;
                long id = c.getLong(0); int mt = c.getInt(5);
                // The generic collection is the default, and the typed collections are used for
                // image, video and audio rows. An image row with id 42 becomes …/images/media/42.
                Uri contentUri = coll;
                if(mt == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                else if(mt == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                else if(mt == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                String uri = ContentUris.withAppendedId(contentUri, id).toString();
                // Rows without a DATA path get the synthetic path "/" plus the display name.
                String path = data != null ? data : "/"+name;
                // Excludes app-private directories and any path with a dot-prefixed segment,
                // mirroring the hidden-name rule of walk().
                if(path.contains("/Android/data/")) continue;
                if(path.contains("/.")) continue;
                add(files, name, path, c.getLong(3), 1000L*c.getLong(4), uri);
                // Reports every 200 rows; the directory count is always 0 in this mode.
                if(files.length()%200==0) progress(files.length(), 0);
              }
            }
          }
        }
        JSONObject out = new JSONObject();
        out.put("files", files); out.put("builtAt", System.currentTimeMillis()); out.put("mode", mode);
        try (Writer w = new OutputStreamWriter(
               new GZIPOutputStream(new FileOutputStream(cacheFile())), "UTF-8")) { w.write(out.toString()); }
        js("window.__indexed("+files.length()+","+quote(mode)+")");
      } catch(Exception e) { js("window.__indexErr("+quote(String.valueOf(e))+")"); }
      // Cleared only after the callback has been posted.
      indexing = false;
    }).start();
  }

  /**
   * The uri is optional; path is added to known only after its JSON entry is appended, and a
   * JSONException silently drops the file.
   */
  void add(JSONArray files, String name, String path, long size, long mtime, String uri) {
    try {
      JSONObject o = new JSONObject();
      o.put("name", name); o.put("path", path); o.put("ext", ext(name));
      o.put("size", size); o.put("mtime", mtime);
      if(uri != null) { o.put("uri", uri); uriOf.put(path, uri); }
      files.put(o); known.add(path);
    } catch(JSONException ignored) {}
  }

  /**
   * d is the number of directories listed so far (0 in media mode).
   */
  void progress(int n, int d) { js("window.__progress("+n+","+d+")"); }

  void walk(File dir, JSONArray files, int[] dirs, long[] lastMs, int depth) {
    // Stops below depth 25 or once more than 1,500,000 entries exist, which also bounds recursion.
    if(depth > 25 || files.length() > 1500000) return;
    File[] list = dir.listFiles();
    // Unreadable directories return null and are neither walked nor counted.
    if(list == null) return;
    dirs[0]++;
    for(File f : list) {
      String name = f.getName();
      if(name.startsWith(".")) continue;
      if(f.isDirectory() ) {
        if(!SKIP.contains(name.toLowerCase(Locale.ROOT)))
          walk(f, files, dirs, lastMs, depth+1);
      } else add(files, name, f.getAbsolutePath(), f.length(), f.lastModified(), null);
      long now = SystemClock.uptimeMillis();
      // Progress is throttled to one report per 250 ms of uptime; lastMs starts at 0, so the first
      // entry reports at once.
      if(now - lastMs[0] > 250) { lastMs[0] = now; progress(files.length(), dirs[0]); }
    }
  }

  void loadKnown() {
    // Any failure, such as a missing or corrupt cache, is swallowed and leaves the sets as far as
    // they were filled.
    try (Reader r = new InputStreamReader(new GZIPInputStream(new FileInputStream(cacheFile())), "UTF-8")) {
      StringBuilder b = new StringBuilder();
      char[] buf = new char[65536]; int n;
      while((n = r.read(buf)) > 0) b.append(buf, 0, n);
      JSONArray arr = new JSONObject(b.toString()).getJSONArray("files");
      for(int i=0;i<arr.length();i++) {
        // Only path and uri are taken from each cached row.
        JSONObject o = arr.getJSONObject(i); known.add(o.getString("path"));
        if(o.has("uri")) uriOf.put(o.getString("path"), o.getString("uri"));
      }
    } catch(Exception ignored) {}
  }

  // ---- writes to shared Download/Magnet ----
  static String safe(String s) {
    // Runs of path separators, reserved characters and control characters become one space, and
    // the result is trimmed and cut to 60 characters. "a/b:c" gives "a b c", and an all-space
    // input gives "Magnet".
    s = s.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]+", " ").trim();
    if(s.length() > 60) s = s.substring(0,60);
    return s.isEmpty() ? "Magnet" : s;
  }

  Uri shareUri(String path) {
    String uri = uriOf.get(path);
    // Without full access a MediaStore URI is shared; otherwise FileProvider builds one, and it
    // throws for paths outside its configured roots, which callers catch.
    if(uri != null && !hasAll()) return Uri.parse(uri);
    return FileProvider.getUriForFile(this, "dev.synoria.magnet.files", new File(path));
  }

  // returns OutputStream plus display path for results
  OutputStream newDownload(String subdir, String name, String mime, String[] displayOut) throws IOException {
    // With full access or before Android 10 the file is written directly, taking the first free
    // name: "a.zip", then "a (1).zip", then "a (2).zip". Otherwise a Downloads row is inserted
    // through MediaStore.
    if(hasAll() || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), subdir);
      // The result of mkdirs is ignored; a failure surfaces when FileOutputStream throws.
      dir.mkdirs();
      File out = new File(dir, name); int n=1;
      String body = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
      String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
      while(out.exists()) { out = new File(dir, body+" ("+n+")"+ext); n++; }
      displayOut[0] = out.getAbsolutePath();
      return new FileOutputStream(out);
    }
    ContentValues cv = new ContentValues();
    cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
    cv.put(MediaStore.Downloads.MIME_TYPE, mime);
    // Places the row under Download/<subdir>.
    cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS+"/"+subdir);
    Uri u = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
    if(u == null) throw new IOException("Could not create file");
    // The store may give the file a free name of its own, such as "a (1).zip"; that name is
    // reported.
    try (Cursor c = getContentResolver().query(u, new String[]{MediaStore.Downloads.DISPLAY_NAME}, null, null, null)) {
      if(c != null && c.moveToFirst()) name = c.getString(0);
    }
    displayOut[0] = "Download/"+subdir+"/"+name;
    return getContentResolver().openOutputStream(u);
  }

  static void copy(InputStream in, OutputStream out) throws IOException {
    // Neither stream is closed here; the callers own both.
    byte[] buf = new byte[65536]; int n;
    while((n = in.read(buf)) > 0) out.write(buf, 0, n);
  }

  @Override public void onRequestPermissionsResult(int c, String[] p, int[] g) {
    // The result arrays are ignored; the page rechecks through state().
    web.evaluateJavascript("window.__perm&&window.__perm()", null);
  }

  /**
   * Page scripts call these methods on the WebView's bridge thread, not the UI thread. Activity
   * work is therefore posted to ui, and long jobs run on their own threads.
   */
  class Bridge {
    /**
     * Returns {all, media, sdk, cached, indexing}, or "{}" if building the object fails.
     */
    @JavascriptInterface public String state() {
      try {
        JSONObject s = new JSONObject();
        s.put("all", hasAll()); s.put("media", hasMedia());
        s.put("sdk", Build.VERSION.SDK_INT);
        s.put("cached", cacheFile().exists());
        s.put("indexing", indexing);
        // Lazy reload: the first state() call after a restart fills the lookup sets from the
        // cache, unless an index that is running has just emptied them.
        if(!indexing && known.isEmpty() && cacheFile().exists()) loadKnown();
        return s.toString();
      } catch(Exception e) { return "{}"; }
    }
    @JavascriptInterface public void requestAll() {
      ui.post(()-> {
        try {
          // From Android 11 this opens the app's own all-files settings page; if that throws, the
          // generic list screen is opened instead.
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:"+getPackageName()));
            startActivity(i);
          } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
          }
        } catch(Exception e) {
          startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
      });
    }
    @JavascriptInterface public void requestMedia() {
      ui.post(()-> {
        // Request code 1; the result only triggers the page's __perm check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
          requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES,
              Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO}, 1);
        else requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
      });
    }
    @JavascriptInterface public void index(boolean c) { MainActivity.this.index(c); }
    @JavascriptInterface public String readText(String p) {
      // Unknown paths return the same empty string as an empty file.
      if(!known.contains(p)) return "";
      try (InputStream in = openIn(p)) {
        // Reads at most 200000 bytes, looping because a single read may return fewer. A multibyte
        // character cut at the limit decodes as a replacement character.
        byte[] buf = new byte[200000]; int n, total=0;
        while(total < buf.length && (n = in.read(buf, total, buf.length-total)) > 0) total += n;
        return new String(buf, 0, total, "UTF-8");
      } catch(Exception e) { return "Could not read file: "+e.getMessage(); }
    }
    @JavascriptInterface public int pdfPages(String p) {
      // Returns 0 for an unknown path and -1 when the file cannot be rendered.
      if(!known.contains(p)) return 0;
      try (ParcelFileDescriptor pfd = openPfd(p); PdfRenderer r = new PdfRenderer(pfd)) { return r.getPageCount(); }
      catch(Exception e) { return -1; }
    }
    @JavascriptInterface public String open(String p) {
      if(!known.contains(p)) return "unknown";
      try {
        Uri u = shareUri(p);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(u, mime(p));
        // The read grant lets the chosen app open the content or FileProvider URI.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(i, "Open with").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return "ok";
      } catch(Exception e) { return "No app can open this file"; }
    }
    @JavascriptInterface public String share(String pathsJson) {
      try {
        JSONArray arr = new JSONArray(pathsJson);
        ArrayList<Uri> uris = new ArrayList<>();
        String one = null;
        // Looks at no more than the first 500 entries and skips unknown paths; one keeps the last
        // accepted path for the single-file case.
        for(int i=0;i<arr.length() && i<500;i++) { String p = arr.getString(i); if(known.contains(p)) { uris.add(shareUri(p)); one = p; } }
        if(uris.isEmpty()) return "none";
        Intent i; String mime = "*/*";
        if(uris.size()==1) { i = new Intent(Intent.ACTION_SEND); i.putExtra(Intent.EXTRA_STREAM, uris.get(0)); mime = mime(one); }
        else { i = new Intent(Intent.ACTION_SEND_MULTIPLE); i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris); }
        i.setType(mime); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(i, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return "ok";
      } catch(Exception e) { return "Share failed: "+e.getMessage(); }
    }
    @JavascriptInterface public void copyAll(String cb, String pathsJson, String subfolder) {
      new Thread(()-> {
        // The subfolder is sanitised and always placed under Magnet/.
        String sub = "Magnet/"+safe(subfolder);
        int done = 0; String[] disp = {""};
        try {
          JSONArray arr = new JSONArray(pathsJson);
          for(int i=0;i<arr.length();i++) {
            String p = arr.getString(i); if(!known.contains(p)) continue;
            // a file that fails to copy is skipped
            try (InputStream in = openIn(p);
                 OutputStream out = newDownload(sub, new File(p).getName(), mime(p), disp)) {
              copy(in, out); done++;
            } catch(Exception ignored) {}
          }
          // cb is echoed back so the page can match the reply; the result JSON is passed as a
          // string for the page to parse.
          js("window.__cb("+quote(cb)+","+quote(new JSONObject().put("copied",done).put("dest","Download/"+sub).toString())+")");
        } catch(Exception e) { js("window.__cb("+quote(cb)+","+quote("{\"error\":"+quote(String.valueOf(e))+"}")+")"); }
      }).start();
    }
    /**
     * Writes one flat archive "Magnet - <name>.zip" into Download/Magnet and counts the entries
     * actually added.
     */
    @JavascriptInterface public void zip(String cb, String pathsJson, String name) {
      new Thread(()-> {
        try {
          JSONArray arr = new JSONArray(pathsJson);
          String[] disp = {""};
          Set<String> used = new HashSet<>();
          int files=0;
          try (ZipOutputStream z = new ZipOutputStream(new BufferedOutputStream(
                 newDownload("Magnet", "Magnet - "+safe(name)+".zip", "application/zip", disp)))) {
            for(int i=0;i<arr.length();i++) {
              String p = arr.getString(i); if(!known.contains(p)) continue;
              String fileName = new File(p).getName(), n = fileName; int c = 1;
              // Names are compared case-insensitively, so "a.jpg" then "A.JPG" become "a.jpg" and
              // "A (1).JPG".
              while(used.contains(n.toLowerCase(Locale.ROOT))) { n = (fileName.contains(".") ? fileName.substring(0,fileName.lastIndexOf('.')) : fileName)+" ("+(c++)+")"+(fileName.contains(".")?fileName.substring(fileName.lastIndexOf('.')):""); }
              used.add(n.toLowerCase(Locale.ROOT));
              // a file that fails to be added is skipped
              try (InputStream in = openIn(p)) {
                z.putNextEntry(new ZipEntry(n)); copy(in, z); z.closeEntry();
                files++;
              } catch(Exception ignored) {}
            }
          }
          // out is the full file path or "Download/Magnet/<name>", whichever newDownload() chose.
          js("window.__cb("+quote(cb)+","+quote(new JSONObject().put("files",files).put("out",disp[0]).toString())+")");
        } catch(Exception e) { js("window.__cb("+quote(cb)+","+quote("{\"error\":"+quote(String.valueOf(e))+"}")+")"); }
      }).start();
    }
  }
}
