package com.tornevex.tsgattendance2023.Models

import com.tornevex.tsgattendance2023.Api.ResponseInsert
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Today's IN and OUT record of the employee with that name.
 */
interface AttendanceApi {

    @FormUrlEncoded
    @POST("mobile/getAbsenIn.php")
    fun getAbsenIn(@Field("name") name: String): Call<ResponseInsert>

    @FormUrlEncoded
    @POST("mobile/getAbsenOut.php")
    fun getAbsenOut(@Field("name") name: String): Call<ResponseInsert>
}
