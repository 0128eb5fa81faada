package util

import app.geo.config.BeaconConfig
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * SDK API への通信処理。
 */
object ApiClient {
    /** JSON names are the snake_case forms of the response classes' field names. */
    @JvmField
    val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()

    /**
     * POSTs the body and returns the reply as JSON, or null when the reply has no body. A body that
     * is a JSON object goes as application/json, any other as a form. A failed connection throws
     * java.io.IOException.
     */
    fun post(url: String, body: String): JSONObject? {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = BeaconConfig.getConnectTimeoutMs()
            connection.readTimeout = BeaconConfig.getReadTimeoutMs()
            connection.requestMethod = "POST"
            connection.doOutput = true
            val type = if (body.trimStart().startsWith("{")) "application/json" else "application/x-www-form-urlencoded"
            connection.setRequestProperty("Content-Type", "$type; charset=UTF-8")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            return if (text.isBlank()) null else JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Reads a reply into the given response class: null for no body or a body without "status".
     */
    fun <T> parse(body: JSONObject?, type: Class<T>): T? =
        if (body == null || !body.has("status")) null else gson.fromJson(body.toString(), type)
}
