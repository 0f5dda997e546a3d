// Stand-in for the measuring and sign-in server behind https://app.example/api, which can't be
// had here: a small HTTP server on 127.0.0.1 answering POST /api/measure and POST /api/login.
// Measure finds the object in the sent depth map and draws its box onto the sent picture; login
// checks id and password against stubs/users.txt. A body it can't read is answered with HTTP 400.
package server

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kr.pelmefen.aos.BoundingBox
import kr.pelmefen.aos.LoginData
import kr.pelmefen.aos.LoginRequest
import kr.pelmefen.aos.LoginResponse
import kr.pelmefen.aos.MeasurementRequest
import kr.pelmefen.aos.MeasurementResponse
import kr.pelmefen.aos.ObjectMeasurement
import java.awt.BasicStroke
import java.awt.Color
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO

class StandInServer(port: Int, private val usersFile: File = File("stubs/users.txt")) {
    private val gson = Gson()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port get() = http.address.port

    /** The body of the last request that reached the server. */
    @Volatile var lastRequest: String? = null

    init {
        http.createContext("/api/measure") { answer(it) { body -> measure(gson.fromJson(body, MeasurementRequest::class.java)) } }
        http.createContext("/api/login") { answer(it) { body -> login(gson.fromJson(body, LoginRequest::class.java)) } }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun answer(exchange: HttpExchange, handle: (String) -> Any) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        lastRequest = body
        val (code, json) = try {
            200 to gson.toJson(handle(body))
        } catch (e: Exception) {
            400 to gson.toJson(mapOf("success" to false, "message" to "읽을 수 없는 요청: $e"))
        }
        val bytes = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The object is the valid depth pixels within 20 % of the centre depth; its size follows the pinhole model. */
    private fun measure(req: MeasurementRequest): MeasurementResponse {
        val w = req.depthInfo.width
        val h = req.depthInfo.height
        val depth = ByteBuffer.wrap(Base64.getDecoder().decode(req.depthImage)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val centre = req.centerDepthMm
        var x0 = w; var y0 = h; var x1 = -1; var y1 = -1
        for (i in 0 until w * h) {
            val mm = depth.get(i).toInt() and 0xFFFF
            if (mm in 1..10000 && mm in centre * 4 / 5..centre * 6 / 5) {
                x0 = minOf(x0, i % w); x1 = maxOf(x1, i % w)
                y0 = minOf(y0, i / w); y1 = maxOf(y1, i / w)
            }
        }
        if (x1 < 0) return MeasurementResponse(false, "물체를 찾지 못했습니다.", null, null)

        val picture = ImageIO.read(Base64.getDecoder().decode(req.rgbImage).inputStream())
        val sx = picture.width.toFloat() / w
        val sy = picture.height.toFloat() / h
        val box = BoundingBox((x0 * sx).toInt(), (y0 * sy).toInt(), ((x1 - x0 + 1) * sx).toInt(), ((y1 - y0 + 1) * sy).toInt())
        val widthCm = box.width * centre / req.intrinsics.fx / 10
        val heightCm = box.height * centre / req.intrinsics.fy / 10
        picture.createGraphics().run {
            color = Color.GREEN
            stroke = BasicStroke(3f)
            drawRect(box.x, box.y, box.width, box.height)
            dispose()
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
        val fruit = req.objectType
        return MeasurementResponse(
            true, "%s: 가로 %.1f cm, 세로 %.1f cm".format(fruit, widthCm, heightCm),
            Base64.getEncoder().encodeToString(png), listOf(ObjectMeasurement(fruit, widthCm, heightCm, box))
        )
    }

    /** users.txt: one user a line, "id pw name phone"; lines starting with # are comments. */
    private fun login(req: LoginRequest): LoginResponse {
        val user = usersFile.readLines().map { it.trim().split(Regex("\\s+")) }
            .firstOrNull { !it[0].startsWith("#") && it[0] == req.id && it.size == 4 }
        if (user == null || user[1] != req.pw) return LoginResponse(false, "아이디 또는 비밀번호가 맞지 않습니다.", null)
        val userKey = UUID.nameUUIDFromBytes(user[0].toByteArray()).toString()
        return LoginResponse(true, "로그인 성공", LoginData(userKey, user[0], user[2], user[3], UUID.randomUUID().toString()))
    }
}

/** Runs the stand-in alone on the port given (default 8080) until the process is stopped. */
fun main(args: Array<String>) {
    val server = StandInServer(args.firstOrNull()?.toInt() ?: 8080)
    println("stand-in server: http://127.0.0.1:${server.port}/api")
}
