package co.beltezo.sentry;

import java.util.regex.Pattern;

/**
 * Purga de PII y datos crudos.
 * Toda cadena que entre al reporte pasa por acá.
 */
final class Scrubber {
  private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
  // Queda host+path; la query no sube.
  private static final Pattern QUERY = Pattern.compile("(https?://[^\\s?#]+)\\?[^\\s#]*");
  // Nombre de archivo bajo fotos/, fotosfix/ o diag/.
  private static final Pattern PHOTO_FILE = Pattern.compile("((?<![\\w.-])(?:fotos|fotosfix|diag)/)[^\\s/'\"()]+");
  // Nombre de archivo dentro de una carpeta cuyo nombre contiene "facial".
  private static final Pattern FACIAL_FILE = Pattern.compile("((?:^|(?<=[\\s'\"(=:/]))[^\\s'\"()]*facial[^\\s/'\"()]*/)[^\\s/'\"()]+");
  // 5+ dígitos seguidos, sin tocar números de línea/columna de los stacks JS.
  private static final Pattern DIGITS = Pattern.compile("(?<!\\d)(?<!\\.js:)(?<!\\.js:\\d{1,9}:)\\d{5,}");

  private Scrubber() {}

  /**
   * Order matters: emails are masked before URLs lose their query, and DIGITS runs last so digits
   * inside masked file names are already gone. Null passes through as null.
   */
  static String clean(String s) {
    if (s == null) return null;
    s = EMAIL.matcher(s).replaceAll("<email>");
    s = QUERY.matcher(s).replaceAll("$1");
    s = PHOTO_FILE.matcher(s).replaceAll("$1< file>");
    s = FACIAL_FILE.matcher(s).replaceAll("$1< file>");
    s = DIGITS.matcher(s).replaceAll("<n>");
    return s;
  }
}
