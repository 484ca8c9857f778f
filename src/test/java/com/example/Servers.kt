package com.example

import java.io.File
import java.net.InetAddress
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

const val PLAYLIST = """#EXTM3U
#EXTINF:-1 tvg-logo="http://channels.example/logo.png" group-title="News",News 24
http://stream.example/news.m3u8
#EXTINF:-1 group-title="Sports",Sport One
http://stream.example/sport.m3u8
#EXTINF:-1 group-title="general",Info
http://stream.example/info.m3u8
http://stream.example/bare.m3u8
"""

/**
 * The app's servers for a test: http on 127.0.0.1:80 and https on :443, where the test JVM's hosts file
 * points them. [answer] may answer a request first; streams get no answer, so that they stay loading.
 */
class Servers(private val answer: (RecordedRequest) -> MockResponse? = { null }) {
    private val http = MockWebServer()
    private val https = MockWebServer()

    init {
        val dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request) ?: when (request.path) {
                "/tv.m3u8" -> MockResponse().setBody(PLAYLIST)
                "/player.apk" -> MockResponse().setBody("new version")
                else -> MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
            }
        }
        http.dispatcher = dispatcher
        https.dispatcher = dispatcher
        https.useHttps(tls().sslSocketFactory(), false)
        http.start(InetAddress.getByName("127.0.0.1"), 80)
        https.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    fun close() {
        http.shutdown()
        https.shutdown()
    }

    /** The key in the trust store that the test JVM is given; made on first use, as the stand-in makes it. */
    private fun tls(): HandshakeCertificates {
        val file = File(System.getProperty("javax.net.ssl.trustStore"))
        val password = "changeit".toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        if (file.exists()) {
            file.inputStream().use { store.load(it, password) }
        } else {
            val held = HeldCertificate.Builder()
                .addSubjectAlternativeName("channels.example").addSubjectAlternativeName("updates.example").build()
            store.load(null, null)
            store.setKeyEntry("stub", held.keyPair.private, password, arrayOf(held.certificate))
            file.parentFile.mkdirs()
            file.outputStream().use { store.store(it, password) }
        }
        val certificate = store.getCertificate("stub") as X509Certificate
        val key = store.getKey("stub", password) as PrivateKey
        return HandshakeCertificates.Builder().heldCertificate(HeldCertificate(KeyPair(certificate.publicKey, key), certificate)).build()
    }
}
