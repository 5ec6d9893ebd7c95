/*
 * Runs the attendance screen: it shows the person passed in by the launching intent, fetches that
 * person's check-in and check-out records through Retrofit, and downloads the matching photos on
 * background tasks. A camera photo is scaled to 512 pixels on its longer side, re-encoded as JPEG
 * and kept in decoded, from which uploadImage builds a Volley form POST with the map-center
 * coordinates held in latTv and longTv, the time and jobStatus. Location comes from a
 * GoogleApiClient connected in onStart, while the osmdroid map, set up once every requested
 * permission is granted, writes its center into latTv and longTv after each scroll or zoom
 * settles. After a swipe refresh or a successful upload, a Handler reruns both fetches after a
 * random 1 to 5 second delay. uploadImage reads decoded and jobStatus, so a photo must have been
 * taken and a job radio button checked before the button is pressed.
 */
package com.tornevex.tsgattendance2023

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.DigitalClock
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.tornevex.tsgattendance2023.Api.ApiEndPoint
import com.tornevex.tsgattendance2023.Api.ResponseInsert
import com.tornevex.tsgattendance2023.Models.AttendanceApi
import com.tornevex.tsgattendance2023.Models.RetrofitServer
import com.tornevex.tsgattendance2023.app.AppController
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Random

import org.json.JSONException
import org.json.JSONObject
import org.osmdroid.events.DelayedMapListener
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.compass.CompassOverlay
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The Google API client callbacks are implemented so that onConnected can store mLastLocation,
 * which GPSGetLocation and setCenterInMyCurrentLocation later read to center the map.
 */
