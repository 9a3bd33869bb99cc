/*
 * Supplies the module's bundled JavaScript by reading it from the app assets under
 * Resources/<module id>/.
 */
package co.beltezo.sentry;

import org.appcelerator.kroll.common.KrollSourceCodeProvider;
import org.appcelerator.kroll.util.KrollAssetHelper;

public class CommonJsSourceProvider implements KrollSourceCodeProvider {

  @Override
  public String getSourceCode() {
    return getSourceCode(BuildConfig.TI_MODULE_ID);
  }

  @Override
  public String getSourceCode(String moduleId) {
    // A request for "${moduleid}/<module id>" maps to the module's own file, and other ids are
    // read as given.
    String id = (moduleId.equals("${moduleid}/" + BuildConfig.TI_MODULE_ID))
        ? BuildConfig.TI_MODULE_ID : moduleId;
    return KrollAssetHelper.readAsset("Resources/" + BuildConfig.TI_MODULE_ID + "/" + id + ".js");
  }
}
