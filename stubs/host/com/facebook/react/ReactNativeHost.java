/* Stand-in for React Native (host program): only the members this app calls. */
package com.facebook.react;

import android.app.Application;
import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  public Application getApplication() {
    return application;
  }

  public abstract List<ReactPackage> getPackages();

  public abstract String getJSMainModuleName();

  public abstract boolean getUseDeveloperSupport();
}
