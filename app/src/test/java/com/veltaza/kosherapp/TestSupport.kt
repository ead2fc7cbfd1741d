package com.veltaza.kosherapp

import android.content.ContentProvider
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDownloadManager
import com.veltaza.kosherapp.data.database.KosherDatabase
import stubs.backend.StubBackend
import unnamed.AppFlags
import unnamed.DownloadTracker

/**
 * The backend stand-in on loopback, with the app pointed at it, and a wait that keeps the main
 * looper running while the app's calls come back.
 */
object TestSupport {

    val backend: StubBackend by lazy { StubBackend.start() }

    /**
     * Does the host's part before a screen opens: the backend, and the image loader's provider,
     * which Android starts from the library's manifest.
     */
    fun startHost(): StubBackend {
        // Each test has an app of its own: the database cache must not carry the last one's.
        KosherDatabase.setInstance(null)
        KosherDatabase.setDao(null)
        KosherDatabase.setIpListDao(null)
        @Suppress("UNCHECKED_CAST")
        val coil = Class.forName("coil.util.CoilContentProvider") as Class<ContentProvider>
        Robolectric.setupContentProvider(coil, "com.veltaza.kosherapp.coil-contentprovider")
        return backend.also { AppFlags.Keys.baseUrl = it.baseUrl }
    }

    /** A new DownloadTracker, free to start a download whatever an earlier test left running. */
    fun freshTracker() = DownloadTracker::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    /** The id the download manager gave the latest request. */
    fun lastRequestId() = ShadowDownloadManager::class.java.getDeclaredField("queueCounter").apply { isAccessible = true }.getLong(null)

    /** Keeps the main looper running for [ms] of real time, while an answer that shows nothing comes back. */
    fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(20)
        }
    }
}
