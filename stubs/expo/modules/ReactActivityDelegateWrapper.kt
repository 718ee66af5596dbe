// Stand-in for Expo's ReactActivityDelegateWrapper: registers the modules that ExpoModulesPackageList
// lists, with the activity and its application, then starts the wrapped delegate.
package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import expo.modules.kotlin.AppContext

class ReactActivityDelegateWrapper(
    private val activity: ReactActivity,
    @Suppress("UNUSED_PARAMETER") isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
    override fun onCreate(savedInstanceState: Bundle?) {
        val appContext = AppContext(activity.applicationContext, activity)
        ExpoModulesPackageList.getModulesList().forEach { appContext.register(it.getDeclaredConstructor().newInstance()) }
        AppContext.current = appContext
        delegate.onCreate(savedInstanceState)
    }
}
