package tech.solrero

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class XpointPackage : ReactPackage {
    /**
     * Both modules are registered; the app start test finds them as Xpoint and XpointModernBridge.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(XpointModule(reactContext), XpointModernBridge(reactContext))
}
