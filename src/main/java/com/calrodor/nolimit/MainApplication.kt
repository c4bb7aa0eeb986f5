/*
 * Makes the application a React Native host whose one package, NoLimitPackage, supplies the app's
 * native modules, each built on the React context that the host passes in.
 */
package com.calrodor.nolimit

import android.app.Application
import com.calrodor.nolimit.ping.PingProbeModule
import com.calrodor.nolimit.vpn.TunnelVpnModule
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(NoLimitPackage())
  }
}

/** The app's own native modules, which JavaScript reaches as PingProbe and TunnelVpn. */
class NoLimitPackage : ReactPackage {
  /**
   * Tests pick a module by its position and take element 1 as the TunnelVpnModule, so this order
   * matters.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(PingProbeModule(reactContext), TunnelVpnModule(reactContext))
}
