/*
 * Fetches a JSON update manifest from a fixed list of mirror URLs and compares its version name
 * with the running build's. check drives the flow: fetchText downloads with timeouts and a byte
 * cap through readLimited, parse turns the text into a ParsedUpdate, and compareVersionNames picks
 * Available or UpToDate. The changelog URL is fetched only when a newer version is found. If no
 * mirror yields a usable manifest, the last recorded error is returned as Failed.
 */
package nep.timeline.cirno.client

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import nep.timeline.cirno.BuildConfig

/**
 * 在线更新检查。
 */
object UpdateChecker {
    private const val TIMEOUT_MS = 8_000
    /**
     * Longer manifest bodies are cut off at this size rather than rejected, so the cut-off JSON
     * then usually fails to parse.
     */
    private const val MAX_BYTES = 128 * 1024
    private const val MAX_CHANGELOG_BYTES = 4 * 1024
    /**
     * Applied to characters after trimming, unlike the byte cap used while downloading.
     */
    private const val MAX_CHANGELOG_CHARS = 1_200

    /**
     * Tried in order; a later mirror is used only when an earlier one throws, answers non-2xx,
     * sends an empty body, or sends an unparseable manifest.
     */
    private val UPDATE_URLS = listOf(
        "https://raw.githubusercontent.com/example-user/CirnoRecyclePlus/main/update.json",
        "https://cdn.jsdelivr.net/gh/example-user/CirnoRecyclePlus@main/update.json"
    )

    data class UpdateInfo(
        val version: String,
        val versionCode: Int,
        val zipUrl: String?,
        val apkUrl: String?,
        val releaseUrl: String?,
        val changelog: String?
    )

    sealed class Result {
        data class Available(val info: UpdateInfo) : Result()
        data class UpToDate(val remoteVersion: String, val remoteVersionCode: Int) : Result()
        data class Failed(val message: String) : Result()
    }

    fun check(currentVersionName: String = BuildConfig.VERSION_NAME): Result {
        var lastError = "无法连接更新服务器"
        // The first manifest that parses ends the loop, so an UpToDate answer from one mirror
        // stops any later mirror from being asked.
        for (url in UPDATE_URLS) {
            val text = runCatching { fetchText(url, MAX_BYTES) }
                .getOrElse {
                    // A fetch that returns null instead of throwing skips this block, so lastError
                    // keeps its earlier or default message.
                    lastError = it.message ?: it.javaClass.simpleName
                    null
                } ?: continue

            val parsed = runCatching { parse(text) }.getOrNull()
            if (parsed == null) {
                lastError = "update.json 格式不正确"
                continue
            }
            val (remoteVersion, remoteCode, zipUrl, apkUrl, releaseUrl, changelogUrl) = parsed

            // Only a strictly greater version name counts as available; versionCode plays no part
            // in the decision.
            return if (compareVersionNames(remoteVersion, currentVersionName) > 0) {
                // A failed or blank changelog download leaves changelog null instead of failing
                // the whole check.
                val changelog = changelogUrl?.let {
                    runCatching { fetchText(it, MAX_CHANGELOG_BYTES) }.getOrNull()
                }
                    ?.trim()
                    ?.take(MAX_CHANGELOG_CHARS)
                    ?.takeIf { it.isNotBlank() }
                Result.Available(
                    UpdateInfo(
                        version = remoteVersion.ifBlank { currentVersionName },
                        versionCode = remoteCode,
                        zipUrl = zipUrl,
                        apkUrl = apkUrl,
                        releaseUrl = releaseUrl,
                        changelog = changelog
                    )
                )
            } else {
                Result.UpToDate(remoteVersion, remoteCode)
            }
        }
        return Result.Failed(lastError)
    }

    private data class ParsedUpdate(
        val version: String,
        val versionCode: Int,
        val zipUrl: String?,
        val apkUrl: String?,
        val releaseUrl: String?,
        val changelogUrl: String?
    )

    private fun parse(json: String): ParsedUpdate? {
        val obj = runCatching { JsonParser.parseString(json).asJsonObject }.getOrNull() ?: return null
        /**
         * A manifest without a non-empty version string gives null, which check reports as a
         * format error.
         */
        val version = obj.stringField("version")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        /**
         * A missing, null or non-numeric versionCode becomes 0.
         */
        val code = runCatching {
            val value = obj.get("versionCode")
            if (value == null || value.isJsonNull) 0 else value.asInt
        }.getOrDefault(0)
        return ParsedUpdate(
            version = version,
            versionCode = code,
            zipUrl = obj.stringField("zipUrl"),
            apkUrl = obj.stringField("apkUrl"),
            releaseUrl = obj.stringField("releaseUrl"),
            changelogUrl = obj.stringField("changelog")
        )
    }

    /**
     * A value that cannot be read as a string gives null instead of an exception.
     */
    private fun JsonObject.stringField(name: String): String? = runCatching {
        val value = get(name)
        if (value == null || value.isJsonNull) null else value.asString
    }.getOrNull()

    /**
     * Missing parts count as 0, so "1.2" equals "1.2.0"; "v1.10" against "1.9.5" compares [1,10]
     * with [1,9,5] and returns a positive number at the second part.
     */
    fun compareVersionNames(left: String, right: String): Int {
        val a = versionNumbers(left)
        val b = versionNumbers(right)
        val size = maxOf(a.size, b.size)
        for (i in 0 until size) {
            val diff = a.getOrElse(i) { 0 }.compareTo(b.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }

    /**
     * Every run of digits counts, so "1.2-beta3" gives [1,2,3]; runs too large for Int are
     * dropped.
     */
    private fun versionNumbers(value: String): List<Int> =
        Regex("\\d+")
            .findAll(value.trim().removePrefix("v").removePrefix("V"))
            .mapNotNull { it.value.toIntOrNull() }
            .toList()

    private fun fetchText(url: String, maxBytes: Int): String? {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            instanceFollowRedirects = true
            requestMethod = "GET"
            setRequestProperty("User-Agent", "CirnoRecyclePlus/${BuildConfig.VERSION_NAME}")
            setRequestProperty("Accept", "application/json, text/plain, */*")
        }
        return try {
            // This return still goes through finally, so the connection is disconnected.
            if (connection.responseCode !in 200..299) return null
            val bytes = connection.inputStream.use { readLimited(it, maxBytes) }
            if (bytes.isEmpty()) null else String(bytes, Charsets.UTF_8)
        } finally {
            connection.disconnect()
        }
    }

    private fun readLimited(input: InputStream, maxBytes: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        while (out.size() < maxBytes) {
            // Each read asks for at most the bytes left under maxBytes, so the result never
            // exceeds it.
            val read = input.read(buffer, 0, minOf(buffer.size, maxBytes - out.size()))
            if (read <= 0) break
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }
}
