/*
 * Checks MainActivity under Robolectric: its theme, that the delegate's React context holds both
 * native modules with the activity as current, and how a back press behaves at different platform
 * levels. Tests pose as API 30 or 35 by overwriting SDK_INT through reflection. restoreSdk puts
 * back the level read at construction after each test.
 */
package com.calrodor.nolimit

import android.os.Build
import com.calrodor.nolimit.ping.PingProbeModule
import com.calrodor.nolimit.vpn.TunnelVpnModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val sdk = Build.VERSION.SDK_INT
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @After
    fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

    @Test
    fun startsWithThemeAndBothModules() {
        assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
        val context = activity.reactActivityDelegate.currentReactContext!!
        assertTrue(context.getNativeModule("PingProbe") is PingProbeModule)
        assertTrue(context.getNativeModule("TunnelVpn") is TunnelVpnModule)
        assertEquals(activity, context.currentActivity)
    }

    @Test
    fun backPressOnAndroid11MovesTaskBack() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        // At API 30 the root activity of a task is moved to the back rather than finished.
        activity.onBackPressed()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backPressFinishesNonRootOnAndroid11AndAnyAbove() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        // Once it is no longer the task root, the same press finishes it.
        shadowOf(activity).setIsTaskRoot(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        // A new activity is a task root again; at API 35 even a root activity is finished.
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        root.onBackPressed()
        assertFalse(shadowOf(root).isTaskMovedToBack)
        assertTrue(root.isFinishing)
    }
}
