package co.beltezo.sentry;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Categorías de breadcrumbs: las que JS puede registrar por sí mismo
 * (OWN) y las que pasan el filtro del SDK (ALLOWED).
 */
final class BreadcrumbPolicy {
  /**
   * Every OWN category must also appear in ALLOWED, or breadcrumbs added from JS are dropped by
   * the SDK filter.
   */
  private static final Set<String> OWN = new HashSet<>(Arrays.asList(
      "capture", "facial"));

  private static final Set<String> ALLOWED = new HashSet<>(Arrays.asList(
      "app.lifecycle", "ui.lifecycle", "network.event", "device.event",
      "capture", "facial"));

  private BreadcrumbPolicy() {}

  /**
   * A null category is never allowed.
   */
  static boolean allows(String category) {
    return category != null && ALLOWED.contains(category);
  }

  static boolean isOwn(String category) {
    return category != null && OWN.contains(category);
  }
}
