/*
 * Checks that neither input field is empty, then posts the two values as a JSON LoginRequest from
 * a plain worker thread and handles the answer back on the UI thread. An empty field stops before
 * any request is made. A failed HTTP status or a blank body shows the status code. Any exception,
 * unparsable JSON included, shows its message. A parsed LoginResponse goes to handleLoginResponse,
 * which either stores the LoginData and opens MainActivity or shows a toast.
 */
package kr.pelmefen.aos

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The launcher: sends id and password as LoginRequest to <server>/login and, on success, stores
 * the LoginData through UserInfo and opens MainActivity.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; login reads them, so it only works after onCreate has run.
     */
    private lateinit var idInput: EditText
    private lateinit var pwInput: EditText

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        idInput = findViewById(R.id.idInput)
        pwInput = findViewById(R.id.pwInput)
        findViewById<Button>(R.id.loginButton).setOnClickListener { login() }
    }

    private fun login() {
        val id = idInput.text.toString()
        val pw = pwInput.text.toString()
        // LoginRequest needs both values.
        if (id.isEmpty() || pw.isEmpty()) {
            toast("아이디와 비밀번호를 입력하세요.")
            return
        }
        val req = Request.Builder()
            .url(serverAddress("/login"))
            .post(gson.toJson(LoginRequest(id, pw)).toRequestBody("application/json".toMediaType()))
            .build()
        // As in MainActivity, the network runs on a plain thread and the UI is changed on the UI thread.
        Thread {
            try {
                client.newCall(req).execute().use { resp ->
                    val respStr = resp.body?.string()
                    // A 200 answer with an empty body also lands here and shows code 200.
                    if (!resp.isSuccessful || respStr.isNullOrBlank()) {
                        runOnUiThread { toast("서버 오류: ${resp.code}") }
                        // Leaves the thread lambda from inside use, so the response is still
                        // closed.
                        return@Thread
                    }
                    val result = gson.fromJson(respStr, LoginResponse::class.java)
                    runOnUiThread { handleLoginResponse(result) }
                }
            } catch (e: Exception) {
                runOnUiThread { toast("서버 통신 실패: ${e.message}") }
            }
        }.start()
    }

    /**
     * A success flag without data is treated like a failure.
     */
    private fun handleLoginResponse(resp: LoginResponse) {
        if (resp.success && resp.data != null) {
            UserInfo.saveLoginData(this, resp.data)
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing removes the login screen from the back stack, so Back from MainActivity
            // doesn't return to it.
            finish()
        } else {
            toast(resp.message ?: "로그인 실패")
        }
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
