/*
 * Exposes a thermal printer SDK to JavaScript as the Expo module "ElginPrinter", reaching the SDK
 * class only through reflection. Each async function looks up a static method by name and
 * parameter types, invokes it with a null receiver, casts the result to Int, and passes that work
 * to runOnPrinterThread, which runs it on one shared thread and settles the promise. Only
 * openConnection hands the current activity to the SDK and turns on the cutter, and it does the
 * latter only when the connection returns 0.
 */
package expo.modules.elginprinter

import android.app.Activity
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ElginPrinterModule : Module() {

    /**
     * Cached SDK class. It is read and written only from blocks running on printerThread, so that
     * single thread also serializes the lazy load.
     */
    private var termicaClass: Class<*>? = null

    private fun getTermicaClass(): Class<*> {
        if (termicaClass == null) {
            // When the SDK is absent this throws ClassNotFoundException and nothing is cached, so
            // every later call retries the lookup and is rejected with ELGIN_SDK_NOT_FOUND.
            termicaClass = Class.forName("com.elgin.e1.Impressora.Termica")
        }
        return termicaClass!!
    }

    /**
     * Does nothing without a current activity. Only a missing setActivity method is ignored; a
     * missing class or an exception from the SDK propagates to the caller's promise.
     */
    private fun ensureActivity() {
        try {
            val cls = getTermicaClass()
            appContext.currentActivity?.let { activity ->
                cls.getMethod("setActivity", Activity::class.java)
                    .invoke(null, activity)
            }
        } catch (e: NoSuchMethodException) {
        }
    }

    /**
     * Swallows every exception, so a failed attempt to enable the cutter never changes the result
     * of openConnection.
     */
    private fun enableCutter() {
        try {
            getTermicaClass().getMethod("HabilitaCorte", Boolean::class.java).invoke(null, true)
        } catch (e: Exception) {
        }
    }

    override fun definition() = ModuleDefinition {
        Name("ElginPrinter")

        AsyncFunction("openConnection") { model: String, promise: Promise ->
            runOnPrinterThread(promise) {
                ensureActivity()
                // These arguments are fixed; JavaScript supplies only the model.
                val conType = 5
                val connParam = "USB"
                val videoType = 0
                // If the SDK returns something that is not an Integer, the cast throws, and the
                // promise is rejected with ELGIN_PRINTER_ERROR.
                val result = getTermicaClass().getMethod(
                    "AbreConexaoImpressora",
                    Int::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.java,
                ).invoke(null, conType, model, connParam, videoType) as Int
                // The code is resolved as is either way; a non-zero code resolves without enabling
                // the cutter.
                if (result == 0) enableCutter()
                result
            }
        }

        AsyncFunction("closeConnection") { promise: Promise ->
            runOnPrinterThread(promise) {
                getTermicaClass().getMethod("FechaConexaoImpressora").invoke(null) as Int
            }
        }

        // Arguments pass to the SDK unchecked, so any invalid value shows up only in the returned
        // code or in a thrown exception.
        AsyncFunction("printText") { text: String, align: Int, style: Int, size: Int, promise: Promise ->
            runOnPrinterThread(promise) {
                getTermicaClass().getMethod(
                    "ImpressaoTexto",
                    String::class.java,
                    Int::class.java,
                    Int::class.java,
                    Int::class.java,
                ).invoke(null, text, align, style, size) as Int
            }
        }

        AsyncFunction("printQrCode") { content: String, size: Int, errorLevel: Int, promise: Promise ->
            runOnPrinterThread(promise) {
                getTermicaClass().getMethod(
                    "ImpressaoQRCode",
                    String::class.java,
                    Int::class.java,
                    Int::class.java,
                ).invoke(null, content, size, errorLevel) as Int
            }
        }

        AsyncFunction("feedPaper") { lines: Int, promise: Promise ->
            runOnPrinterThread(promise) {
                getTermicaClass().getMethod("AvancaPapel", Int::class.java).invoke(null, lines) as Int
            }
        }

        AsyncFunction("cutPaper") { feedBeforeCut: Int, promise: Promise ->
            runOnPrinterThread(promise) {
                getTermicaClass().getMethod("Corte", Int::class.java).invoke(null, feedBeforeCut) as Int
            }
        }

        AsyncFunction("openDrawer") { promise: Promise ->
            runOnPrinterThread(promise) {
                getTermicaClass().getMethod("AbreGavetaElgin").invoke(null) as Int
            }
        }

        AsyncFunction("openDrawerPulse") { pin: Int, ti: Int, tf: Int, promise: Promise ->
            runOnPrinterThread(promise) {
                getTermicaClass().getMethod(
                    "AbreGaveta",
                    Int::class.java,
                    Int::class.java,
                    Int::class.java,
                ).invoke(null, pin, ti, tf) as Int
            }
        }

        AsyncFunction("getStatus") { promise: Promise ->
            runOnPrinterThread(promise) {
                getTermicaClass().getMethod("StatusImpressora", Int::class.java)
                    .invoke(null, 5) as Int
            }
        }
    }

    /**
     * Calls run one at a time on the one printer thread, in the order they were made. The SDK's
     * int return code is resolved as is, so non-zero codes resolve and only thrown exceptions
     * reject.
     */
    private fun runOnPrinterThread(promise: Promise, block: () -> Int) {
        printerThread.execute {
            try {
                // Running the block inside the try turns any reflection or SDK failure into a
                // rejection instead of an uncaught exception on the printer thread.
                promise.resolve(block())
            } catch (e: ClassNotFoundException) {
                promise.reject(
                    "ELGIN_SDK_NOT_FOUND",
                    "Elgin SDK (e1.aar) não encontrado no build. Coloque os AARs em modules/elgin-printer/android/libs/ e recompile.",
                    e,
                )
            } catch (e: InvocationTargetException) {
                // The wrapper carries what the SDK method itself threw, so unwrapping it reports
                // the SDK's message. If there is no target, the wrapper itself is used.
                val cause = e.targetException ?: e
                promise.reject("ELGIN_PRINTER_ERROR", cause.message ?: "Erro desconhecido na impressora", cause)
            } catch (e: Exception) {
                // This branch must stay after the two specific catches, since both of those
                // exception types are subclasses of Exception.
                promise.reject("ELGIN_PRINTER_ERROR", e.message ?: "Erro desconhecido na impressora", e)
            }
        }
    }

    private companion object {
        // The SDK's state is static, so every module instance shares this thread.
        val printerThread: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
