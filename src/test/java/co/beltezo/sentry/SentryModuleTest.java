package co.beltezo.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.protocol.Message;
import io.sentry.protocol.Request;
import io.sentry.protocol.User;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.TiApplication;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sentryserver.SentryServer;

@RunWith(RobolectricTestRunner.class)
public class SentryModuleTest {
  private final SentryServer server = new SentryServer(0, envelope -> {});
  private final SentryModule module = new SentryModule();

  public SentryModuleTest() throws IOException {}

  @After
  public void stop() {
    Sentry.close();
    server.stop();
  }

  /** The host's part: the app's sentry.dsn setting, then onAppCreate. */
  private void start(String dsn) {
    TiApplication.getInstance().getAppProperties().edit().putString("sentry.dsn", dsn).commit();
    SentryModule.onAppCreate(TiApplication.getInstance());
  }

  /** Each event the server has taken. */
  private List<String> events() {
    Sentry.flush(5000);
    List<String> events = new ArrayList<>();
    for (String envelope : server.envelopes()) {
      String[] lines = envelope.split("\n");
      for (int i = 1; i < lines.length; i++) {
        if (lines[i - 1].contains("\"type\":\"event\"")) events.add(lines[i]);
      }
    }
    return events;
  }

  private void captureJsError(String message, String stack) {
    KrollDict err = new KrollDict();
    err.put("message", message);
    err.put("stack", stack);
    module.captureJsError(err);
  }

  private static void assertHas(String text, String... parts) {
    for (String part : parts) assertTrue(part + " in " + text, text.contains(part));
  }

  @Test
  public void reportingStartsOnlyWithADsn() {
    start("");
    assertFalse(module.isEnabled());
    start(server.dsn());
    assertTrue(module.isEnabled());
  }

  @Test
  public void jsErrorArrivesScrubbedWithOriginTag() {
    start(server.dsn());
    module.captureJsError(null);
    captureJsError("Failed for ana@example.com at https://api.example.com/v1?token=abc on fotos/IMG_2026.jpg id 12345678",
        "at upload (app.js:120:15) ana@example.com");
    List<String> events = events();
    assertEquals(1, events.size());
    assertHas(events.get(0),
        "\"type\":\"JSError\",\"value\":\"Failed for <email> at https://api.example.com/v1 on fotos/< file>",
        " id <n>\"", "\"js_stack\":\"at upload (app.js:120:15) <email>\"", "\"origin\":\"js\"");
  }

  @Test
  public void onlyOwnBreadcrumbsAreAddedScrubbed() {
    start(server.dsn());
    module.breadcrumb("capture", "photo for bob@example.com");
    module.breadcrumb("network.event", "not from JS");
    captureJsError("boom", "");
    String event = events().get(0);
    assertHas(event, "\"message\":\"photo for <email>\",\"data\":{},\"category\":\"capture\"");
    assertFalse(event, event.contains("not from JS"));
  }

  @Test
  public void setTagKeepsToTheAllowlist() {
    start(server.dsn());
    module.setTag("mode", "kiosk bob@example.com");
    module.setTag("gate", "gate bob@example.com");
    module.setTag("capture_stage", "x".repeat(70));
    module.setTag("user", "not allowed");
    captureJsError("first", "");
    module.setTag("mode", "");
    captureJsError("second", "");
    List<String> events = events();
    assertHas(events.get(0), "\"mode\":\"kiosk <email>\"", "\"gate\":\"gate bob@example.com\"",
        "\"capture_stage\":\"" + "x".repeat(64) + "\"");
    assertFalse(events.get(0).contains("not allowed") || events.get(1).contains("\"mode\""));
  }

  @Test
  public void javaCrashTestIsReportedByTheCrashHandler() {
    start(server.dsn());
    module.crashTest("java");
    RuntimeException crash = assertThrows(RuntimeException.class, () -> shadowOf(Looper.getMainLooper()).idle());
    // Robolectric hands the throwable to the test; on a device the thread's handler gets it.
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
    assertHas(events().get(0), "\"type\":\"RuntimeException\",\"value\":\"Prueba de reporte de cierres\"",
        "\"handled\":false");
  }

  @Test
  public void everyEventAndBreadcrumbIsScrubbedBeforeItLeaves() {
    start(server.dsn());
    Sentry.addBreadcrumb(Breadcrumb.http("https://example.com", "GET"));
    SentryEvent event = new SentryEvent();
    Message message = new Message();
    message.setFormatted("sent to bob@example.com");
    message.setParams(List.of("bob@example.com"));
    event.setMessage(message);
    event.setExtra("count", 42);
    event.setExtra("note", "call 5551234567");
    User user = new User();
    user.setId("u1");
    user.setEmail("bob@example.com");
    event.setUser(user);
    event.setRequest(new Request());
    Sentry.captureEvent(event);
    String sent = events().get(0);
    assertHas(sent, "\"message\":{\"formatted\":\"sent to <email>\"}", "\"extra\":{\"note\":\"call <n>\"}",
        "\"user\":{\"id\":\"u1\"}");
    assertFalse(sent, sent.contains("\"request\"") || sent.contains("\"category\":\"http\""));
  }

  @Test
  public void sourceProviderReadsTheModuleJsFromAssets() {
    CommonJsSourceProvider provider = new CommonJsSourceProvider();
    assertEquals("exports.hello = \"sentry\";\n", provider.getSourceCode("${moduleid}/co.beltezo.sentry"));
    assertEquals(provider.getSourceCode(), provider.getSourceCode("co.beltezo.sentry"));
    assertNull(provider.getSourceCode("missing"));
  }

  @Test
  public void bootstrapRunsOnceTheNativeHalfIsLoaded() {
    System.load(new File("target/libtibootstrap.so").getAbsolutePath());
    new TiModuleBootstrap().bootstrap();
  }
}
