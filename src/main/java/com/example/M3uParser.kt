package com.example

import android.util.Log
import java.io.BufferedReader
import java.io.StringReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Parser for M3U/M3U8 playlists downloaded from a server.
 * Network fetches are retried, the https counterpart of an http URL is tried too,
 * and fallback channels are returned when nothing could be loaded.
 */
object M3uParser {
    private const val TAG = "M3uParser"
    private val client = OkHttpClient()

    // Channels returned when the playlist can't be fetched or parsed
    private val fallbackChannels = listOf(
        Channel("fb_1", "Broadcast (Main Server)", "http://stream.example/tv.m3u8", null, "General")
    )

    /**
     * Downloads and parses M3U playlist from the given URL.
     * Retries each URL, tries the https twin of an http URL, and finally returns the fallback channels.
     * Runs on the IO dispatcher.
     */
    suspend fun parseFromUrl(playlistUrl: String): List<Channel> = withContext(Dispatchers.IO) {
        val urlsToTry = mutableListOf<String>()
        urlsToTry.add(playlistUrl)
        if (playlistUrl.startsWith("http://")) {
            urlsToTry.add(playlistUrl.replace("http://", "https://"))
        }

        for (urlToTry in urlsToTry.distinct()) {
            var attempts = 0
            val maxAttempts = 2 // Up to 2 attempts per URL
            while (attempts < maxAttempts) {
                attempts++
                try {
                    Log.d(TAG, "Fetching M3U8 from: $urlToTry (Attempt $attempts/$maxAttempts)")
                    val request = Request.Builder()
                        .url(urlToTry)
                        // Desktop browser user-agent
                        .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/115.0.0.0 Safari/537.36")
                        .header("Accept", "text/plain,application/octet-stream,*/*")
                        .build()

                    client.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            val body = response.body?.string()
                            if (!body.isNullOrEmpty()) {
                                val parsed = parseContent(body)
                                if (parsed.isNotEmpty()) {
                                    Log.d(TAG, "Successfully parsed ${parsed.size} channels from $urlToTry")
                                    return@withContext parsed
                                }
                            }
                        } else {
                            Log.e(TAG, "Response unsuccessful for $urlToTry: code ${response.code}")
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Exception fetching $urlToTry (Attempt $attempts): ${e.message}")
                }
                if (attempts < maxAttempts) {
                    delay(attempts * 1000L)
                }
            }
        }

        Log.w(TAG, "Failed to fetch/parse M3U8 from server. Returning fallback channels.")
        return@withContext fallbackChannels
    }

    /**
     * Parses raw M3U8/M3U string content into a list of channels.
     */
    fun parseContent(m3uContent: String): List<Channel> {
        val channelList = mutableListOf<Channel>()
        val reader = BufferedReader(StringReader(m3uContent))

        try {
            var line: String?
            var pendingExtInf: String? = null
            var count = 1

            while (reader.readLine().also { line = it } != null) {
                val trimmedLine = line!!.trim()
                if (trimmedLine.isEmpty()) continue

                if (trimmedLine.startsWith("#EXTINF:")) {
                    pendingExtInf = trimmedLine
                } else if (!trimmedLine.startsWith("#") && pendingExtInf != null) {
                    // This is the direct stream URL associated with the last EXTINF directive
                    val name = extractChannelName(pendingExtInf, count)
                    val logoUrl = extractAttribute(pendingExtInf, "tvg-logo")
                    val groupTitle = extractAttribute(pendingExtInf, "group-title")

                    channelList.add(
                        Channel(
                            id = "ch_$count",
                            name = name,
                            url = trimmedLine,
                            logoUrl = logoUrl,
                            group = groupTitle
                        )
                    )
                    count++
                    pendingExtInf = null
                } else if (!trimmedLine.startsWith("#")) {
                    // Stream URL without a preceding EXTINF
                    channelList.add(
                        Channel(
                            id = "ch_$count",
                            name = "Channel $count",
                            url = trimmedLine,
                            group = "General"
                        )
                    )
                    count++
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing M3U string content: ${e.message}", e)
        } finally {
            reader.close()
        }
        return channelList
    }

    private fun extractChannelName(line: String, defaultIndex: Int): String {
        val commaIndex = line.lastIndexOf(",")
        if (commaIndex != -1 && commaIndex < line.length - 1) {
            val name = line.substring(commaIndex + 1).trim()
            if (name.isNotEmpty()) return name
        }
        return "Channel $defaultIndex"
    }

    private fun extractAttribute(line: String, attributeName: String): String? {
        val prefix = "$attributeName="
        val startIndex = line.indexOf(prefix)
        if (startIndex == -1) return null

        val valueStart = startIndex + prefix.length
        if (valueStart >= line.length) return null

        // Value might be wrapped in double quotes
        if (line[valueStart] == '"') {
            val endIndex = line.indexOf('"', valueStart + 1)
            if (endIndex != -1) {
                return line.substring(valueStart + 1, endIndex)
            }
        } else {
            // No double quotes, read until next space
            var endIndex = line.indexOf(' ', valueStart)
            if (endIndex == -1) endIndex = line.length
            return line.substring(valueStart, endIndex)
        }
        return null
    }
}
