package com.tornevex.tsgattendance2023

import android.app.ProgressDialog
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.util.Log
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class MainActivity : AppCompatActivity() {

    // Reloads the attendance data after a random delay of 1 to 5 seconds
    inner class OnRefreshListener: SwipeRefreshLayout.OnRefreshListener{
        override fun onRefresh() {
            mRunnable = Runnable {
                getAbsentIN()
                getAbsentOUT()
                checkPermissionsState()

                // Clearing the spinner lets another swipe start a new refresh.
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
                buttonIN.isEnabled = true
            }
            // Seconds are converted to milliseconds; for example, 3 gives a 3000 ms delay.
            mHandler.postDelayed(mRunnable, randomInRange(1, 5) * 1000L)
        }
    }

    inner class ImageUploadRequest(
        private val loading: ProgressDialog,
        method: Int,
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(method, url, listener, errorListener) {
        override fun getParams(): Map<String, String> {
            val params = HashMap<String, String>()

            // Volley reads these values when it builds the request body, so each reflects the view
            // text at send time, not when the request was created.
            params[KEY_IMAGE] = getStringImage(decoded)
            params[KEY_NAME] = lbl_name.text.toString().trim()
            params[KEY_LAT] = latTv.text.toString().trim()
            params[KEY_LONG] = longTv.text.toString().trim()
            params[KEY_DATE] = tglAtt.text.toString().trim()
            params[KEY_TIME] = jamAtt.text.toString().trim()
            params[KEY_STA] = textChoice.text.toString().trim()
            // Throws NullPointerException if jobStatus is still null when the body is built.
            params[KEY_JOB] = jobStatus!!.trim()

            Log.e(TAG, "$params")

            return params
        }
    }
}