@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    // Reloads the attendance data after a random delay of 1 to 5 seconds
    inner class OnRefreshListener: SwipeRefreshLayout.OnRefreshListener{
        /**
         * Each call stores a new Runnable in the shared mRunnable before posting it; a draw of 3
         * from randomInRange gives a delay of 3000 ms, after which the spinner stops and buttonIN
         * is enabled again.
         */
        override fun onRefresh() {
            mRunnable = Runnable {
                getAbsentIN()
                getAbsentOUT()
                checkPermissionsState()

                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
                buttonIN.isEnabled = true
            }
            mHandler.postDelayed(mRunnable, randomInRange(1, 5) * 1000L)
        }
    }

    /**
     * Volley string request whose form body is read from the screen when Volley asks for it;
     * unlike the request built in uploadImage, it trims every value and sends the date text, the
     * clock text and the IN/OUT choice shown on screen.
     */
    inner class ImageUploadRequest(
        private val loading: ProgressDialog,
        method: Int,
        url: String,
        listener: com.android.volley.Response.Listener<String>,
        errorListener: com.android.volley.Response.ErrorListener
    ) : StringRequest(method, url, listener, errorListener) {
        override fun getParams(): Map<String, String> {
            val params = HashMap<String, String>()

            // decoded is lateinit, so building the body throws if no photo has been taken yet.
            params[KEY_IMAGE] = getStringImage(decoded)
            params[KEY_NAME] = lbl_name.text.toString().trim()
            params[KEY_LAT] = latTv.text.toString().trim()
            params[KEY_LONG] = longTv.text.toString().trim()
            params[KEY_DATE] = tglAtt.text.toString().trim()
            params[KEY_TIME] = jamAtt.text.toString().trim()
            params[KEY_STA] = textChoice.text.toString().trim()
            // Throws when jobStatus is still null, that is, when no job radio button has been
            // checked.
            params[KEY_JOB] = jobStatus!!.trim()

            Log.e(TAG, "$params")

            return params
        }
    }

    /**
     * Last message text from an upload reply, overwritten on every parsed reply.
     */
    private var message = ""
    private lateinit var mHandler: Handler
    private lateinit var mRunnable: Runnable
    private lateinit var gambarIN: ImageView
    private lateinit var gambarOUT: ImageView
    /**
     * File names from the latest check-in and check-out replies; the download tasks append them to
     * GET_IMG, and the fetch callbacks set them before starting those tasks.
     */
    private var imgIN: String? = null
    private var imgOUT: String? = null
    private lateinit var sharedpreferences: SharedPreferences
    /**
     * Request code for the request made in onCreate, kept apart from
     * MULTIPLE_PERMISSION_REQUEST_CODE (4) so onRequestPermissionsResult can tell the two flows
     * apart.
     */
    private val ALL_PERMISSIONS_RESULT = 101
    private var PICK_IMAGE_REQUEST = 1
    lateinit var button: Button
    lateinit var bottomSheet: FrameLayout
    lateinit var coordinatorLayout: CoordinatorLayout
    /**
     * Permissions found ungranted in onCreate; onRequestPermissionsResult rechecks this same list
     * for the ALL_PERMISSIONS_RESULT code.
     */
    private var permissionsToRequest: ArrayList<String> = ArrayList()
    /**
     * Content or file URI the camera writes into; onActivityResult reads the photo back from it,
     * so it must stay set between takePhoto and the result.
     */
    private var selectedImageUri: Uri? = null
    private lateinit var textChoice: TextView
    private lateinit var buttonIN: Button
    private lateinit var jamin: TextView
    private lateinit var jamout: TextView
    private lateinit var stain: TextView
    private lateinit var staout: TextView
    private lateinit var latTv: TextView
    private lateinit var longTv: TextView
    private lateinit var tglAtt: TextView
    private lateinit var jamAtt: DigitalClock
    private lateinit var lbl_pegawai: TextView
    private lateinit var lbl_subarea: TextView
    private lateinit var lbl_name: TextView
    /**
     * Compressed copy of the last photo, set by setToImageView and read by both upload requests.
     */
    private lateinit var decoded: Bitmap
    /**
     * Used both when re-encoding the photo in setToImageView and again in getStringImage, so an
     * uploaded photo goes through two JPEG encodes at this quality.
     */
    private var imageQuality = 60 // range 1 - 100
    private lateinit var imageView: ImageView
    /**
     * Null until a radio listener or showType assigns it; both upload requests dereference it with
     * !!.
     */
    private var jobStatus: String? = null
    /**
     * Request code matched in onActivityResult for camera results.
     */
    private val OPERATION_CAPTURE_PHOTO = 1
    /**
     * Last success flag parsed from an upload reply; 1 means the upload was accepted.
     */
    private var success: Int = 0
    private lateinit var toolbar: Toolbar
    private lateinit var swipe: SwipeRefreshLayout
    private val UPLOAD_URL = ApiEndPoint.SAVEATT
    /**
     * Form field names of the upload POST; changing a spelling, including "longtitude", changes
     * the field the request sends.
     */
    internal val KEY_IMAGE = "image"
    internal val KEY_NAME = "name"
    internal val KEY_LAT = "latitude"
    internal val KEY_LONG = "longtitude"
    internal val KEY_DATE = "tdate"
    internal val KEY_TIME = "ttime"
    internal val KEY_STA = "att"
    internal val KEY_JOB = "job"
    private var mapView: MapView? = null
    private var mGoogleApiClient: GoogleApiClient? = null
    private var mLastLocation: Location? = null
    /**
     * Tag passed with the upload when it is queued through AppController.
     */
    private var tag_json_obj = "json_obj_req"
    /**
     * Read once, when the activity object is built; every formatter below formats this same
     * instant.
     */
    private var calendar = Calendar.getInstance()
    private var dateFormat = SimpleDateFormat("yyyy-MM-dd")
    /**
     * The "hh" pattern is 12-hour with no AM/PM marker, so 14:05:09 formats as "02:05:09".
     */
    private var timeFormat = SimpleDateFormat("hh:mm:ss")
    /**
     * Day of month, abbreviated month name and four-digit year, joined by hyphens; this is the
     * date the upload sends.
     */
    private var sdf = SimpleDateFormat("dd-MMM-yyyy")
    private val currentDate = sdf.format(calendar.getTime())
    /**
     * Full weekday name in the default locale; uploadImage sends it as the att field.
     */
    private var sdf1 = SimpleDateFormat("EEEE")
    private val dayofweek = sdf1.format(calendar.getTime())
    /**
     * False only while one radio group's listener clears the other group, so the cleared group's
     * listener does not take over the choice.
     */
    private var isChecking: Boolean = true
    /**
     * Last checked job radio id across both groups; showType maps it back to a label, with
     * radioWFH as the starting value.
     */
    private var mCheckedId = R.id.radioWFH
    var locationTrack: LocationTrack? = null

    companion object {
        val TAG = MainActivity::class.java.simpleName
        private var MULTIPLE_PERMISSION_REQUEST_CODE = 4
        val TAG_USERNAME = "username"
        val TAG_NAME = "name"
        val TAG_NO = "no"
        val TAG_IDATT = "idatt"
        val TAG_TGLATT = "tglatt"
        val TAG_JOBATT = "jobatt"
        val TAG_JAMATT = "jamatt"
        val TAG_STAATT = "staatt"
        /**
         * JSON keys that uploadImage reads from the server reply.
         */
        private val TAG_SUCCESS = "success"
        private val TAG_MESSAGE = "message"
        var isusername:String? = null
        var isname:String? = null
    }

    internal lateinit var alertDialog : AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // Scans the permissions field; the result holds each entry that hasPermission reports as
        // not granted, and only a non-empty result triggers the request below.
        permissionsToRequest = findUnAskedPermissions(permissions)

        //get the permissions we have asked for before but are not granted..
        //we will store this in a global list to access later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (permissionsToRequest.size > 0)
                requestPermissions(permissionsToRequest.toTypedArray(), ALL_PERMISSIONS_RESULT)

        coordinatorLayout = findViewById(R.id.main_content)
        button = findViewById(R.id.button)

        // The View with the BottomSheetBehavior
        bottomSheet = coordinatorLayout.findViewById(R.id.bottom_sheet)
        val behavior : BottomSheetBehavior<*> = BottomSheetBehavior.from(bottomSheet)

        // set callback for changes
        behavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            @SuppressLint("SetTextI18n")
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Only expanded and collapsed change the button label; every other state leaves
                // whatever text is already there.
                Log.e("onStateChanged", "onStateChanged:$newState")
                when (newState) {
                    BottomSheetBehavior.STATE_HIDDEN -> {
                    }
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        button.text = "Close"
                    }
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        button.text = "Get Attendance"
                    }
                    BottomSheetBehavior.STATE_HALF_EXPANDED -> {
                    }
                    BottomSheetBehavior.STATE_DRAGGING -> {
                    }
                    BottomSheetBehavior.STATE_SETTLING -> {
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                Log.e("onSlide", "onSlide")
            }
        })

        // button open bottom sheet
        button.setOnClickListener {
            // The click sets the label at once; when the sheet settles expanded, the state
            // callback replaces "Close sheet" with "Close".
            if (behavior.state != BottomSheetBehavior.STATE_EXPANDED) {
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                button.text = "Close sheet"
            } else {
                behavior.state = BottomSheetBehavior.STATE_COLLAPSED
                button.text = "Get Attendance"
            }
        }

        //set the peek height of the Behaviour
        behavior.peekHeight = 0

        swipe = findViewById(R.id.swipe_refresh_layout)
        // Created on the main thread, so runnables posted to it run there and may touch views.
        mHandler = Handler()
        // Swipe refresh goes through getDataAbsenFirst, which re-enables buttonIN once the delayed
        // reload runs.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener { getDataAbsenFirst() }

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)


        buttonIN = findViewById(R.id.buttonIN)
        lbl_name = findViewById(R.id.lblname)
        lbl_pegawai = findViewById(R.id.lblpegawai)
        lbl_subarea = findViewById(R.id.lblsubarea)
        jamin = findViewById(R.id.jamin)
        jamout = findViewById(R.id.jamout)
        stain = findViewById(R.id.stain)
        staout = findViewById(R.id.staout)


        val intent = this.intent
        // Both branches read the same extras; when there are none, getStringExtra returns null and
        // the labels end up showing no text.
        if (intent.extras != null) {
            val bundle = this.intent.extras
            lbl_name.text = bundle!!.getString("nama")
            lbl_pegawai.text = bundle.getString("pegawai")
            lbl_subarea.text = bundle.getString("subarea")
        } else {
            lbl_name.text = getIntent().getStringExtra("nama")
            lbl_pegawai.text = getIntent().getStringExtra("pegawai")
            lbl_subarea.text = getIntent().getStringExtra("subarea")
        }

        // The first character of pegawai becomes the initial in lblcicyle, so "X123" shows "X"; an
        // empty value instead puts an error on the label.
        if (lbl_pegawai.text.toString().isNotEmpty()) {
            if (lbl_pegawai.text.toString().length >= 0) {
                val pegawai: String = lbl_pegawai.text.toString()
                val initial = pegawai.substring(0, 1)
                findViewById<TextView>(R.id.lblcicyle).text = initial
            }
        } else {
            lbl_pegawai.error = "Plz enter name"
        }

        // Both fetches are asynchronous and their callbacks run on the main thread after onCreate
        // returns, by which time textChoice and the image views bound below are set.
        getAbsentIN()
        getAbsentOUT()

        // Built once per activity; onStart connects it and onStop disconnects it.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build()
        }

        // The client only connects in onStart, so mLastLocation is still null here and neither
        // call can center the map yet; both show the waiting toast instead.
        checkPermissionsState()
        setCenterInMyCurrentLocation()

        imageView = findViewById(R.id.imageView)
        gambarIN = findViewById(R.id.imgin)
        gambarOUT = findViewById(R.id.imgout)
        latTv = findViewById(R.id.latTV)
        longTv = findViewById(R.id.longTV)
        tglAtt = findViewById(R.id.tgl)
        jamAtt = findViewById(R.id.jam)
        textChoice = findViewById(R.id.textChoice)

        // Weekday name, a comma and a yyyy-MM-dd date, shown on screen and sent by
        // ImageUploadRequest.
        tglAtt.text = dayofweek + ", " + dateFormat.format(calendar.getTime())
        jamAtt.text = timeFormat.format(calendar.getTime())

        imageView.setOnClickListener {
            takePhoto()
        }

        // The upload starts only while the GPS or network provider is switched on; otherwise the
        // press does nothing.
        buttonIN.setOnClickListener {
            if (isLocationEnabled(this@MainActivity)) {
                uploadImage()
            }
        }

        isLocationEnabled(this@MainActivity)

        // Clearing the other group fires its listener with -1, which skips the guarded block, sets
        // isChecking back to true and briefly sets jobStatus to the WFO label; this listener then
        // finishes and writes its own label last, so that label wins.
        findViewById<RadioGroup>(R.id.radioJob).setOnCheckedChangeListener { group, checkedId ->
            if (checkedId != -1 && isChecking){
                isChecking = false
                findViewById<RadioGroup>(R.id.radioJob2).clearCheck()
                mCheckedId = checkedId
            }
            isChecking = true
            // Any id not handled above, including -1 from a clear, falls back to the WFO label.
            if (checkedId == findViewById<RadioButton>(R.id.radioWFH).id){
                jobStatus = findViewById<RadioButton>(R.id.radioWFH).text.toString()
            } else if (checkedId == findViewById<RadioButton>(R.id.radioWFO).id) {
                jobStatus = findViewById<RadioButton>(R.id.radioWFO).text.toString()
            } else if (checkedId == findViewById<RadioButton>(R.id.radioOnsite).id) {
                jobStatus = findViewById<RadioButton>(R.id.radioOnsite).text.toString()
            } else {
                jobStatus = findViewById<RadioButton>(R.id.radioWFO).text.toString()
            }
        }

        findViewById<RadioGroup>(R.id.radioJob2).setOnCheckedChangeListener { group, checkedId ->
            if (checkedId != -1 && isChecking){
                isChecking = false
                findViewById<RadioGroup>(R.id.radioJob).clearCheck()
                mCheckedId = checkedId
            }
            isChecking = true
            if (checkedId == findViewById<RadioButton>(R.id.radioCuti).id){
                jobStatus = findViewById<RadioButton>(R.id.radioCuti).text.toString()
            } else if (checkedId == findViewById<RadioButton>(R.id.radioIzin).id) {
                jobStatus = findViewById<RadioButton>(R.id.radioIzin).text.toString()
            } else if (checkedId == findViewById<RadioButton>(R.id.radioSakit).id) {
                jobStatus = findViewById<RadioButton>(R.id.radioSakit).text.toString()
            } else {
                jobStatus = findViewById<RadioButton>(R.id.radioWFO).text.toString()
            }
        }

        // At this point the map listener has not yet written any coordinates, so both fields are
        // empty and the permission check and centering run a second time.
        retryLocationWhenEmpty()

    }

    /**
     * Builds a new LocationTrack on every call; with a known last location it centers the map and
     * toasts the coordinates, and otherwise it shows the tracker's settings alert.
     */
    private fun GPSGetLocation() {

            locationTrack = LocationTrack(this@MainActivity)
            if (locationTrack!!.canGetLocation()) {
                if (mLastLocation != null) {
                        // mapView is set only by setupMap, so this line expects the map to have
                        // been set up already.
                        mapView!!.controller.setCenter( GeoPoint ( mLastLocation!!.latitude, mLastLocation!!.longitude ) )
                        Toast.makeText(applicationContext, "Longitude:" + mLastLocation!!.longitude + "\nLatitude:" + mLastLocation!!.latitude, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "Getting current location", Toast.LENGTH_SHORT).show()
                    locationTrack!!.showSettingsAlert()
                }
            } else {
                locationTrack!!.showSettingsAlert()
            }

    }

    /**
     * Maps mCheckedId back to the label of its radio button; an id outside the six known ones
     * gives the WFO label.
     */
    private fun showType() {

        if (mCheckedId == R.id.radioWFH) {
            jobStatus = findViewById<RadioButton>(R.id.radioWFH).text.toString()
        } else if (mCheckedId == R.id.radioWFO) {
            jobStatus = findViewById<RadioButton>(R.id.radioWFO).text.toString()
        } else if (mCheckedId == R.id.radioOnsite) {
            jobStatus = findViewById<RadioButton>(R.id.radioOnsite).text.toString()
        } else if (mCheckedId == R.id.radioCuti) {
            jobStatus = findViewById<RadioButton>(R.id.radioCuti).text.toString()
        } else if (mCheckedId == R.id.radioIzin) {
            jobStatus = findViewById<RadioButton>(R.id.radioIzin).text.toString()
        } else if (mCheckedId == R.id.radioSakit) {
            jobStatus = findViewById<RadioButton>(R.id.radioSakit).text.toString()
        } else {
            jobStatus = findViewById<RadioButton>(R.id.radioWFO).text.toString()
        }

    }

    /**
     * Runs the permission check and centering again only when both coordinate fields are empty;
     * one empty field alone does nothing.
     */
    private fun retryLocationWhenEmpty() {

        if (TextUtils.isEmpty(latTv.text.toString())) {
            if (TextUtils.isEmpty(longTv.text.toString())) {
                checkPermissionsState()
                setCenterInMyCurrentLocation()
            }
        }

    }

    /**
     * Both ends are included: for (1, 5) the bound is (5 - 1) + 1 = 5, nextInt gives 0 to 4, and
     * adding 1 gives 1 to 5. max must be at least min, because nextInt rejects a bound of zero or
     * below.
     */
    internal fun randomInRange(min: Int, max: Int): Int {
        return Random().nextInt((max - min) + 1) + min
    }

    internal fun getAbsentIN() {

        val api = RetrofitServer.client.create(AttendanceApi::class.java)
        // Looks the check-in record up by the displayed name, not by pegawai.
        val absenIn: Call<ResponseInsert> = api.getAbsenIn(lbl_name.text.toString())

        absenIn.enqueue(object : Callback<ResponseInsert> {
            override fun onResponse(call: Call<ResponseInsert>, response: Response<ResponseInsert>) {
                Log.d("Retro","response: berhasil"+response.body()!!.toString())
                val code: String? = response.body()!!.kode
                val message: String? = response.body()!!.pesan
                val timein: String? = response.body()!!.timein
                val attin: String? = response.body()!!.stain
                val jobin: String? = response.body()!!.jobin
                // Stored before the code check, so a reply with any other code still replaces
                // imgIN.
                imgIN = response.body()!!.imgin

                // Only code "1" updates the screen; any other code leaves the labels and photo as
                // they were.
                if (code == "1") {
                    Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()

                    jamin.text = jobin + "  " + timein
                    stain.text = attin.toString()
                    // Once a check-in exists the choice reads "OUT"; ImageUploadRequest sends this
                    // text as the att field.
                    textChoice.text = "OUT"

                    // A fresh task is created each time because an AsyncTask instance can be
                    // executed only once.
                    val loadImageURL = LoadImageURL()
                    loadImageURL.execute("")

                }
            }

            // Runs on network or conversion failure and shows the same toast that getAbsentOUT
            // shows.
            override fun onFailure(call: Call<ResponseInsert>, t: Throwable) {
                Log.d("Retro","Failed Save hahahahah")
                Toast.makeText(this@MainActivity, "Belum Absen", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Same flow as getAbsentIN for the check-out record, except that it does not change
     * textChoice.
     */
    internal fun getAbsentOUT() {

        val api = RetrofitServer.client.create(AttendanceApi::class.java)
        val absenOut: Call<ResponseInsert> = api.getAbsenOut(lbl_name.text.toString())

        absenOut.enqueue(object : Callback<ResponseInsert> {
            override fun onResponse(call: Call<ResponseInsert>, response: Response<ResponseInsert>) {
                Log.d("Retro","response: berhasil"+response.body()!!.toString())
                val code: String? = response.body()!!.kode
                val message: String? = response.body()!!.pesan
                val timeout: String? = response.body()!!.timeout
                val attout: String? = response.body()!!.staout
                val jobout: String? = response.body()!!.jobout
                imgOUT = response.body()!!.imgout

                if (code == "1") {
                    Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()

                    jamout.text = jobout + "  " + timeout
                    staout.text = attout.toString()

                    val loadImageOUT = LoadImageOUT()
                    loadImageOUT.execute("")

                }
            }

            override fun onFailure(call: Call<ResponseInsert>, t: Throwable) {
                Log.d("Retro","Failed Save hahahahah")
                Toast.makeText(this@MainActivity, "Belum Absen", Toast.LENGTH_SHORT).show()
            }
        })
    }

    // ShowDialogAlert
    fun ShowDialogAlert(msg: String){
        // The dialog has a title and a message but no buttons.
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Acme Aattendance System")
        builder.setMessage(msg)
        builder.show()
    }

    fun Bitmap.rotate(degrees:Float):Bitmap{
        // createBitmap returns a new rotated bitmap and leaves the receiver as it was; filter true
        // smooths the resampling.
        val matrix = Matrix().apply { postRotate(degrees) }
        return Bitmap.createBitmap(this,0,0,this.width,this.height,matrix,true)
    }

    /**
     * JPEG at imageQuality (60) then Base64 DEFAULT, which inserts line breaks into the output
     * string.
     */
    fun getStringImage(bmp: Bitmap): String {
        val baos = ByteArrayOutputStream()
        // decoded was already JPEG-encoded at this quality in setToImageView, so this is a second
        // lossy encode.
        bmp.compress(Bitmap.CompressFormat.JPEG, imageQuality, baos)
        val imageBytes = baos.toByteArray()
        return Base64.encodeToString(imageBytes, Base64.DEFAULT)
    }

    private fun uploadImage() {
        // The last argument makes the dialog non-cancelable, so it stays until one of the
        // listeners below dismisses it.
        val loading = ProgressDialog.show(this, "Uploading...", "Please wait...", false, false)
        val stringRequest = object : StringRequest(Request.Method.POST, UPLOAD_URL,
                com.android.volley.Response.Listener<String> {
                    response ->
                    Log.e(TAG, "response: "+response)
                    try {
                        val jObj = JSONObject(response)
                        // A missing key or a reply that is not JSON throws JSONException; it is
                        // caught below, and the dismiss after the try still runs.
                        success = jObj.getInt(TAG_SUCCESS)
                        message = jObj.getString(TAG_MESSAGE)

                        if (success == 1) {
                            Log.e("v Add", jObj.toString())

                            Toast.makeText(this@MainActivity, "Absen Success", Toast.LENGTH_LONG).show()

                            // Schedules the delayed reload, which also disables buttonIN five
                            // seconds after it runs.
                            getDataAbsen()

                        } else {
                            Toast.makeText(this@MainActivity, "Absen Gagal atau isi kolom berbintang", Toast.LENGTH_LONG).show()
                        }
                    } catch (e: JSONException) {
                        // JSON error
                        e.printStackTrace()
                    }
                    loading.dismiss()
                },
                com.android.volley.Response.ErrorListener {
                    // Network errors and error HTTP statuses land here and show the same toast as
                    // a rejected upload.
                    loading.dismiss()
                    Toast.makeText(this@MainActivity , "Absen Gagal atau isi kolom berbintang" , Toast.LENGTH_LONG).show()
                    Log.e(TAG, "Absen Gagal atau isi kolom berbintang")
                }) {


            // Volley calls this when it builds the body; the date comes from currentDate, the time
            // from the instant captured at construction, and att carries the weekday name.
            override fun getParams(): Map<String, String> {

                val params = HashMap<String, String>()
                params[KEY_IMAGE] = getStringImage(decoded)
                params[KEY_NAME] = lbl_name.text.toString()
                params[KEY_LAT] = latTv.text.toString()
                params[KEY_LONG] = longTv.text.toString()
                params[KEY_DATE] = currentDate
                params[KEY_TIME] = timeFormat.format(calendar.getTime())
                params[KEY_STA] = dayofweek
                // Throws when no job radio button has been checked yet.
                params[KEY_JOB] = jobStatus!!

                Log.e(TAG, "params: $params")

                return params
            }
        }

        // Queued through AppController under tag_json_obj; the listeners above handle the reply.
        AppController.instance!!.addToRequestQueue(stringRequest, tag_json_obj)
    }

    private fun takePhoto() {
        // 13 random letters from 52 choices give 52^13 possible names, so an existing file with
        // the same name is unlikely, and if one exists it is deleted and recreated empty.
        val namefile = getRandomString(13)
        val capturedImage = File(getExternalCacheDir(), "$namefile.jpg")
        if (capturedImage.exists()) {
            capturedImage.delete()
        }
        capturedImage.createNewFile()
        selectedImageUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(this,
                    "com.tornevex.tsgattendance2023.fileprovider", capturedImage)
        } else {
            Uri.fromFile(capturedImage)
        }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The camera app writes the full-size photo into this URI rather than returning it in the
        // result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, selectedImageUri!!)
        startActivityForResult(intent, OPERATION_CAPTURE_PHOTO)
    }

    fun getRandomString(length: Int): String {
        // 26 upper-case plus 26 lower-case letters, with no digits.
        val allowedChars = ('A'..'Z') + ('a'..'z')
        return (1..length)
                .map { allowedChars.random() }
                .joinToString("")
    }

    private fun showFileChooser() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        // Uses request code PICK_IMAGE_REQUEST with a chooser limited to image MIME types.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            try {
                if (requestCode == OPERATION_CAPTURE_PHOTO && resultCode == Activity.RESULT_OK) {
                    // Reads the full-size photo the camera wrote to selectedImageUri.
                    val bitmap = BitmapFactory.decodeStream(contentResolver.openInputStream(selectedImageUri!!))
                    // setToImageView shows the compressed 512-pixel copy, and the next line
                    // replaces the preview with the full-size bitmap; only decoded, which the
                    // uploads read, keeps the 512-pixel version.
                    setToImageView(getResizedBitmap(bitmap, 512))
                    imageView.setImageBitmap(bitmap)
                }
            } catch (e: IOException) {
                // Only I/O failures are caught, including FileNotFoundException when the URI
                // cannot be opened.
                e.printStackTrace()
            }
        }
    }

    private fun kosong() {
        // Resource 0 clears the preview; decoded still holds the last photo.
        imageView.setImageResource(0)
    }

    /**
     * Swipe-refresh path: reloads both records, clears the preview and re-enables buttonIN after
     * the random delay.
     */
    private fun getDataAbsenFirst(){

        mRunnable= Runnable {
            kotlin.run {
                getAbsentIN()
                getAbsentOUT()
                checkPermissionsState()
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setRefreshing(false)
                kosong()
                buttonIN.setEnabled(true)
            }
        }
        mHandler.postDelayed(mRunnable, randomInRange(1,5) * 1000L)

    }

    /**
     * Post-upload path: the same reload, except that it ends by disabling buttonIN. With a 1 to 5
     * second delay plus the 5 seconds in freezeAction, the button turns off 6 to 10 seconds after
     * the upload reply.
     */
    private fun getDataAbsen(){

        mRunnable= Runnable {
            kotlin.run {
                getAbsentIN()
                getAbsentOUT()
                checkPermissionsState()
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setRefreshing(false)
                kosong()
                freezeAction()
            }
        }
        mHandler.postDelayed(mRunnable, randomInRange(1,5) * 1000L)

    }

    /**
     * Uses a new Handler, so the disable is not tied to mRunnable and still fires after a later
     * refresh has replaced it.
     */
    private fun freezeAction() {
        val handler = Handler()
        handler.postDelayed({
            buttonIN.setEnabled(false)
        }, 5000)
    }

    private fun setToImageView(bmp: Bitmap) {
        //compress image
        val bytes = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, imageQuality, bytes)
        // The JPEG round trip means decoded and the preview carry the compression loss at
        // imageQuality.
        decoded = BitmapFactory.decodeStream(ByteArrayInputStream(bytes.toByteArray()))
        imageView.setImageBitmap(decoded)
    }

    /**
     * Scales so the longer side equals maxSize and keeps the ratio: 4000x3000 has a ratio of 1.33
     * and becomes 512x384; 3000x4000 has 0.75 and becomes 384x512; a square has a ratio of 1,
     * takes the else branch and becomes 512x512. Smaller images are scaled up, so 200x100 becomes
     * 512x256.
     */
    fun getResizedBitmap(image: Bitmap, maxSize: Int): Bitmap {
        var width = image.width
        var height = image.height
        val bitmapRatio = width.toFloat() / height.toFloat()
        if (bitmapRatio > 1) {
            width = maxSize
            height = (width / bitmapRatio).toInt()
        } else {
            height = maxSize
            width = (height * bitmapRatio).toInt()
        }
        return Bitmap.createScaledBitmap(image, width, height, true)
    }

    /**
     * All six permissions must be granted before the location and map setup run; if any one is
     * missing, all six are requested under MULTIPLE_PERMISSION_REQUEST_CODE.
     */
    internal fun checkPermissionsState() {
        val internetPermissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.INTERNET)
        val networkStatePermissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_NETWORK_STATE)
        val writeExternalStoragePermissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val coarseLocationPermissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
        val fineLocationPermissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
        val wifiStatePermissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_WIFI_STATE)
        if (internetPermissionCheck == PackageManager.PERMISSION_GRANTED
                && networkStatePermissionCheck == PackageManager.PERMISSION_GRANTED
                && writeExternalStoragePermissionCheck == PackageManager.PERMISSION_GRANTED
                && coarseLocationPermissionCheck == PackageManager.PERMISSION_GRANTED
                && fineLocationPermissionCheck == PackageManager.PERMISSION_GRANTED
                && wifiStatePermissionCheck == PackageManager.PERMISSION_GRANTED) {

            // Runs on every call, including each refresh, so the map overlays and listener are set
            // up again each time.
            GPSGetLocation()
            setupMap()
        } else {
            // show dialog to grant permission to the app
            ActivityCompat.requestPermissions(this,
                    arrayOf(android.Manifest.permission.INTERNET,
                            android.Manifest.permission.ACCESS_NETWORK_STATE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_WIFI_STATE),
                    MULTIPLE_PERMISSION_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            MULTIPLE_PERMISSION_REQUEST_CODE -> {

                // user has RESPONDED to the dialog and has either given or denied the permission we requested.
                if (grantResults.isNotEmpty()) {
                    // We try to determine if all permissions has been granted otherwise we return without setting up maps.
                    var allPermissionsGranted = true
                    // One denied entry is enough to stop; the map is set up only when every entry
                    // is granted.
                    for (grantResult in grantResults) {
                        if (grantResult == PackageManager.PERMISSION_DENIED) {
                            allPermissionsGranted = false
                            break
                        }

                    }

                    if (!allPermissionsGranted) {
                        Toast.makeText(this, "Cant load maps without all the permissions granted", Toast.LENGTH_SHORT).show()
                        return
                    }

                    GPSGetLocation()
                    setupMap()
                } else {
                    Toast.makeText(this, "Cant load maps without all the permissions granted", Toast.LENGTH_SHORT).show()
                }

                return
            }
            ALL_PERMISSIONS_RESULT -> {
                // Rechecks the list built in onCreate and appends each ungranted entry to
                // permissionsRejected, which is never cleared.
                for (perms in permissionsToRequest) {
                    if (!hasPermission(perms)) {
                        permissionsRejected.add(perms)
                    }
                }

                if (permissionsRejected.size > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The rationale dialog is shown only when the system would show one for
                        // the first rejected permission; OK asks again for every rejected
                        // permission under the same code, and otherwise nothing more happens.
                        if (shouldShowRequestPermissionRationale(permissionsRejected[0])) {
                            showMessageOKCancel("These permissions are mandatory for the application. Please allow access.",
                                    DialogInterface.OnClickListener { dialog, which ->
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            requestPermissions(permissionsRejected.toTypedArray(), ALL_PERMISSIONS_RESULT)
                                        }
                                    })
                            return
                        }
                    }

                }

            }
        }

    }

    private fun setupMap() {
        mapView = findViewById(R.id.mapview)
        mapView!!.setClickable(true)
        mapView!!.setBuiltInZoomControls(true)
        // Zoom 15 is the starting level; the follow-location overlay added below moves the map to
        // the device fix once one arrives.
        mapView!!.controller.setZoom(15)

        mapView!!.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE)

        val provider = GpsMyLocationProvider(this)
        val oMapLocationOverlay = MyLocationNewOverlay(provider, mapView!!)

        mapView!!.overlays.add(oMapLocationOverlay)
        oMapLocationOverlay.enableFollowLocation()
        oMapLocationOverlay.enableMyLocation()
        oMapLocationOverlay.enableFollowLocation()

        val compassOverlay = CompassOverlay(this, mapView)
        compassOverlay.enableCompass()
        mapView!!.overlays.add(compassOverlay)

        val listener = object: MapListener {
            override fun onScroll(e: ScrollEvent): Boolean {
                val mapView = findViewById<MapView>(R.id.mapview)
                // The coordinates come from the map center, not the device fix, so dragging the
                // map changes what the upload sends.
                val latitudeStr = "" + mapView.mapCenter.latitude
                val longitudeStr = "" + mapView.mapCenter.longitude
                // Keeps the first 10 characters of the decimal text, so "-6.2087634567" becomes
                // "-6.2087634"; shorter strings are kept whole.
                val latitudeFormattedStr = latitudeStr.substring(0, Math.min(latitudeStr.length, 10))
                val longitudeFormattedStr = longitudeStr.substring(0, Math.min(longitudeStr.length, 10))
                Log.i("scroll", "" + mapView.mapCenter.latitude + ", " + mapView.mapCenter.longitude)
                latTv.text = latitudeFormattedStr
                longTv.text = longitudeFormattedStr
                return true
            }

            override fun onZoom(e: ZoomEvent): Boolean {
                val mapView = findViewById<MapView>(R.id.mapview)
                val latitudeStr = "" + mapView.mapCenter.latitude
                val longitudeStr = "" + mapView.mapCenter.longitude
                val latitudeFormattedStr = latitudeStr.substring(0, Math.min(latitudeStr.length, 10))
                val longitudeFormattedStr = longitudeStr.substring(0, Math.min(longitudeStr.length, 10))
                Log.i("zoom", "" + mapView.mapCenter.latitude + ", " + mapView.mapCenter.longitude)
                latTv.text = latitudeFormattedStr
                longTv.text = longitudeFormattedStr
                return true
            }
        }
        // DelayedMapListener waits 1000 ms with no further events before calling the listener, so
        // the fields update once the map settles.
        mapView!!.setMapListener(DelayedMapListener(listener, 1000))
    }

    private fun isLocationEnabled(mContext: Context): Boolean {
        val lm: LocationManager = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // True when either the GPS or the network provider is enabled.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * For a center of 1.5, 2.25 it builds "geo:1.5,2.25", a query of "1.5,2.25(my location)"
     * passed through Uri.encode, and z=16, then hands the URI to any app that handles ACTION_VIEW
     * for geo URIs.
     */
    private fun toGoogleMaps() {
        val mapView = findViewById<MapView>(R.id.mapview)
        val latitudeStr = "" + mapView.mapCenter.latitude
        val longitudeStr = "" + mapView.mapCenter.longitude
        val label = "my location"
        val uriBegin = "geo:$latitudeStr,$longitudeStr"
        val query = latitudeStr + "," + longitudeStr + "(" + label + ")"
        val encodedQuery = Uri.encode(query)
        val uriString = "$uriBegin?q=$encodedQuery&z=16"
        val uri = Uri.parse(uriString)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    override fun onStart() {
        // Depends on onCreate having built the client; the connection result arrives later through
        // onConnected.
        mGoogleApiClient!!.connect()
        super.onStart()
    }

    override fun onStop() {
        mGoogleApiClient!!.disconnect()
        super.onStop()
    }

    private fun setCenterInMyCurrentLocation() {
        // With a known location, mapView must already have been set by setupMap.
        if (mLastLocation != null) {
            mapView!!.controller.setCenter( GeoPoint ( mLastLocation!!.latitude, mLastLocation!!.longitude ) )
        } else {
            Toast.makeText(this, "Getting current location", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onConnected(connectionHint: Bundle?) {
        // The last location is read only when at least one of the two location permissions is
        // granted; it can still be null when no fix is cached.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        } else {
            // Only stored here; GPSGetLocation and setCenterInMyCurrentLocation read it the next
            // time they are called.
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
        }
    }

    override fun onConnectionSuspended(i: Int) {    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId
        // The location item reruns the centering and the permission check, which also sets up the
        // map again.
        if (id == R.id.loc_settings) {
            setCenterInMyCurrentLocation()
            checkPermissionsState()
            return true
        } else if (id == R.id.loc_maps) {
            toGoogleMaps()
            return true
        } else if (id == R.id.loc_exits) {
            // finish only marks the activity for closing, so the login screen started on the next
            // line still opens.
            val intent = Intent(this, LoginActivity::class.java)
            finish()
            startActivity(intent)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Permissions found denied in the ALL_PERMISSIONS_RESULT flow, appended to on every such
     * result.
     */
    private val permissionsRejected = ArrayList<String>()
    /**
     * Initialised when the object is built, which is before onCreate reads it, even though it is
     * declared after onCreate.
     */
    private val permissions = ArrayList<String>()

    /**
     * Returns every entry that is currently not granted, in input order, whether or not it was
     * asked for before; an empty input gives an empty list.
     */
    private fun findUnAskedPermissions(wanted: ArrayList<String>): ArrayList<String> {
        val result = ArrayList<String>()

        for (perm in wanted) {
            if (!hasPermission(perm)) {
                result.add(perm)
            }
        }

        return result
    }

    private fun hasPermission(permission: String): Boolean {
        // Below Android M every permission counts as granted.
        if (usesRuntimePermissions()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
            }
        }
        return true
    }

    private fun usesRuntimePermissions(): Boolean {
        // True from API 23 (M) upward, the same range that the inner check in hasPermission tests.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
    }

    private fun showMessageOKCancel(message: String, okListener: DialogInterface.OnClickListener) {
        // Cancel has no listener and only dismisses; OK runs okListener.
        AlertDialog.Builder(this@MainActivity)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // locationTrack is only created once the location permissions were granted
        locationTrack?.stopListener()
    }

    // AsyncTask to download image from Internet
    private inner class LoadImageURL : AsyncTask<String, Void, Bitmap>() {

        override fun onPreExecute() {
        }

        /**
         * Runs off the main thread. An undecodable reply makes decodeStream return null, and
         * assigning that to the non-null bitmap throws, which the catch turns into a null result.
         */
        override fun doInBackground(vararg urls: String): Bitmap? {
            val bitmap: Bitmap
            // GET_IMG ends with "&file=", so the stored file name completes the query.
            val imageUrl = ApiEndPoint.GET_IMG+imgIN
            try {
                val url = URL(imageUrl)
                bitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream())
                bitmap.rotate(180F)

            } catch (e: Exception) { // Catch the download exception
                Log.e("Error", e.message)
                e.printStackTrace()
                return null
            }
            return bitmap
        }

        /**
         * Runs on the main thread; a null result leaves the current check-in image unchanged.
         */
        override fun onPostExecute(result: Bitmap?) {
            if (result != null) {
                gambarIN.setImageBitmap(result)
            }
        }
    }

    // AsyncTask to download image from Internet
    private inner class LoadImageOUT : AsyncTask<String, Void, Bitmap>() {

        override fun onPreExecute() {
        }

        /**
         * Same download as LoadImageURL, built from imgOUT instead of imgIN.
         */
        override fun doInBackground(vararg urls: String): Bitmap? {
            val bitmap: Bitmap
            val imageUrl = ApiEndPoint.GET_IMG+imgOUT
            try {
                val url = URL(imageUrl)
                bitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream())
                bitmap.rotate(180F)

            } catch (e: Exception) { // Catch the download exception
                Log.e("Error", e.message)
                e.printStackTrace()
                return null
            }
            return bitmap
        }

        /**
         * A null result leaves the current check-out image unchanged.
         */
        override fun onPostExecute(result: Bitmap?) {
            if (result != null) {
                gambarOUT.setImageBitmap(result)
            }
        }
    }

}
