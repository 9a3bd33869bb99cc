/*
 * Robolectric tests of the Sentry module against a local SentryServer that collects every
 * envelope. Each reporting test first writes sentry.dsn and calls onAppCreate through start.
 * events() then flushes the SDK and keeps only the envelopes that carry an event, so assertions
 * see exactly what left the app. Other tests call the scrubbing and policy helpers, the CommonJS
 * source provider and the native bootstrap directly. @After closes the SDK and stops the server,
 * so each test starts from a clean state.
 */
package co.beltezo.sentry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.protocol.Request;
import io.sentry.protocol.User;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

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

  /**
   * Needed because the SentryServer field initializer throws IOException, and Java requires every
   * constructor to declare checked exceptions thrown by field initializers.
   */
  public SentryModuleTest() throws IOException {}

  @After
  public void stop() {
    Sentry.close();
    server.stop();
  }

  /**
   * commit() writes the DSN synchronously, so onAppCreate reads the new value.
   */
  private void start(String dsn) {
    TiApplication.getInstance().getAppProperties().edit().putString("sentry.dsn", dsn).commit();
    SentryModule.onAppCreate(TiApplication.getInstance());
  }

  private List<String> events() {
    // Waits up to 5 s for queued envelopes to reach the server before they are read.
    Sentry.flush(5000);
    // Envelopes without an event item are dropped, so counts and indexes refer to captured events
    // only.
    return server.envelopes().stream().filter(e -> e.contains("\"type\":\"event\"")).collect(Collectors.toList());
  }

  private void captureJsError(String message, String stack) {
    KrollDict err = new KrollDict();
    err.put("message", message);
    err.put("stack", stack);
    module.captureJsError(err);
  }

  private static void assertHas(String text, String... parts) {
    for (String part : parts) assertTrue(text, text.contains(part));
  }

  @Test
  public void reportingStartsOnlyWithADsn() {
    start("");
    assertFalse(module.isEnabled());
    // onAppCreate can be called again, and a real DSN then turns reporting on.
    start(server.dsn());
    assertTrue(module.isEnabled());
  }

  @Test
  public void jsErrorArrivesScrubbedWithOwnBreadcrumbs() {
    start(server.dsn());
    module.breadcrumb("capture", "photo for ana@example.com");
    module.breadcrumb("network.event", "not from JS");
    // Capturing a null error sends nothing; the event count of one proves it.
    module.captureJsError(null);
    captureJsError("For ana@example.com at https://x.io/v1?token=abc on fotos/IMG_2026.jpg id 12345678",
        "at upload (app.js:120:15) ana@example.com");
    List<String> events = events();
    assertEquals(1, events.size());
    // Expected: emails become <email>, the URL loses its query string, the file name becomes "<
    // file>", the eight-digit number becomes <n>, and the stack goes to a scrubbed js_stack.
    assertHas(events.get(0), "\"type\":\"JSError\",\"value\":\"For <email> at https://x.io/v1 on fotos/< file>",
        " id <n>\"", "\"js_stack\":\"at upload (app.js:120:15) <email>\"", "\"origin\":\"js\"",
        "\"message\":\"photo for <email>\",\"data\":{},\"category\":\"capture\"");
    // The "network.event" breadcrumb is not among the module's own, so it never reaches the event.
    assertFalse(events.get(0).contains("not from JS"));
  }

  @Test
  public void setTagKeepsToTheAllowlist() {
    start(server.dsn());
    module.setTag("mode", "for ana@example.com");
    module.setTag("gate", "ana@example.com");
    // 70 characters are expected to arrive cut to 64.
    module.setTag("capture_stage", "x".repeat(70));
    module.setTag("user", "not allowed");
    captureJsError("first", "");
    // An empty value removes the tag, so the second event has no "mode".
    module.setTag("mode", "");
    captureJsError("second", "");
    List<String> events = events();
    assertHas(events.get(0), "\"mode\":\"for <email>\"", "\"gate\":\"ana@example.com\"",
        "\"capture_stage\":\"" + "x".repeat(64) + "\"");
    // "user" is outside the allowlist, so its value never appears.
    assertFalse(events.get(0).contains("not allowed") || events.get(1).contains("\"mode\""));
  }

  @Test
  public void javaCrashTestIsReportedByTheCrashHandler() {
    start(server.dsn());
    module.crashTest("java");
    // crashTest posts a throw to the main looper; idling it makes Robolectric rethrow it into the
    // test.
    RuntimeException crash = assertThrows(RuntimeException.class, () -> shadowOf(Looper.getMainLooper()).idle());
    // Robolectric hands the test what a device hands the thread's handler.
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
    // "handled":false shows that the report came from the uncaught-exception handler.
    assertHas(events().get(0), "\"value\":\"Prueba de reporte de cierres\"", "\"handled\":false");
  }

  @Test
  public void everyEventAndBreadcrumbIsScrubbedBeforeItLeaves() {
    start(server.dsn());
    Sentry.addBreadcrumb(Breadcrumb.http("https://x.io", "GET"));
    SentryEvent event = new SentryEvent();
    event.setExtra("count", 42);
    event.setExtra("note", "call 5551234567");
    User user = new User();
    user.setId("u1");
    user.setEmail("ana@example.com");
    event.setUser(user);
    event.setRequest(new Request());
    Sentry.captureEvent(event);
    String sent = events().get(0);
    // Only the string extra survives, scrubbed; the numeric "count" is dropped and the user keeps
    // only its id.
    assertHas(sent, "\"extra\":{\"note\":\"call <n>\"}", "\"user\":{\"id\":\"u1\"}");
    // The request block and the http breadcrumb are both removed before sending.
    assertFalse(sent.contains("\"request\"") || sent.contains("\"category\":\"http\""));
  }

  @Test
  public void sourceProviderReadsTheModuleJsFromAssets() {
    CommonJsSourceProvider provider = new CommonJsSourceProvider();
    // The "${moduleid}/" prefixed form and the plain module id give the same asset; an unknown id
    // gives null.
    assertEquals("exports.hello = \"sentry\";\n", provider.getSourceCode("${moduleid}/co.beltezo.sentry"));
    assertEquals(provider.getSourceCode(), provider.getSourceCode("co.beltezo.sentry"));
    assertNull(provider.getSourceCode("missing"));
  }

  @Test
  public void bootstrapRunsOnceTheNativeHalfIsLoaded() {
    System.load(new File("target/libtibootstrap.so").getAbsolutePath());
    // Passes as long as the native library loads and bootstrap throws nothing.
    new TiModuleBootstrap().bootstrap();
  }

  @Test
  public void scrubberMasksInOrderAndKeepsJsPositions() {
    // Numbers after ".js:" are kept as positions, while the seven-digit id becomes <n>.
    assertEquals("at (bundle.js:123456:98765) id <n>", Scrubber.clean("at (bundle.js:123456:98765) id 1234567"));
    assertEquals("https://x.io/u/<email> diag/< file> /sd/capturas_facial/< file>",
        Scrubber.clean("https://x.io/u/ana@example.com?s=123456 diag/log-998877.txt /sd/capturas_facial/f_00123.png"));
    assertNull(Scrubber.clean(null));
  }

  @Test
  public void tagValueIsScrubbedBeforeItIsCutAndNullsAreRefused() {
    // Scrubbing before cutting: 60 x's plus " <email>" is 68 characters, cut to 64 gives " <em".
    // Cutting first would have left part of the raw address.
    assertEquals("x".repeat(60) + " <em", TagPolicy.value("mode", "x".repeat(60) + " ana@example.com"));
    assertNull(TagPolicy.value(null, "x"));
    assertNull(TagPolicy.value("mode", null));
    assertFalse(BreadcrumbPolicy.allows(null) || BreadcrumbPolicy.isOwn(null));
  }
}
