package co.beltezo.sentry;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Allowlist de tags que acepta el puente nativo. Todo valor pasa por
 * Scrubber, salvo el de las claves crudas, y se corta en 64 caracteres.
 */
final class TagPolicy {
  static final int MAX = 64;

  private static final Set<String> KEYS = new HashSet<>(Arrays.asList(
      "mode", "event", "gate", "gate_type", "facial_pipeline", "capture_stage"));

  // Claves cuyo valor no pasa por Scrubber.
  private static final Set<String> RAW = new HashSet<>(Arrays.asList(
      "event", "gate"));

  private TagPolicy() {}

  // Devuelve el valor a publicar o null si la clave no está permitida.
  static String value(String key, String value) {
    // An empty string passes through, and setTag reads it as removal.
    if (key == null || value == null || !KEYS.contains(key)) return null;
    String v = RAW.contains(key) ? value : Scrubber.clean(value);
    // The cut applies after scrubbing; a 70-character result keeps only its first 64.
    if (v.length() > MAX) return v.substring(0, MAX);
    return v;
  }
}
