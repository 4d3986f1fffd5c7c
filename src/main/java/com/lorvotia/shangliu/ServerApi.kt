/*
 * Performs the app's JSON calls to the VPN backend. Each public method passes a path, an optional
 * bearer token and a JSON body to request, then maps the returned JSONObject into a small result
 * type. Each call blocks on one HttpsURLConnection exchange, so it belongs off the main thread, as
 * the IO-dispatcher wrappers do.
 */
package com.lorvotia.shangliu

import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object ServerApi {
    private const val BASE = "https://vpn-api.example"

    /**
     * Success means no exception was thrown; the reply body is discarded, and the timeout is
     * raised to 12000 ms.
     */
    fun unlock(password: String) {
        request(
            path = "/api/v1/app/unlock",
            method = "POST",
            body = JSONObject().put("password", password),
            timeoutMs = 12000
        )
    }

    fun profile(): ServerProfile {
        val obj = request("/api/v1/vpn/profile")
        return ServerProfile(
            host = obj.getString("host"),
            port = obj.getInt("port"),
            serverPublicKey = obj.getString("server_public_key")
        )
    }

    fun enroll(token: String, publicKey: String): DeviceEnrollment {
        val obj = request(
            path = "/api/v1/vpn/enroll",
            method = "POST",
            token = token,
            body = JSONObject().put("public_key", publicKey)
        )
        return DeviceEnrollment(address = obj.getString("address"))
    }

    /**
     * online and lastHandshakeAt default to false and 0 when absent, but a missing port throws
     * JSONException here, outside request's wrapping.
     */
    fun status(token: String, timeoutMs: Int = 6000): DeviceStatus {
        val obj = request("/api/v1/vpn/status", token = token, timeoutMs = timeoutMs)
        return DeviceStatus(
            port = obj.getInt("port"),
            online = obj.optBoolean("online", false),
            lastHandshakeAt = obj.optLong("last_handshake_at", 0L)
        )
    }

    fun rotate(token: String, failedPort: Int): PortRotation {
        val obj = request(
            path = "/api/v1/vpn/rotate",
            method = "POST",
            token = token,
            body = JSONObject().put("failed_port", failedPort)
        )
        return PortRotation(port = obj.getInt("port"), changed = obj.optBoolean("changed", false))
    }

    // Non-2xx responses throw with the server's "detail" text; other failures are wrapped as IOException.
    private fun request(
        path: String,
        method: String = "GET",
        token: String? = null,
        body: JSONObject? = null,
        timeoutMs: Int = 8000
    ): JSONObject {
        var conn: HttpsURLConnection? = null
        return try {
            conn = (URL(BASE + path).openConnection() as HttpsURLConnection).apply {
                requestMethod = method
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                setRequestProperty("Accept", "application/json")
                // A null or blank token sends no Authorization header, so profile and unlock go
                // out unauthenticated.
                if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            // Reading responseCode sends the request and waits for the status line.
            val code = conn.responseCode
            // errorStream can be null, so a failed response with no body yields an empty string
            // and then an empty JSONObject.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val obj = if (text.isBlank()) JSONObject() else JSONObject(text)
            if (code !in 200..299) {
                // Example: a 403 whose body has detail set to bad password throws IOException with
                // that text, while a 500 with an empty body throws the fallback message containing
                // 500.
                val detail = obj.optString("detail").ifBlank { "服务器请求失败（$code）" }
                throw IOException(detail)
            }
            obj
        } catch (e: IOException) {
            // IOExceptions, including the one thrown above, pass through unchanged so their
            // message is not wrapped twice.
            throw e
        } catch (e: Exception) {
            // Anything else, such as a JSONException from a non-JSON body, becomes an IOException
            // with the original as its cause.
            throw IOException("无法连接 vpn-api.example：${e.localizedMessage ?: "网络异常"}", e)
        } finally {
            conn?.disconnect()
        }
    }
}
