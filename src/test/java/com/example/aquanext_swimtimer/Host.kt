package com.example.aquanext_swimtimer

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

// The phone's part that Robolectric leaves to the caller, shared by the tests and RunApp.

// Points both screens at the race server, and gives MediaPlayer the media info that a phone reads
// from the sound files.
fun useRaceServer(address: String) {
    RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
        .edit().putString("race_server", address).commit()
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
}

// Lets the main looper run for ms of real time, so that the server's answers and the screens'
// timers both go on.
fun runFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

// Opens the screen that an activity has asked for, as the phone would; null if it asked for none.
fun openStarted(from: Activity): Activity? = shadowOf(from).nextStartedActivity?.let {
    val screen = Class.forName(it.component!!.className).asSubclass(Activity::class.java)
    Robolectric.buildActivity(screen, it).setup().get()
}

// The volume-up key, pressed as the lane timekeeper presses it; true when the screen consumed it.
fun Activity.volumeUp() =
    onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
