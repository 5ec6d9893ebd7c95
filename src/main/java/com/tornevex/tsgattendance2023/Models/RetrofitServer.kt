package com.tornevex.tsgattendance2023.Models

import android.os.Handler
import android.os.Looper
import com.tornevex.tsgattendance2023.Api.ApiEndPoint
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitServer {

    /**
     * Callbacks are posted to the main thread, as Retrofit does by itself only on a Dalvik VM, so
     * they may touch the views on any host.
     */
    val client: Retrofit = Retrofit.Builder()
        .baseUrl(ApiEndPoint.SERVER)
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
}
