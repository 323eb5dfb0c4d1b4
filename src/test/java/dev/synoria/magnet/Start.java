/*
 * A runner for trying the app by hand, without assertions. Every regular file under -Droot is
 * copied in through Phone.put, so each one is also listed in MediaStore. It then reads the calls
 * file line by line, and each line's first word picks a grant, a restart, a GET, a back press or a
 * bridge method by name; the rest of the line is its argument. For each line it prints the scripts
 * the app evaluated, the activities it started and any new permission request.
 */
package dev.synoria.magnet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app on a phone whose storage holds a copy of the folder -Droot, then runs the page's
 * calls in the file -Dcalls, one line at a time, and prints what the app did. Not a test:
 * mvn -q test -Dtest=Start -Droot=example/storage -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  /**
   * Built inside the test method, so Robolectric's environment exists when Phone sets up storage
   * and MediaStore.
   */
  Phone phone;
  /**
   * Counts fetched bodies, so each GET writes the next file, 1.out, 2.out and so on, under
   * target/start.
   */
  int saved;

  @Test public void run() throws Exception {
    phone = new Phone();
    Path from = Paths.get(System.getProperty("root"));
    List<Path> given;
    // Files.walk also yields folders; only regular files are copied.
    try (Stream<Path> s = Files.walk(from)) { given = s.filter(Files::isRegularFile).toList(); }
    for (Path p : given) phone.put(from.relativize(p).toString(), Files.readAllBytes(p));
    phone.start();
    System.out.println("storage: " + phone.root);
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      // Storage gets a new folder on every run, so the calls file writes {root} where it needs
      // absolute paths.
      line = line.trim().replace("{root}", phone.root.getPath());
      if (line.isEmpty() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      String[] words = line.split(" ", 2);
      // A line holding only a method name calls that method with no arguments, because its rest
      // defaults to an empty JSON array.
      String rest = words.length > 1 ? words[1] : "[]";
      // Kept before the call so that a request object different by identity afterwards shows a new
      // permission request.
      Object asked = shadowOf(phone.app.get()).getLastRequestedPermission();
      for (String js : phone.run(() -> call(words[0], rest))) System.out.println("  js: " + js);
      ShadowActivity act = shadowOf(phone.app.get());
      // Drains the queue of started activities, so each one is printed once, under the line that
      // started it.
      for (Intent i; (i = act.getNextStartedActivity()) != null; ) System.out.println("  started: " + describe(i));
      ShadowActivity.PermissionsRequest req = act.getLastRequestedPermission();
      if (req != null && req != asked) System.out.println("  requested: " + String.join(", ", req.requestedPermissions));
    }
  }

  void call(String word, String rest) {
    try {
      // "grant all" grants all-files access; grant with any other rest grants the media
      // permissions.
      if (word.equals("grant")) { if (rest.equals("all")) phone.grantAll(); else phone.grantMedia(); }
      else if (word.equals("restart")) { phone.app.pause().stop().destroy(); phone.start(); }
      else if (word.equals("GET")) get(rest);
      else if (word.equals("back")) {
        phone.app.get().onBackPressed();
        // The rest of the line stands in for the page's answer, "true" or "false", to the back
        // question.
        phone.web().getLastEvaluatedJavascriptCallback().onReceiveValue(rest);
        System.out.println("  finishing: " + phone.app.get().isFinishing());
      } else {
        JSONArray args = new JSONArray(rest);
        Object bridge = phone.bridge();
        for (Method m : bridge.getClass().getMethods()) {
          // The first public bridge method with this name and this count of arguments is called.
          if (!m.getName().equals(word) || m.getParameterCount() != args.length()) continue;
          Object[] values = new Object[args.length()];
          for (int i = 0; i < values.length; i++)
            values[i] = m.getParameterTypes()[i] == String.class ? String.valueOf(args.get(i)) : args.get(i);
          System.out.println("  returned: " + m.invoke(bridge, values));
          return;
        }
        System.out.println("  no such call");
      }
    } catch (Exception e) { System.out.println("  failed: " + e); }
  }

  void get(String url) throws Exception {
    WebResourceResponse r = phone.get(url);
    // The WebViewClient returns null for requests it leaves to the WebView.
    if (r == null) { System.out.println("  null: not the app's request"); return; }
    byte[] body = Phone.body(r);
    File out = new File("target/start/" + (++saved) + ".out").getAbsoluteFile();
    out.getParentFile().mkdirs();
    Files.write(out.toPath(), body);
    // A response built without a status code reads 0 here and is printed as 200.
    System.out.println("  " + (r.getStatusCode() == 0 ? 200 : r.getStatusCode()) + " " + r.getMimeType()
        + " " + body.length + " bytes -> " + out);
    if (r.getMimeType().startsWith("text/") || r.getMimeType().endsWith("json"))
      new String(body).lines().limit(3).forEach(l -> System.out.println("  | " + (l.length() > 160 ? l.substring(0, 160) + "…" : l)));
  }

  static String describe(Intent i) {
    List<String> s = new ArrayList<>(List.of(String.valueOf(i.getAction())));
    if (i.getType() != null) s.add("type=" + i.getType());
    if (i.getData() != null) s.add("data=" + i.getData());
    if (i.getExtras() != null && i.getExtras().get(Intent.EXTRA_STREAM) != null) s.add("stream=" + i.getExtras().get(Intent.EXTRA_STREAM));
    Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    // A chooser's inner intent is described the same way, recursively.
    if (inner != null) s.add("chooser of: " + describe(inner));
    return String.join(" ", s);
  }
}
