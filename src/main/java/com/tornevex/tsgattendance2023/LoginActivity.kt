package com.tornevex.tsgattendance2023

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.tornevex.tsgattendance2023.Api.ApiEndPoint
import com.tornevex.tsgattendance2023.app.AppController
import org.json.JSONException
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    private lateinit var username: EditText
    private lateinit var password: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        username = findViewById(R.id.username)
        password = findViewById(R.id.password)

        findViewById<Button>(R.id.login).setOnClickListener {
            val user = username.text.toString().trim()
            val pass = password.text.toString()
            if (user.isEmpty()) username.error = "Plz enter username"
            if (pass.isEmpty()) password.error = "Plz enter password"
            if (user.isNotEmpty() && pass.isNotEmpty()) login(user, pass)
        }
    }

    private fun login(user: String, pass: String) {
        val request = object : StringRequest(Request.Method.POST, ApiEndPoint.LOGIN,
                Response.Listener<String> { response ->
                    try {
                        val jObj = JSONObject(response)
                        if (jObj.getInt("success") == 1) {
                            // The extras MainActivity reads for its header.
                            val intent = Intent(this, MainActivity::class.java)
                            intent.putExtra("nama", jObj.getString("nama"))
                            intent.putExtra("pegawai", jObj.getString("pegawai"))
                            intent.putExtra("subarea", jObj.getString("subarea"))
                            startActivity(intent)
                            finish()
                        } else {
                            Toast.makeText(this, jObj.getString("message"), Toast.LENGTH_LONG).show()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { error ->
                    Toast.makeText(this, "Login Gagal: $error", Toast.LENGTH_LONG).show()
                }) {

            override fun getParams(): Map<String, String> =
                    hashMapOf("username" to user, "password" to pass)
        }

        AppController.instance!!.addToRequestQueue(request, "req_login")
    }
}
