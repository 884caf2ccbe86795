package nep.timeline.cirno.memory

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MemoryPressureTest {
    /** The level MemoryService gives a /proc/pressure/memory sample under the default settings. */
    private fun level(some: String, full: String): Int {
        val sample = "some avg10=$some avg60=1.20 avg300=0.30 total=123456\n" +
                "full avg10=$full avg60=0.10 avg300=0.00 total=4567\n"
        val stats = PsiMonitor.Stats()
        assertTrue(PsiMonitor.parse(sample, stats))
        return MemoryService.levelOf(MemorySettings(), stats)
    }

    @Test
    fun pressureLevelsFollowTheHigherAvg10OfAPsiSample() {
        assertEquals(MemoryService.LEVEL_NORMAL, level("4.99", "0.00"))
        assertEquals(MemoryService.LEVEL_MODERATE, level("5.00", "1.00"))
        assertEquals(MemoryService.LEVEL_HIGH, level("10.00", "0.00"))
        // A stall of every task ("full") counts as much as "some".
        assertEquals(MemoryService.LEVEL_HIGH, level("3.00", "12.50"))
    }
}
