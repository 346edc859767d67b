/*
 * Checks which screen the launcher opens and the first state of each screen, with a RaceServer
 * started by the base class.
 */
package com.example.aquanext_swimtimer

import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric.buildActivity

class MainActivityTest : RaceServerCase() {

    @Test
    fun screensOpenInTheirFirstState() {
        // Built without a lane_no extra, the lane screen finishes at once.
        val lane = buildActivity(LaneTimekeeperActivity::class.java).setup().get()
        assertTrue(lane.isFinishing)

        val starter = buildActivity(StarterLoginActivity::class.java).setup().get()
        // At first only the whistle is enabled; mark and start wait for the steps before them.
        assertTrue(starter.findViewById<View>(R.id.btnWhistle).isEnabled)
        assertFalse(starter.findViewById<View>(R.id.btnMark).isEnabled)
        assertFalse(starter.findViewById<View>(R.id.btnStart).isEnabled)
    }

    @Test
    fun launcherOpensTheChosenRole() {
        val main = buildActivity(MainActivity::class.java).setup().get()

        main.findViewById<View>(R.id.btnStarter).performClick()
        assertTrue(openStarted(main) is StarterLoginActivity)

        main.findViewById<EditText>(R.id.edtLane).setText("4")
        main.findViewById<View>(R.id.btnLane).performClick()
        // The typed 4 reaches the lane screen as its lane_no extra, so the screen stays open and
        // shows it.
        val lane = openStarted(main)!!
        assertFalse(lane.isFinishing)
        assertEquals("Lane 4", text(lane, R.id.txtLane))
    }
}
