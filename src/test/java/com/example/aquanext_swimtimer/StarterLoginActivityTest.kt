/*
 * Drives the starter screen's whistle, mark and start sequence against a RaceServer. Each test
 * opens the screen and waits for READY – WAIT. startSequence taps the three buttons in order, and
 * assertFreshSequence checks the state a reset leaves, with only the whistle enabled. Real sleeps
 * move the server's clock, and idleFor moves the screen's timers.
 */
package com.example.aquanext_swimtimer

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric.buildActivity
import org.robolectric.shadows.ShadowToast

class StarterLoginActivityTest : RaceServerCase() {

    private lateinit var starter: StarterLoginActivity

    @Before
    fun openStarter() {
        starter = buildActivity(StarterLoginActivity::class.java).setup().get()
        waitFor { status() == "READY – WAIT" }
    }

    private fun status() = text(starter, R.id.txtRaceStatus)
    private fun tap(id: Int) = starter.findViewById<View>(id).performClick()
    private fun enabled(id: Int) = starter.findViewById<View>(id).isEnabled
    private fun clockShown() = starter.findViewById<View>(R.id.txtStarterTime).visibility == View.VISIBLE

    private fun startSequence() {
        tap(R.id.btnWhistle)
        tap(R.id.btnMark)
        tap(R.id.btnStart)
    }

    private fun assertFreshSequence() {
        assertTrue(enabled(R.id.btnWhistle))
        assertFalse(enabled(R.id.btnMark) || enabled(R.id.btnStart) || enabled(R.id.btnFalseStart))
    }

    @Test
    fun loadAndRefreshShowTheCurrentHeat() {
        assertEquals("Event 1 | Heat 1", text(starter, R.id.txtEvent))
        assertEquals("50 m Freestyle Women", text(starter, R.id.txtEventName))

        server.next()
        tap(R.id.btnLoadData)
        waitFor { text(starter, R.id.txtEvent) == "Event 1 | Heat 2" }

        server.next()
        // After the second next() the server is past its last heat, and idleFor lets the screen's
        // own refresh pick up IDLE without a tap.
        idleFor(1000)
        waitFor { status() == "IDLE" }
    }

    @Test
    fun startSequenceStartsTheRunningClock() {
        tap(R.id.btnWhistle)
        assertTrue(enabled(R.id.btnMark))
        assertFalse(enabled(R.id.btnStart))
        tap(R.id.btnMark)
        assertTrue(enabled(R.id.btnStart))
        tap(R.id.btnStart)
        // STARTING… shows before any answer from the server.
        assertEquals("STARTING…", status())

        waitFor { clockShown() }
        // The sleep puts the server's start time at least 300 ms behind the real clock, and the
        // shown time must reflect that.
        Thread.sleep(300)
        idleFor(1000)
        waitFor { status() == "RACE RUNNING" }
        assertTrue(millis(text(starter, R.id.txtStarterTime)) in 300L..5000L)
    }

    @Test
    fun resetHeatIsRefusedWhileRunningAndOtherwiseClears() {
        tap(R.id.btnWhistle)
        tap(R.id.btnResetHeat)
        assertFreshSequence()

        startSequence()
        waitFor { clockShown() }
        tap(R.id.btnResetHeat)
        assertEquals("Cannot reset while race is RUNNING", ShadowToast.getTextOfLatestToast())
        assertTrue(clockShown())
    }

    @Test
    fun eachStepWaitsForItsTurn() {
        // Mark before whistle changes nothing, so start stays disabled.
        tap(R.id.btnMark)
        assertFalse(enabled(R.id.btnStart))

        server.next()
        server.next()
        idleFor(1000)
        waitFor { status() == "IDLE" }
        // With the server IDLE, the whistle no longer unlocks mark.
        tap(R.id.btnWhistle)
        assertFalse(enabled(R.id.btnMark))
    }

    @Test
    fun unconfirmedStartResetsAfterFourSeconds() {
        // With the server stopped, START_HEAT gets no HEAT_RUNNING, so after four seconds of
        // looper time the screen gives up and resets.
        server.stop()
        startSequence()
        idleFor(4000)
        assertEquals("No server confirmation yet – retry if needed", ShadowToast.getTextOfLatestToast())
        assertEquals("READY – WAIT", status())
        assertFreshSequence()
    }

    @Test
    fun falseStartResetsTheSequenceOnceTheRaceRuns() {
        startSequence()
        waitFor { clockShown() }
        // False start is enabled once the race clock shows.
        assertTrue(enabled(R.id.btnFalseStart))
        tap(R.id.btnFalseStart)
        assertEquals("READY – WAIT", status())
        assertFreshSequence()
    }
}
