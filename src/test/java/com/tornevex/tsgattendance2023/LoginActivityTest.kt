package com.tornevex.tsgattendance2023

import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Before
    fun setUp() = Backend.reset()

    private fun login(user: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.username).setText(user)
        activity.findViewById<EditText>(R.id.password).setText(password)
        activity.findViewById<View>(R.id.login).performClick()
        return activity
    }

    @Test
    fun loginOpensMainActivityWithTheEmployee() {
        Backend.answer("loginUser.php", """{"success":1,"message":"ok","nama":"Budi Santoso","pegawai":"P1001","subarea":"Jakarta"}""")
        val activity = login("budi", "budi123")

        assertEquals(mapOf("username" to "budi", "password" to "budi123"), Backend.form(Backend.next("mobile/loginUser.php")!!))
        Backend.waitUntil { activity.isFinishing }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("Budi Santoso", started.getStringExtra("nama"))
        assertEquals("P1001", started.getStringExtra("pegawai"))
        assertEquals("Jakarta", started.getStringExtra("subarea"))
    }

    @Test
    fun emptyFieldsAreMarkedAndARefusalShowsTheServersMessage() {
        var activity = login("", "budi123")
        assertTrue(activity.findViewById<EditText>(R.id.username).error != null)
        assertNull(activity.findViewById<EditText>(R.id.password).error)
        activity = login("budi", "")
        assertNull(activity.findViewById<EditText>(R.id.username).error)
        assertTrue(activity.findViewById<EditText>(R.id.password).error != null)
        assertNull(Backend.next("loginUser.php", 1000))

        Backend.answer("loginUser.php", """{"success":0,"message":"Username atau password salah"}""")
        activity = login("budi", "wrong")
        Backend.waitUntil { ShadowToast.showedToast("Username atau password salah") }
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(!activity.isFinishing)
    }
}
