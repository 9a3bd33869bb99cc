package co.beltezo.sentry;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.valueOf("false");
  public static final String LIBRARY_PACKAGE_NAME = "co.beltezo.sentry";
  public static final String BUILD_TYPE = "release";
  public static final String TI_MODULE_ID = "co.beltezo.sentry";
  public static final String TI_MODULE_NAME = "sentry";
  public static final String TI_MODULE_DESCRIPTION = "Reporte de cierres con Sentry para Checkpoint";
  public static final String TI_MODULE_VERSION = "1.0.0";
  public static final String TI_MODULE_AUTHOR = "Example Author";
  public static final String TI_MODULE_COPYRIGHT = "Copyright (c) 2026 Example Co";
  public static final String TI_MODULE_LICENSE = "Propietario";
}
