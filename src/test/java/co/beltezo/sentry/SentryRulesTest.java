package co.beltezo.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SentryRulesTest {

  @Test
  public void scrubberMasksInOrderAndKeepsJsPositions() {
    assertEquals("at (bundle.js:123456:98765) id <n>", Scrubber.clean("at (bundle.js:123456:98765) id 1234567"));
    assertEquals("https://x.io/u/<email> diag/< file> /sd/capturas_facial/< file>",
        Scrubber.clean("https://x.io/u/ana@example.com?s=123456 diag/log-998877.txt /sd/capturas_facial/f_00123.png"));
    assertNull(Scrubber.clean(null));
  }

  @Test
  public void tagValueIsScrubbedBeforeItIsCutAndNullsAreRefused() {
    assertEquals("x".repeat(60) + " <em", TagPolicy.value("mode", "x".repeat(60) + " ana@example.com"));
    assertNull(TagPolicy.value(null, "x"));
    assertNull(TagPolicy.value("mode", null));
    assertFalse(BreadcrumbPolicy.allows(null) || BreadcrumbPolicy.isOwn(null));
  }
}
