package com.example.aquanext_swimtimer

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// Starts the app as a user does, with Robolectric as the phone, and carries out the steps of
// -Dsteps, comma-separated: tap:<view id>, type:<field id>=<text>, volup, wait:<ms>. After each
// step it prints the texts that the screen shows; [Word] is a button that can be pressed.
// Not a test: surefire's default includes skip it, mvn test -Dtest=RunApp runs it.
@RunWith(RobolectricTestRunner::class)
class RunApp {

    @Test
    fun run() {
        useRaceServer(System.getProperty("server", "127.0.0.1:8081"))
        val screens = ArrayDeque<Activity>()
        screens.addLast(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        for (step in System.getProperty("steps", "").split(',').filter { it.isNotBlank() }) {
            val screen = screens.last()
            val arg = step.substringAfter(':')
            when (step.substringBefore(':')) {
                "tap" -> screen.findViewById<View>(id(screen, arg)).performClick()
                "type" -> screen.findViewById<EditText>(id(screen, arg.substringBefore('=')))
                    .setText(arg.substringAfter('='))
                "volup" -> screen.volumeUp()
                "wait" -> runFor(arg.toLong())
                else -> error("unknown step: $step")
            }
            runFor(100)
            // The phone opens a screen that was asked for, and goes back from one that closed.
            openStarted(screen)?.let { screens.addLast(it) }
            if (screens.last().isFinishing) screens.removeLast()
            println("$step -> " + texts(screens.last().window.decorView).joinToString(" | "))
        }
    }

    private fun id(screen: Activity, name: String) =
        screen.resources.getIdentifier(name, "id", screen.packageName)

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is Button -> if (view.isEnabled) listOf("[${view.text}]") else emptyList()
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
