/*
 * Kroll external-module bootstrap entry point that delegates entirely to the native
 * nativeBootstrap method.
 */
package co.beltezo.sentry;

import org.appcelerator.kroll.KrollExternalModule;

public class TiModuleBootstrap implements KrollExternalModule {

  @Override
  public void bootstrap() {
    nativeBootstrap();
  }

  private native void nativeBootstrap();
}
