// Stand-in for Expo's SplashScreenManager: a plain splash view, shown until the app's root view
// replaces it.
package expo.modules.splashscreen

import android.app.Activity
import android.view.View

object SplashScreenManager {
    fun registerOnActivity(activity: Activity) {
        activity.setContentView(View(activity))
    }
}
