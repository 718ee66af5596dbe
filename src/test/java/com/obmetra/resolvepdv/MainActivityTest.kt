/*
 * Launches MainActivity under Robolectric and checks what launching leaves behind: the root view,
 * the registered modules and the AppContext. It also checks how the back button behaves on either
 * side of API 30.
 */
package com.obmetra.resolvepdv

import android.os.Build
import android.view.ViewGroup
import android.widget.TextView
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun launchShowsMainAfterSplashAndRegistersModules() {
        val activity = launch()
        // The splash view, registered first, has been replaced by the root view of "main".
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        assertEquals("main", root.text)
        val appContext = AppContext.current!!
        // The order is ExpoModulesPackageList's, and it is kept because AppContext stores modules
        // in a linked map.
        assertEquals(listOf("CieloDeepLink", "ElginPrinter"), appContext.modules.keys.toList())
        assertSame(activity, appContext.currentActivity)
        // reactContext is expected to be the Application itself, which is what an activity's
        // applicationContext returns.
        assertSame(activity.application, appContext.reactContext)
    }

    @Test
    fun backMovesTaskToBackUpToApi30AndFinishesAbove() {
        val sdk = Build.VERSION.SDK_INT
        try {
            // SDK_INT is a static field changed here by reflection, so the finally block restores
            // it for later tests in the same JVM.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
            val old = launch()
            old.onBackPressed()
            // At 30, back moves the task to the back and the activity survives; at 31, the default
            // back press finishes it.
            assertFalse(old.isFinishing)

            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 31)
            val new = launch()
            new.onBackPressed()
            assertTrue(new.isFinishing)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
