/* Stand-in for Expo (host program): only the members this app calls. */
package expo.modules;

import android.app.Application;
import android.content.Context;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import java.util.List;

public class ReactNativeHostWrapper extends ReactNativeHost {
  private final ReactNativeHost host;

  public ReactNativeHostWrapper(Application application, ReactNativeHost host) {
    super(application);
    this.host = host;
  }

  @Override
  public List<ReactPackage> getPackages() {
    return host.getPackages();
  }

  @Override
  public String getJSMainModuleName() {
    return host.getJSMainModuleName();
  }

  @Override
  public boolean getUseDeveloperSupport() {
    return host.getUseDeveloperSupport();
  }

  /** The JS engine does not load on the JVM: the host is a plain handle. */
  public static ReactHost createReactHost(Context context, ReactNativeHost reactNativeHost) {
    return new ReactHost() {};
  }
}
