/*
 * Shared test helpers. TestBackend owns one BackendServer on the port of the vibechat.server
 * system property: restart reseeds it, and ensure starts one only if nothing listens there. The
 * top-level functions give the Robolectric application, sign a user in through ServerSessionStore,
 * wait while pumping the main looper, install a synchronous test WorkManager and set the network
 * state.
 */
package com.example.vibechat

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import backend.BackendServer
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Test plumbing shared by the suites: the backend stand-in on the server setting's port, the session and waiting. */
object TestBackend {
    private var server: BackendServer? = null
    private val port: Int get() = URI(System.getProperty("vibechat.server")).port

    /** A fresh backend from the seed, so no test sees another's changes. */
    fun restart(): BackendServer {
        server?.stop()
        // The seed path is relative to the working directory the tests run in.
        return BackendServer.start(port, File("stubs/backend/seed.json").readText()).also { server = it }
    }

    /** Starts one only when nothing answers at the server setting, so a run may point the app at an outside backend. */
    fun ensure() {
        val answering = try {
            // A refused connection, or one not made within 300 ms, counts as nothing answering. A
            // server found this way is not tracked, so stop leaves it running.
            Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 300) }
            true
        } catch (_: Exception) {
            false
        }
        if (!answering) restart()
    }

    fun stop() {
        server?.stop()
        server = null
    }
}

val app: Application get() = RuntimeEnvironment.getApplication()

fun signIn(email: String, username: String? = null) = ServerSessionStore.save(app, email, username)

/** Runs the main looper until [condition] holds; server answers arrive on other threads. */
fun waitFor(timeoutMs: Long = 8000, condition: () -> Boolean) {
    // The condition is checked at least once, even with a zero timeout; between checks the thread
    // sleeps 15 ms so other threads can deliver answers.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
        Thread.sleep(15)
    }
}

fun useTestWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(
    app,
    Configuration.Builder().setExecutor(SynchronousExecutor()).build()
)

/** Gives the active network the INTERNET and VALIDATED capabilities, or takes them away. */
fun setOnline(online: Boolean) {
    val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = ShadowNetworkCapabilities.newInstance()
    if (online) {
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    // Offline means an empty capabilities object on the active network, not a missing network.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}
