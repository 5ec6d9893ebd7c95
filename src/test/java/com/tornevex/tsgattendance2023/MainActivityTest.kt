package com.tornevex.tsgattendance2023

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.content.FileProvider
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.Toolbar
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.compass.CompassOverlay
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    private val sixPermissions = arrayOf(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE)

    @Before
    fun setUp() {
        Backend.reset()
        // FileProvider keeps its roots for the process; each test has its own cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java, Intent()
            .putExtra("nama", "Budi Santoso").putExtra("pegawai", "P1001").putExtra("subarea", "Jakarta"))
            .setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun jpeg(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /** Taps the photo; the camera writes an 800x600 picture where the app asked and answers OK. */
    private fun takePhoto(activity: MainActivity): Intent {
        activity.findViewById<View>(R.id.imageView).performClick()
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        val uri = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(activity.externalCacheDir, uri.lastPathSegment!!).writeBytes(jpeg(800, 600))
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, Intent())
        return camera
    }

    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun headerShowsTheEmployeeAndToday() {
        val activity = start()
        assertEquals("Budi Santoso", activity.text(R.id.lblname))
        assertEquals("P1001", activity.text(R.id.lblpegawai))
        assertEquals("Jakarta", activity.text(R.id.lblsubarea))
        assertEquals("P", activity.text(R.id.lblcicyle))
        assertEquals(SimpleDateFormat("EEEE, yyyy-MM-dd").format(Date()), activity.text(R.id.tgl))
        assertTrue(activity.text(R.id.jam).matches(Regex("\\d{1,2}:\\d{2}.*")))
    }

    /** Today's IN or OUT record fills its row and its photo comes from GET_IMG. */
    private fun recordIsShown(path: String, fields: String, time: Int, status: Int, photo: Int): MainActivity {
        Backend.answer(path, """{"kode":"1","pesan":"Sudah absen",$fields}""")
        Backend.answers["1get_image.php"] = MockResponse().setBody(Buffer().write(jpeg(40, 30)))
        val activity = start()
        assertEquals(mapOf("name" to "Budi Santoso"), Backend.form(Backend.next(path)!!))
        Backend.waitUntil { activity.text(time).isNotEmpty() }
        assertEquals("WFO  08:01:02", activity.text(time))
        assertEquals("Tuesday", activity.text(status))
        assertTrue(ShadowToast.showedToast("Sudah absen"))
        assertTrue(Backend.next("1get_image.php")!!.path!!.endsWith("&file=p.jpg"))
        Backend.waitUntil { activity.findViewById<ImageView>(photo).drawable != null }
        return activity
    }

    @Test
    fun todaysInIsShownAndTheNextChoiceIsOut() {
        val activity = recordIsShown("getAbsenIn.php", """"timein":"08:01:02","stain":"Tuesday","jobin":"WFO","imgin":"p.jpg"""",
                R.id.jamin, R.id.stain, R.id.imgin)
        assertEquals("OUT", activity.text(R.id.textChoice))
    }

    @Test
    fun todaysOutIsShown() {
        recordIsShown("getAbsenOut.php", """"timeout":"08:01:02","staout":"Tuesday","jobout":"WFO","imgout":"p.jpg"""",
                R.id.jamout, R.id.staout, R.id.imgout)
    }

    @Test
    fun photoComesFromTheCameraThroughTheFileProvider() {
        val activity = start()
        val camera = takePhoto(activity)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        assertEquals("com.tornevex.tsgattendance2023.fileprovider", camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.authority)
        val shown = (activity.findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap
        assertEquals(800, shown.width)
        assertEquals(600, shown.height)
    }

    @Test
    fun statusIsOneChoiceAcrossBothGroups() {
        val activity = start()
        takePhoto(activity)
        activity.findViewById<View>(R.id.radioWFH).performClick()
        activity.findViewById<View>(R.id.radioCuti).performClick()
        assertEquals(-1, activity.findViewById<RadioGroup>(R.id.radioJob).checkedRadioButtonId)
        assertEquals(R.id.radioCuti, activity.findViewById<RadioGroup>(R.id.radioJob2).checkedRadioButtonId)
        activity.findViewById<View>(R.id.buttonIN).performClick()
        assertEquals("Cuti", Backend.form(Backend.next("upload_new_dir.php")!!)["job"])
        // The answer closes the progress dialog: it must come before the next test's looper runs.
        Backend.waitUntil { ShadowToast.showedToast("Absen Gagal atau isi kolom berbintang") }
    }

    @Test
    fun attendanceIsSentThenReloadedAndSendingFrozen() {
        Backend.answer("upload_new_dir.php", """{"success":1,"message":"ok"}""")
        val activity = start()
        takePhoto(activity)
        activity.findViewById<View>(R.id.radioWFO).performClick()
        activity.findViewById<TextView>(R.id.latTV).text = "-6.2"
        activity.findViewById<TextView>(R.id.longTV).text = "106.8"
        activity.findViewById<View>(R.id.buttonIN).performClick()

        val form = Backend.form(Backend.next("upload_new_dir.php")!!)
        val now = Date()
        assertEquals(mapOf("name" to "Budi Santoso", "latitude" to "-6.2", "longtitude" to "106.8",
                "tdate" to SimpleDateFormat("dd-MMM-yyyy").format(now), "att" to SimpleDateFormat("EEEE").format(now),
                "job" to "WFO"), form - "image" - "ttime")
        assertTrue(form["ttime"]!!.matches(Regex("\\d{2}:\\d{2}:\\d{2}")))
        val image = Base64.decode(form["image"], Base64.DEFAULT)
        val sent = BitmapFactory.decodeByteArray(image, 0, image.size)
        assertEquals(512, sent.width)
        assertEquals(384, sent.height)

        Backend.waitUntil { ShadowToast.showedToast("Absen Success") }
        idleFor(5)
        assertNotNull(Backend.next("getAbsenIn.php"))
        assertNull(activity.findViewById<ImageView>(R.id.imageView).drawable)
        assertTrue(activity.findViewById<View>(R.id.buttonIN).isEnabled)
        idleFor(5)
        assertFalse(activity.findViewById<View>(R.id.buttonIN).isEnabled)
    }

    @Test
    fun grantedPermissionsSetUpTheMapThatWritesItsCentre() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*sixPermissions)
        val activity = start()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        val map = activity.findViewById<MapView>(R.id.mapview)
        assertTrue(map.overlays.any { it is MyLocationNewOverlay } && map.overlays.any { it is CompassOverlay })

        map.controller.setCenter(GeoPoint(-6.2, 106.8))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("", activity.text(R.id.latTV))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(-6.2, activity.text(R.id.latTV).toDouble(), 0.001)
        assertEquals(106.8, activity.text(R.id.longTV).toDouble(), 0.001)
    }

    @Test
    fun aDeniedPermissionLeavesTheMapUnset() {
        val activity = start()
        assertEquals(4, shadowOf(activity).lastRequestedPermission.requestCode)
        activity.onRequestPermissionsResult(4, sixPermissions, IntArray(6) { if (it == 4) PackageManager.PERMISSION_DENIED else 0 })
        assertTrue(ShadowToast.showedToast("Cant load maps without all the permissions granted"))
        assertTrue(activity.findViewById<MapView>(R.id.mapview).overlays.isEmpty())
    }

    @Test
    fun pullToRefreshReloadsAndEnablesSending() {
        val activity = start()
        takePhoto(activity)
        val button = activity.findViewById<Button>(R.id.buttonIN).apply { isEnabled = false }
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply { isRefreshing = true }
        Backend.reset()
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

        idleFor(5)
        assertNotNull(Backend.next("getAbsenIn.php"))
        assertFalse(swipe.isRefreshing)
        assertNull(activity.findViewById<ImageView>(R.id.imageView).drawable)
        assertTrue(button.isEnabled)
    }

    @Test
    fun buttonTogglesTheBottomSheet() {
        val activity = start()
        val button = activity.findViewById<Button>(R.id.button)
        val sheet = BottomSheetBehavior.from(activity.findViewById<View>(R.id.bottom_sheet))
        button.performClick()
        idleFor(1)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.state)
        assertEquals("Close", button.text.toString())
        button.performClick()
        idleFor(1)
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.state)
        assertEquals("Get Attendance", button.text.toString())
    }

    @Test
    fun menuCentresOpensTheMapAndLogsOut() {
        val activity = start()
        shadowOf(Looper.getMainLooper()).idle()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        assertNotNull(menu.findItem(R.id.loc_settings))

        ShadowToast.reset()
        val before = shadowOf(activity).lastRequestedPermission
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.loc_settings)))
        assertTrue(ShadowToast.showedToast("Getting current location"))
        assertNotSame(before, shadowOf(activity).lastRequestedPermission)
        assertEquals(4, shadowOf(activity).lastRequestedPermission.requestCode)

        activity.onOptionsItemSelected(menu.findItem(R.id.loc_maps))
        val maps = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, maps.action)
        assertTrue(maps.dataString!!.startsWith("geo:"))

        activity.onOptionsItemSelected(menu.findItem(R.id.loc_exits))
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resizedBitmapKeepsItsRatioWithTheLongerSideAtMax() {
        val activity = start()
        for ((w, h, expected) in listOf(Triple(800, 600, 512 to 384), Triple(600, 800, 384 to 512), Triple(700, 700, 512 to 512))) {
            val resized = activity.getResizedBitmap(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888), 512)
            assertEquals(expected, resized.width to resized.height)
        }
    }

    @Test
    fun randomInRangeReachesBothBoundsAndNoMore() {
        val activity = start()
        assertEquals((1..5).toSet(), (1..300).map { activity.randomInRange(1, 5) }.toSet())
    }

    @Test
    fun uploadIsRefusedWithoutStatusPhotoOrLocationAndWhenTheServerSaysNo() {
        val failed = "Absen Gagal atau isi kolom berbintang"
        var activity = start()
        activity.findViewById<View>(R.id.radioWFO).performClick()
        activity.findViewById<View>(R.id.buttonIN).performClick()
        Backend.waitUntil { ShadowToast.showedToast(failed) }

        ShadowToast.reset()
        activity = start()
        takePhoto(activity)
        activity.findViewById<View>(R.id.buttonIN).performClick()
        Backend.waitUntil { ShadowToast.showedToast(failed) }
        assertNull(Backend.next("upload_new_dir.php", 500))

        ShadowToast.reset()
        Backend.answer("upload_new_dir.php", """{"success":0,"message":"no"}""")
        activity.findViewById<View>(R.id.radioWFO).performClick()
        activity.findViewById<View>(R.id.buttonIN).performClick()
        Backend.waitUntil { ShadowToast.showedToast(failed) }
        assertFalse(ShadowToast.showedToast("Absen Success"))

        val locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        Backend.next("upload_new_dir.php")
        activity.findViewById<View>(R.id.buttonIN).performClick()
        assertNull(Backend.next("upload_new_dir.php", 1000))
    }

    @Test
    fun recordsWithAnotherKodeLeaveTheScreenAndNoServerToastsBelumAbsen() {
        Backend.answer("getAbsenIn.php", """{"kode":"0","pesan":"Belum Absen","timein":"08:01:02","stain":"x","jobin":"WFO"}""")
        Backend.answer("getAbsenOut.php", """{"kode":"2","pesan":"Belum Absen","timeout":"17:01:02","staout":"x","jobout":"WFO"}""")
        var activity = start()
        Backend.next("getAbsenIn.php")
        Backend.next("getAbsenOut.php")
        idleFor(1)
        Thread.sleep(300)
        idleFor(1)
        assertEquals("", activity.text(R.id.jamin) + activity.text(R.id.jamout) + activity.text(R.id.stain))
        assertEquals("IN", activity.text(R.id.textChoice))
        assertFalse(ShadowToast.showedToast("Belum Absen"))

        Backend.answers["getAbsenIn.php"] = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
        activity = start()
        Backend.waitUntil { ShadowToast.showedToast("Belum Absen") }
        assertEquals("IN", activity.text(R.id.textChoice))
    }
}
