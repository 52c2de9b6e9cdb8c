package app.welvevel.logic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LogicTest {
    @Test fun inviteCodesFromTextAndLinks() {
        assertEquals("A7KM2Q", Fmt.inviteCodeFrom(" a7k-m2q "))
        assertEquals("A7KM2Q", Fmt.inviteCodeFrom("בואו: https://invite.app.example/j/A7K M2Q"))
        assertEquals("A7KM2Q", Fmt.inviteCodeFrom("welvevel://j/a7km2q"))
        assertEquals("A7KM2Q", Fmt.inviteCodeFrom("https://invite.app.example/j/A7KM2Q see you"))
        assertNull(Fmt.inviteCodeFrom("A7KM20")) // 0 is not in the alphabet
        assertNull(Fmt.inviteCodeFrom("A7KM2"))
        assertEquals("A7K M2Q", Fmt.code("a7km2q"))
    }

    @Test fun inviteValidity() {
        val h = 3_600_000L
        assertEquals("פג תוקף", Fmt.validFor(1000, 1000))
        assertEquals("בתוקף עוד 5 שעות", Fmt.validFor(5 * h, 0))
        assertEquals("בתוקף יומיים", Fmt.validFor(48 * h + 4 * 60_000, 0))
        assertEquals("בתוקף 3 ימים", Fmt.validFor(72 * h, 0))
    }

    @Test fun cadence() {
        val a = Loc(32.0, 34.8, acc = 10.0)
        val b = Loc(32.0005, 34.8, acc = 10.0) // about 55 m north
        assertTrue(Cadence.moving(a, 0, b, 30_000))
        assertFalse(Cadence.moving(a, 0, b, 120_000)) // too slow
        assertFalse(Cadence.moving(a, 30_000, b, 30_000)) // same instant
        assertTrue(Cadence.moving(null, null, Loc(0.0, 0.0, speed = 2.0), 0))
        assertTrue(Cadence.shouldSend(null, 0, false, false))
        assertTrue(Cadence.shouldSend(1000, 2000, true, false))
        assertFalse(Cadence.shouldSend(0, 100_000, false, false))
        assertTrue(Cadence.shouldSend(0, 119_000, false, false))
    }

    @Test fun mapFitsAllFreshPoints() {
        val pts = listOf(Loc(32.0, 34.7), Loc(32.1, 34.9))
        val cam = Fit.camera(pts, 400.0, 800.0, Fit.Pad(20.0, 20.0, 20.0, 20.0))!!
        for (p in pts) {
            val (x, y) = Fit.project(p, cam, 400.0, 800.0)
            assertTrue("$x,$y", x in 19.9..380.1 && y in 19.9..780.1)
        }
        assertEquals(Fit.SINGLE_ZOOM, Fit.camera(pts.take(1), 400.0, 800.0, Fit.Pad(0.0, 0.0, 0.0, 0.0))!!.zoom, 0.0)
        assertNull(Fit.camera(emptyList(), 400.0, 800.0, Fit.Pad(0.0, 0.0, 0.0, 0.0)))
        val old = Loc(1.0, 1.0) to 0L
        val now = Fit.STALE_MS + 10
        assertEquals(listOf(pts[0]), Fit.fresh(listOf(old, pts[0] to now), now))
        assertEquals(listOf(old.first), Fit.fresh(listOf(old), now))
    }

    @Test fun hebrewPrefix() {
        assertEquals("לשירה", Heb.pre("ל", "שירה"))
        assertEquals("ל-Dana", Heb.pre("ל", "Dana"))
    }

    @Test fun ringLevelsAndSendStates() {
        assertTrue(Ring.allowed(2, 3))
        assertFalse(Ring.allowed(4, 3))
        assertFalse(Ring.allowed(0, 4))
        assertEquals(1, Ring.defaultLevel(1))
        assertEquals(2, Ring.defaultLevel(9))
        assertFalse(Ring.canMove(Ring.SendState.OK, Ring.SendState.MUTED))
        assertTrue(Ring.canMove(Ring.SendState.MUTED, Ring.SendState.OK))
        assertFalse(Ring.canMove(Ring.SendState.DELIVERED, Ring.SendState.QUEUED))
        assertTrue(Ring.canMove(Ring.SendState.QUEUED, Ring.SendState.DELIVERED))
    }
}
