package expo.modules

import expo.modules.cielodeeplink.CieloDeepLinkModule
import expo.modules.elginprinter.ElginPrinterModule
import expo.modules.kotlin.modules.Module

// The project's Expo modules, as Expo's autolinking would list them.
object ExpoModulesPackageList {
    fun getModulesList(): List<Class<out Module>> = listOf(
        CieloDeepLinkModule::class.java,
        ElginPrinterModule::class.java,
    )
}
