/*
 * Starts crash reporting at app creation and sends every breadcrumb and event through Scrubber.
 * start reads sentry.dsn and stops if it is blank. Otherwise it configures the Android SDK with a
 * breadcrumb filter and a pre-send hook, and both reuse the private clean helper. Any throwable
 * raised during setup is caught and only logged.
 */
package co.beltezo.sentry;

import io.sentry.Breadcrumb;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.protocol.Message;
import io.sentry.protocol.SentryException;
import io.sentry.protocol.User;

import java.util.ArrayList;
import java.util.Map;

import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

/**
 * Arranque y ganchos del reporte de cierres.
 */
final class SentryBoot {
  private static final String TAG = "BeltezoSentry";

  private SentryBoot() {}

  static void start(TiApplication app) {
    try {
      // The empty default plus the null check make a missing or whitespace-only property switch
      // reporting off.
      final String rawDsn = app.getAppProperties().getString("sentry.dsn", "");
      if (rawDsn == null || rawDsn.trim().isEmpty()) {
        Log.i(TAG, "sin sentry.dsn: reporte de cierres apagado");
        return;
      }
      final String dsn = rawDsn.trim();
      final String release = app.getAppInfo().getId() + "@" + app.getAppInfo().getVersion();
    SentryAndroid.init(app, (SentryAndroidOptions o) -> {
      o.setDsn(dsn);
      o.setRelease(release);
      o.setEnvironment("production");
      o.setSendDefaultPii(false);

      // Sin capturas de pantalla ni replay.
      o.setAttachScreenshot(false);
      o.setAttachViewHierarchy(false);
      // Zero rates for both session and on-error sampling record no replays.
      o.getSessionReplay().setSessionSampleRate(0.0);
      o.getSessionReplay().setOnErrorSampleRate(0.0);

      // Envío de logs apagado.
      o.getLogs().setEnabled(false);

      // Sin trazas de rendimiento.
      o.setTracesSampleRate(null);

      // Sin breadcrumbs ni trazas de interacción del usuario.
      o.setEnableUserInteractionBreadcrumbs(false);
      o.setEnableUserInteractionTracing(false);
      // Sin extras en los breadcrumbs de eventos del sistema.
      o.setEnableSystemEventBreadcrumbsExtras(false);

      // ANRs y cierres nativos.
      o.setAnrEnabled(true);
      o.setEnableNdk(true);
      // Sesiones → crash-free rate.
      o.setEnableAutoSessionTracking(true);
      // Caps the envelopes the SDK keeps cached on disk at 100.
      o.setMaxCacheItems(100);

      // Returning null drops the breadcrumb, and allowed ones are scrubbed in place before being
      // kept.
      o.setBeforeBreadcrumb((crumb, hint) -> {
        // Cualquier categoría fuera de la lista, fuera.
        if (!BreadcrumbPolicy.allows(crumb.getCategory())) return null;
        return clean(crumb);
      });

      o.setBeforeSend((event, hint) -> {
        Message m = event.getMessage();
        if (m != null) {
          m.setFormatted(Scrubber.clean(m.getFormatted()));
          m.setMessage(Scrubber.clean(m.getMessage()));
          // Params are cleared because they are not scrubbed and could carry raw values.
          m.setParams(null);
        }
        if (event.getExceptions() != null) {
          for (SentryException ex : event.getExceptions()) {
            ex.setValue(Scrubber.clean(ex.getValue()));
          }
        }
        if (event.getBreadcrumbs() != null) {
          for (Breadcrumb b : event.getBreadcrumbs()) clean(b);
        }
        Map<String, Object> extras = event.getExtras();
        if (extras != null) {
          // Iterates over a copy of the keys since entries are replaced or removed inside the
          // loop.
          for (String k : new ArrayList<>(extras.keySet())) {
            Object v = extras.get(k);
            // Only string extras survive, scrubbed, and any other type is dropped.
            if (v instanceof String) event.setExtra(k, Scrubber.clean((String) v));
            else event.removeExtra(k);
          }
        }
        User user = event.getUser();
        if (user != null) {
          // Replaces the user with one holding only the original id.
          User minimal = new User();
          minimal.setId(user.getId());
          event.setUser(minimal);
        }
        event.setRequest(null);
        return event;
      });
    });
    } catch (Throwable t) {
      // El reporte de cierres nunca debe tirar la app: cualquier fallo
      // de init sólo se registra.
      Log.w(TAG, "init: " + t.getClass().getSimpleName());
    }
  }

  /**
   * Scrubs a breadcrumb's message and its string data values in place, leaves other values
   * untouched, and returns the same instance.
   */
  private static Breadcrumb clean(Breadcrumb b) {
    b.setMessage(Scrubber.clean(b.getMessage()));
    Map<String, Object> data = b.getData();
    if (data != null) {
      for (String k : new ArrayList<>(data.keySet())) {
        Object v = data.get(k);
        if (v instanceof String) data.put(k, Scrubber.clean((String) v));
      }
    }
    return b;
  }
}
