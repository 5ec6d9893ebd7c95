package com.tornevex.tsgattendance2023

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The start, outside the test run: launches the manifest's launcher activity under Robolectric,
 * saves the screen to target/screen.png and prints what it shows. With -Dtsg.user and
 * -Dtsg.password it logs in with them and shows the screen that opens instead.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity = open(launch)
        val user = System.getProperty("tsg.user")
        if (user != null) {
            activity.findViewById<EditText>(R.id.username).setText(user)
            activity.findViewById<EditText>(R.id.password).setText(System.getProperty("tsg.password", ""))
            activity.findViewById<View>(R.id.login).performClick()
            settle()
            shadowOf(activity).nextStartedActivity?.let { activity = open(it) }
        }
        println("Screen of ${activity.javaClass.simpleName}:")
        print(activity.window.decorView)
        ShadowToast.getLatestToast()?.let { println("Toast: ${ShadowToast.getTextOfLatestToast()}") }
        val root = activity.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent): Activity {
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
                .setup().get()
        settle()
        return activity
    }

    /** Lets the server answer and the main looper run what it posts, for two seconds. */
    private fun settle() {
        repeat(20) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun print(view: View, depth: Int = 0) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            val id = if (view.id == View.NO_ID) "" else view.resources.getResourceEntryName(view.id)
            val text = if (view.text.isNullOrEmpty()) view.hint?.let { "(hint) $it" } ?: "" else view.text
            if (id.isNotEmpty() || text.isNotEmpty()) println("  ".repeat(depth) + "${view.javaClass.simpleName} $id: $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), depth + 1)
    }
}
