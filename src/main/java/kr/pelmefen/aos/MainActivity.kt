/*
 * Runs an AR measurement screen. It captures what the scene view shows, together with the frame's
 * raw 16-bit depth map and its optional confidence map, and posts them as one JSON request. The
 * request also carries camera intrinsics, pose, a center depth estimate and the chosen fruit.
 * onCreate binds the views, configures the ARCore session after a delay, and starts a depth
 * readout throttled to one update per 500 ms. A button tap acquires the frame images on the main
 * thread and copies the view pixels with PixelCopy. sendToServer then encodes and sends everything
 * on a worker thread, and the result returns to the UI thread through handleServerResponse or
 * resetUI. The serializing helpers close the Images they read, so any read of an Image must come
 * before its serializing helper.
 */
package kr.pelmefen.aos

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.Image
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.view.PixelCopy
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.exceptions.NotYetAvailableException
import com.google.gson.Gson

import io.github.sceneview.ar.ARSceneView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The lateinit view fields are bound in initViews, so any method that touches them before that
 * call throws UninitializedPropertyAccessException.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var arSceneView: ARSceneView
    private lateinit var measureButton: Button
    private lateinit var statusText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var resultImageView: ImageView
    private lateinit var depthText: TextView
    private lateinit var userInfoText: TextView
    private lateinit var fruitSpinner: Spinner

    /**
     * Wall-clock time in ms of the last depth readout attempt; compared against 500 ms in
     * setupDepthMonitoring.
     */
    private var lastDepthTs = 0L

    // ⏱ 네트워크 타임아웃
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    /**
     * This is a getter, so serverAddress("/measure") is evaluated again on every access, once per
     * request.
     */
    private val serverUrl get() = serverAddress("/measure")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Pads the decor view by the system bar insets and returns CONSUMED, so child views do not
        // apply the same insets a second time.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            WindowInsetsCompat.CONSUMED
        }
        setContentView(R.layout.activity_main)

        // initViews must run first because setupARSession and setupDepthMonitoring write to and
        // read the lateinit views.
        initViews()
        setupARSession()
        setupDepthMonitoring()
    }

    private fun initViews() {
        arSceneView = findViewById(R.id.arSceneView)
        measureButton = findViewById(R.id.measureButton)
        statusText = findViewById(R.id.statusText)
        progressBar = findViewById(R.id.progressBar)
        resultImageView = findViewById(R.id.resultImageView)
        depthText = findViewById(R.id.depthText)
        userInfoText = findViewById(R.id.userInfoText)
        fruitSpinner = findViewById(R.id.fruitSpinner)

        progressBar.visibility = View.GONE
        resultImageView.visibility = View.GONE

        setupFruitSpinner()
        measureButton.setOnClickListener { captureAndMeasure() }

        // 사용자 정보 표시
        displayUserInfo()
    }

    private fun setupFruitSpinner() {
        // The displayed label itself is sent as objectType, so renaming an entry changes what the
        // server receives.
        val fruits = arrayOf("사과", "배", "딸기")
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, fruits)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        fruitSpinner.adapter = adapter
    }

    private fun getSelectedFruit(): String {
        // The adapter is never empty, so the spinner has a selection by default and selectedItem
        // is non-null here.
        return fruitSpinner.selectedItem.toString()
    }

    private fun setupARSession() {
        // Waits 1200 ms so the scene view can create its session. If the session is still null,
        // the block returns and is not rescheduled, so the ready text and button enabling are
        // skipped.
        Handler(mainLooper).postDelayed({
            val session = arSceneView.session ?: return@postDelayed
            val config = Config(session)
            // Depth
            if (session.isDepthModeSupported(Config.DepthMode.AUTOMATIC)) {
                config.depthMode = Config.DepthMode.AUTOMATIC
            }
            config.focusMode = Config.FocusMode.AUTO
            // Keeps plane overlays out of the view pixels that PixelCopy later copies.
            arSceneView.planeRenderer.isVisible = false

            session.configure(config)
            statusText.text = "측정 준비 완료"
            measureButton.isEnabled = true

            Log.d("ARSetup", "Depth mode configured")
        }, 1200)
    }

    private fun captureAndMeasure() {
        val session = arSceneView.session
        if (session == null) {
            toast("AR 세션이 준비되지 않았습니다.")
            return
        }

        // Locks the button while a measurement runs; every failure path below calls resetUI to
        // unlock it.
        measureButton.isEnabled = false
        progressBar.visibility = View.VISIBLE
        statusText.text = "이미지 캡처 중..."

        val frame = try {
            // Pulls a fresh frame by hand, so the depth, confidence, intrinsics and pose all come
            // from this same frame.
            session.update()
        } catch (e: Exception) {
            toast("AR 세션 업데이트 실패: ${e.message}")
            resetUI()
            return
        }

        val depthImage: Image = try {
            // Raw depth in millimeters. NotYetAvailableException is common in the first frames
            // after the session starts.
            frame.acquireRawDepthImage16Bits()
        } catch (e: NotYetAvailableException) {
            toast("Depth 이미지 준비 안됨. 잠시 후 다시 시도.")
            resetUI(); return
        } catch (e: Exception) {
            toast("Depth 이미지 획득 실패: ${e.message}")
            resetUI(); return
        }

        // Confidence is optional. If it fails, the request goes out without confidenceMap and
        // with centerConfidence 0.
        val confidenceImage: Image? = try {
            frame.acquireRawDepthConfidenceImage()
        } catch (_: Exception) {
            null
        }
        // The bitmap matches the view size, so the RGB image can differ in resolution and aspect
        // from both the camera image and the depth map.
        val rgbBitmap = Bitmap.createBitmap(
            arSceneView.width,
            arSceneView.height,
            Bitmap.Config.ARGB_8888
        )
        // Copies what the SurfaceView currently displays; the callback runs on the main looper.
        PixelCopy.request(
            arSceneView,
            rgbBitmap,
            { result ->
                if (result == PixelCopy.SUCCESS) {
                    // Ownership of both Images passes to sendToServer, whose serializing helpers
                    // close them.
                    sendToServer(frame, rgbBitmap, depthImage, confidenceImage)
                } else {
                    toast("RGB 이미지 캡처 실패: $result")
                    // ✅ 로컬에서 acquire 한 Image들 안전하게 닫기
                    try { depthImage.close() } catch (_: Exception) {}
                    try { confidenceImage?.close() } catch (_: Exception) {}
                    resetUI()
                }
            },
            Handler(mainLooper)
        )
    }

    /**
     * All encoding and the blocking HTTP call run on a new thread; UI changes go back through post
     * or runOnUiThread.
     */
    private fun sendToServer(frame: Frame, rgbBitmap: Bitmap, depthImage: Image, confidenceImage: Image?) {
        Thread {
            try {
                statusText.post { statusText.text = "서버 전송 준비..." }

                // imageIntrinsics are in pixels of the camera CPU image, not of the view bitmap or
                // the depth map, so the receiver must rescale them for those sizes.
                val intrinsics = frame.camera.imageIntrinsics
                val fx = intrinsics.focalLength[0]
                val fy = intrinsics.focalLength[1]
                val cx = intrinsics.principalPoint[0]
                val cy = intrinsics.principalPoint[1]

                // confidence (중앙 11x11 영역 중앙값, 0~255)
                val confValue = confidenceImage?.let { medianCenterConfidence(it, 5) } ?: 0
                // Both medians must run before depthImageToBase64 and confidenceToBase64, because
                // those helpers close the Images.
                val centerDepthMm = medianCenterDepthMm(depthImage, 5)
                // A median of 150 or 0 (no valid pixel) becomes 300, while 1500 is kept as is.
                val finalDepthMm = if (centerDepthMm in 200..3000) centerDepthMm else 300 // 폴백(예: 300mm)

                val rgbBase64 = bitmapToBase64(rgbBitmap)
                val (depthBase64, depthInfo) = depthImageToBase64(depthImage)
                // Null when confidence was unavailable; Gson leaves null fields out by default, so
                // confidenceMap is absent from the JSON.
                val confBase64 = confidenceImage?.let { confidenceToBase64(it) }

                // Camera pose
                val pose = frame.camera.displayOrientedPose
                // Fills a 4x4 column-major transform of the display-oriented camera pose; it is
                // sent as 16 floats.
                val m = FloatArray(16).also { pose.toMatrix(it, 0) }

                val body = MeasurementRequest(
                    rgbImage = rgbBase64,
                    depthImage = depthBase64,
                    depthInfo = depthInfo,
                    intrinsics = Intrinsics(fx, fy, cx, cy),
                    centerDepthMm = finalDepthMm,
                    centerConfidence = confValue,
                    confidenceMap = confBase64,
                    cameraPose = CameraPose(m.toList()),
                    deviceModel = Build.MODEL,
                    timestampMs = System.currentTimeMillis(),
                    objectType = getSelectedFruit()
                )

                val json = gson.toJson(body)
                val req = Request.Builder()
                    .url(serverUrl)
                    .post(json.toRequestBody("application/json".toMediaType()))
                    .build()

                statusText.post { statusText.text = "서버 전송 중..." }
                // Blocks this worker thread within the client's timeouts; use closes the response
                // on every exit, including the early return.
                client.newCall(req).execute().use { resp ->
                    val respStr = resp.body?.string()
                    Log.d("measurement", "HTTP ${resp.code} $respStr")
                    // A non-2xx code or an empty body counts as failure, even if the server sent a
                    // JSON error message.
                    if (!resp.isSuccessful || respStr.isNullOrBlank()) {
                        runOnUiThread {
                            toast("서버 오류: ${resp.code}")
                            resetUI()
                        }
                        return@Thread
                    }
                    // Malformed JSON throws here and is handled by the catch below.
                    val result = gson.fromJson(respStr, MeasurementResponse::class.java)
                    runOnUiThread { handleServerResponse(result) }
                }
            } catch (e: Exception) {
                // Any failure in encoding, network or parsing ends here and restores the idle UI.
                Log.e("Server", "전송 실패: ${e.message}", e)
                runOnUiThread {
                    toast("서버 통신 실패: ${e.message}")
                    resetUI()
                }
            }
        }.start()
    }

    // Bitmap → PNG/Base64 변환
    private fun bitmapToBase64(bitmap: Bitmap): String {
        val baos = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 100 has no effect; NO_WRAP keeps the Base64 on one
        // line for JSON.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
    }

    // depthImage → depth_16bit 바이너리
    // ARCore Raw Depth는 millimeter(uint16) → stride 고려해서 추출
    private fun depthImageToBase64(depthImage: Image): Pair<String, DepthInfo> {
        // Output is tightly packed row-major uint16 little-endian, with row padding dropped: a
        // 160x90 map gives 28800 bytes.
        val w = depthImage.width
        val h = depthImage.height
        val plane = depthImage.planes[0]
        // Sets the byte order on the plane buffer itself; getShort(idx) reads at an absolute byte
        // offset.
        val buf = plane.buffer.order(ByteOrder.LITTLE_ENDIAN)
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride

        val baos = ByteArrayOutputStream()
        var minMm = Int.MAX_VALUE
        var maxMm = 0
        var valid = 0

        try {
            for (y in 0 until h) {
                val rowOffset = y * rowStride
                for (x in 0 until w) {
                    val idx = rowOffset + x * pixelStride
                    val v = buf.getShort(idx).toInt() and 0xFFFF     // mm
                    // The clip only feeds the valid/min/max stats; the raw value is still written,
                    // so readings above 10000 are sent unchanged.
                    val clipped = if (v in 1..10000) v else 0
                    if (clipped > 0) {
                        valid++
                        if (clipped < minMm) minMm = clipped
                        if (clipped > maxMm) maxMm = clipped
                    }
                    // uint16 리틀엔디안으로 직렬화
                    baos.write(v and 0xFF)
                    baos.write((v ushr 8) and 0xFF)
                }
            }
        } finally {
            // Closes the depth Image even if reading throws, so callers must not touch it
            // afterwards.
            try { depthImage.close() } catch (_: Exception) {}
        }

        Log.d("measurement", "Depth valid=$valid, min=$minMm, max=$maxMm")

        val b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        val depthInfo = DepthInfo(
            width = w,
            height = h,
            minMm = if (minMm == Int.MAX_VALUE) 0 else minMm,
            maxMm = maxMm
        )

        return b64 to depthInfo
    }


    /**
     * Produces one byte per pixel, w*h bytes in row-major order, with stride padding removed, then
     * closes the Image.
     */
    private fun confidenceToBase64(confImage: Image): String {
        val w = confImage.width
        val h = confImage.height
        val plane = confImage.planes[0]
        val buf: ByteBuffer = plane.buffer
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride

        val baos = ByteArrayOutputStream()
        try {
            for (y in 0 until h) {
                for (x in 0 until w) {
                    val idx = y * rowStride + x * pixelStride
                    val c = buf.get(idx).toInt() and 0xFF  // 0~255
                    baos.write(c)
                }
            }
        } finally {
            try { confImage.close() } catch (_: Exception) {}
        }
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
    }

    /** 중심 11x11 영역 중앙값 Confidence (0~255) */
    private fun medianCenterConfidence(conf: Image, half: Int = 5): Int {
        val w = conf.width
        val h = conf.height
        val cx = w / 2
        val cy = h / 2
        val plane = conf.planes[0]
        val buf = plane.buffer
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride

        val vals = ArrayList<Int>()
        for (y in (cy - half)..(cy + half)) {
            if (y !in 0 until h) continue
            for (x in (cx - half)..(cx + half)) {
                if (x !in 0 until w) continue
                val idx = y * rowStride + x * pixelStride
                val c = buf.get(idx).toInt() and 0xFF
                vals.add(c)
            }
        }
        if (vals.isEmpty()) return 0
        vals.sort()
        // With 121 values the median is element 60 of the sorted list.
        return vals[vals.size / 2]
    }

    /**
     * Unlike the confidence median, only readings in 1..10000 are counted, so pixels with no depth
     * (0) are skipped and 0 is returned when none remain.
     */
    private fun medianCenterDepthMm(depth: Image, half: Int = 5): Int {
        val w = depth.width
        val h = depth.height
        val cx = w / 2
        val cy = h / 2

        val plane = depth.planes[0]
        val buf = plane.buffer.order(ByteOrder.LITTLE_ENDIAN)
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride

        val vals = ArrayList<Int>()
        for (y in (cy - half)..(cy + half)) {
            if (y !in 0 until h) continue
            for (x in (cx - half)..(cx + half)) {
                if (x !in 0 until w) continue
                val idx = y * rowStride + x * pixelStride
                val v = buf.getShort(idx).toInt() and 0xFFFF  // mm
                if (v in 1..10000) vals.add(v)
            }
        }
        if (vals.isEmpty()) return 0
        vals.sort()
        // For valid values [800, 810, 820, 900] the result is index 2, 820.
        return vals[vals.size / 2]
    }



    private fun setupDepthMonitoring() {
        arSceneView.setOnSessionUpdated { _, frame ->
            val now = System.currentTimeMillis()
            // lastDepthTs is updated before acquisition, so a failed attempt also waits 500 ms
            // before the next try.
            if (now - lastDepthTs < 500) return@setOnSessionUpdated
            lastDepthTs = now

            var depth: Image? = null
            var conf: Image? = null
            try {
                depth = frame.acquireRawDepthImage16Bits()
                // If confidence acquisition throws after depth succeeded, the finally block still
                // closes the depth Image.
                conf  = frame.acquireRawDepthConfidenceImage()

                val centerMm   = medianCenterDepthMm(depth, 5)
                val confMedian = medianCenterConfidence(conf, 5)

                runOnUiThread {
                    // 0~255 → % 표현
                    val confPercent = (confMedian / 255.0 * 100).toInt()
                    depthText.text = "중앙 거리: $centerMm mm\n신뢰도: $confPercent %"
                }
            } catch (_: NotYetAvailableException) {
                // 준비 전 프레임: 조용히 패스
            } catch (e: Exception) {
                Log.e("DepthRealtime", "Depth HUD error: ${e.message}")
            } finally {
                // The images are closed whether the HUD step succeeds or fails.
                depth?.close()
                conf?.close()
            }
        }
    }


    /**
     * Maps each confidence byte to a color: 200-255 green, 120-199 yellow, 60-119 orange, below 60
     * red. The caller keeps ownership of the Image, which is not closed here.
     */
    private fun confidenceToBitmap(confImage: Image): Bitmap {
        val w = confImage.width
        val h = confImage.height
        val plane = confImage.planes[0]
        val buf = plane.buffer
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride

        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        for (y in 0 until h) {
            for (x in 0 until w) {
                val idx = y * rowStride + x * pixelStride
                val v = buf.get(idx).toInt() and 0xFF
                val color = when {
                    v >= 200 -> Color.rgb(0, 255, 0)     // 초록
                    v >= 120 -> Color.rgb(255, 255, 0)   // 노랑
                    v >= 60  -> Color.rgb(255, 165, 0)   // 주황
                    else     -> Color.rgb(255, 0, 0)     // 빨강
                }
                bmp.setPixel(x, y, color)
            }
        }
        return bmp
    }

    /**
     * Runs on the UI thread. Decoding, writing the file and starting the activity all happen here
     * before the UI is re-enabled.
     */
    private fun handleServerResponse(resp: MeasurementResponse) {
        if (resp.success && resp.resultImage != null) {
            // The decoded image is written to cache and handed to ResultImageActivity as a file
            // path.
            val raw = Base64.decode(resp.resultImage, Base64.DEFAULT)
            val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size)

            // 캐시 디렉토리에 저장
            val imageFile = File(cacheDir, "result_image.png")
            FileOutputStream(imageFile).use { fos ->
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }

            // The path travels under the "image_path" extra key, not the bitmap itself.
            val intent = Intent(this, ResultImageActivity::class.java).apply {
                putExtra("image_path", imageFile.absolutePath)
            }
            startActivity(intent)

            statusText.text = resp.message ?: "측정 완료"
        } else {
            toast("측정 실패: ${resp.message}")
            statusText.text = "측정 실패"
        }
        // Both branches end with the progress hidden and the button enabled again.
        progressBar.visibility = View.GONE
        measureButton.isEnabled = true
    }

    /**
     * Restores the idle state used by every failure path; callers invoke it on the main thread.
     */
    private fun resetUI() {
        progressBar.visibility = View.GONE
        measureButton.isEnabled = true
        statusText.text = "측정 준비 완료"
    }

    // 사용자 정보 표시
    private fun displayUserInfo() {
        // Called only from initViews, so the user line is not refreshed when the activity resumes.
        if (UserInfo.isLoggedIn(this)) {
            val userInfo = UserInfo.getUserInfoSummary(this)
            userInfoText.text = "사용자: $userInfo"
        } else {
            userInfoText.text = "사용자: 로그인 필요"
        }
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Tears down the scene view after the activity's own destroy handling.
        arSceneView.destroy()
    }
}
