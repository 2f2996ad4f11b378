/* Stand-in for React Native (host program): only the members this app calls. */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Events emitted to JS go to the emitter that whoever plays the JS side hands in. */
public class ReactApplicationContext extends ContextWrapper {
  private final List<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArrayList<>();
  private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter;

  public ReactApplicationContext(Context base, DeviceEventManagerModule.RCTDeviceEventEmitter emitter) {
    super(base);
    this.emitter = emitter;
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    // Kept but never called, unlike React Native's lifecycle.
    lifecycleEventListeners.add(listener);
  }

  public <T> T getJSModule(Class<T> moduleInterface) {
    return moduleInterface.cast(emitter);
  }
}
