/*
 * Exercises the ElginPrinter module against the Termica stub through the JS call path, checking
 * each call's resolved code and the text it leaves on the stub's paper. The paper is a static
 * buffer that is never cleared, so launch() records its length and paper() returns only what the
 * current test appended.
 */
package com.obmetra.resolvepdv

import com.elgin.e1.Impressora.Termica
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ElginPrinterTest {
    private var printed = 0

    @Before
    fun launch() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        printed = Termica.getPaper().length
    }

    private fun printer(function: String, vararg args: Any?) = js("ElginPrinter", function, *args).value

    private fun paper() = Termica.getPaper().substring(printed)

    @Test
    fun openHandsOverTheActivityFirstAndEnablesTheCutter() {
        // Clearing the activity first shows that openConnection hands the activity to Termica
        // before opening; without that, the stub would answer CANNOT_OPEN. The 0 from cutPaper
        // shows the cutter was enabled after opening, since opening resets it.
        Termica.setActivity(null)
        assertEquals(0, printer("openConnection", "i9"))
        assertEquals(0, printer("cutPaper", 0))
    }

    @Test
    fun failedOpenResolvesItsCodeAndLeavesTheCutterOff() {
        // An empty model makes the stub's open fail, and the module resolves the negative code
        // rather than rejecting.
        assertEquals(Termica.CANNOT_OPEN, printer("openConnection", ""))
        assertEquals(Termica.CUTTER_OFF, printer("cutPaper", 0))
    }

    @Test
    fun printsTextQrCodeFeedsAndCuts() {
        printer("openConnection", "i9")
        assertEquals(0, printer("printText", "Total R$ 12,50", 1, 0, 0))
        assertEquals(0, printer("printQrCode", "pix-123", 4, 2))
        assertEquals(0, printer("feedPaper", 2))
        assertEquals(0, printer("cutPaper", 1))
        assertEquals("Total R$ 12,50\n[QR pix-123]\n\n\n\n-------- cut --------\n", paper())
    }

    @Test
    fun callsMadeBackToBackRunInOrder() {
        printer("openConnection", "i9")
        // The printer is busy while the JS layer prints and then cuts without awaiting.
        val calls = synchronized(Termica::class.java) {
            listOf(jsCall("ElginPrinter", "printText", "Total", 0, 0, 0), jsCall("ElginPrinter", "cutPaper", 0))
                .also { Thread.sleep(200) }
        }
        calls.forEach { it.await() }
        assertEquals("Total\n-------- cut --------\n", paper())
    }

    @Test
    fun opensTheDrawer() {
        printer("openConnection", "i9")
        assertEquals(0, printer("openDrawer"))
        assertEquals(0, printer("openDrawerPulse", 1, 50, 200))
        assertEquals("[drawer]\n[drawer pin 1, 50/200]\n", paper())
    }

    @Test
    fun statusAndCloseResolveTheirCodes() {
        printer("openConnection", "i9")
        assertEquals(0, printer("getStatus"))
        assertEquals(0, printer("closeConnection"))
        assertEquals(Termica.NOT_OPEN, printer("getStatus"))
    }
}
