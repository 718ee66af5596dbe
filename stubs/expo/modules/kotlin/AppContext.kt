// Stand-in for Expo's AppContext: the context and activity the modules see, and the modules
// registered with them, which the host (the JavaScript layer) calls by their JS names.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

class AppContext(val reactContext: Context?, val currentActivity: Activity?) {
    val modules = linkedMapOf<String, ModuleDefinitionData>()

    fun register(module: Module) {
        module.appContext = this
        val definition = module.definition()
        modules[definition.name] = definition
    }

    // As the JavaScript layer calls a function; a synchronous one resolves the promise with its value.
    fun call(module: String, function: String, args: List<Any?>, promise: Promise) {
        modules.getValue(module).functions.getValue(function)(args, promise)
    }

    companion object {
        // Set when MainActivity is created.
        var current: AppContext? = null
    }
}
