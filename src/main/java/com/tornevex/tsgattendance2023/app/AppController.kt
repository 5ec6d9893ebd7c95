package com.tornevex.tsgattendance2023.app

import android.app.Application
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * The Application: holds the one Volley queue that LoginActivity and MainActivity send through.
 */
class AppController : Application() {

    private val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(applicationContext) }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    fun <T> addToRequestQueue(req: Request<T>, tag: String) {
        req.tag = tag
        requestQueue.add(req)
    }

    companion object {
        var instance: AppController? = null
            private set
    }
}
