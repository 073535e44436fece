/*
 * Robolectric tests that drive the app against the test backend, covering three areas: the update
 * check that runs when MainActivity resumes, UserActivityTracker's throttled last-seen reports,
 * and CacheManager's age-based cleanup. AppUpdateManager keeps its throttle and which version it
 * has shown in static fields, so setUp clears them through reflection before every test. The
 * update tests change the server's manifest, resume the activity and wait for the check to finish.
 * They then inspect the newest dialog through ShadowDialog, so each assertion sees only what the
 * latest check produced.
 */
package com.example.vibechat

import android.content.Intent
import android.view.View
import android.widget.TextView
import backend.BackendServer
import com.example.vibechat.cache.CacheManager
import com.example.vibechat.cache.CachedChat
import com.example.vibechat.cache.CachedMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** J41 update check, J42 activity tracking, J43 cache upkeep. */
@RunWith(RobolectricTestRunner::class)
class AppWideTest {
    /**
     * Reassigned in every setUp because restart hands back a new server, and manifest and seen
     * read state through it.
     */
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.restart()
        signIn("anna@mail.example", "Анна Смирнова")
        // These static fields outlive a single test, so a zero last-check time lets the first
        // resume check at once and the other two stop an earlier test's state from suppressing or
        // blocking the dialog.
        updateField("lastCheckAtMs", 0L)
        updateField("isChecking", false)
        updateField("shownForVersionCode", -1)
    }

    /**
     * Reads a static private field of AppUpdateManager and writes it first when a value is given;
     * a null value means read only, so this helper cannot set a field to null.
     */
    private fun updateField(name: String, value: Any? = null): Any? =
        AppUpdateManager::class.java.getDeclaredField(name).run {
            isAccessible = true
            if (value != null) set(null, value)
            get(null)
        }

    /**
     * Writes the manifest inside server.read with the name derived from the code, so manifest(600)
     * yields "v600", which the dialog message is expected to contain; extra pairs add keys such as
     * minimumVersionCode or force.
     */
    private fun manifest(code: Int, vararg extra: Pair<String, Any>) = server.read {
        updateManifest.put("latestVersionCode", code).put("latestVersionName", "v$code")
        extra.forEach { updateManifest.put(it.first, it.second) }
    }

    /** Resumes MainActivity once the 60 s throttle has passed and waits for the check to finish. */
    private fun resumeChecked(main: ActivityController<MainActivity>, throttled: Boolean = false) {
        // Passing throttled keeps the last check time, so the resume falls inside the 60 s window
        // and no new check runs.
        if (!throttled) updateField("lastCheckAtMs", 0L)
        main.pause().resume()
        // The check clears isChecking when it ends, so polling it is how the test knows the
        // server's answer has been handled.
        waitFor { updateField("isChecking") == false }
        waitFor { true }
    }

    /**
     * Always reads from the most recent dialog, so a test must have just produced the dialog it
     * means to inspect.
     */
    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()

    @Test
    fun newerVersionShowsTheDialogOncePerVersionAndIsThrottled() {
        // The server's manifest is not newer at this point, so the first resume shows no dialog.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        resumeChecked(main)
        assertNull(ShadowDialog.getLatestDialog())

        manifest(600)
        resumeChecked(main)
        val first = ShadowDialog.getLatestDialog()
        assertTrue(first.isShowing)
        assertEquals("Обновление VibeChat", dialogText(R.id.app_update_title))
        assertTrue(dialogText(R.id.app_update_message).contains("Новая версия: v600\n\nИсправления и улучшения"))
        assertEquals("Позже", dialogText(R.id.app_update_later))
        // "Later" closes the optional dialog but leaves the activity running.
        first.findViewById<View>(R.id.app_update_later).performClick()
        assertFalse(first.isShowing)
        assertFalse(main.get().isFinishing)

        // Same version 600 again after dismissal: no new dialog, because each version is shown
        // once.
        resumeChecked(main)
        manifest(700)
        resumeChecked(main, throttled = true)
        // Version 700 is newer, but the throttled resume skipped the check, so the latest dialog
        // is still the one from version 600.
        assertSame(first, ShadowDialog.getLatestDialog())
        resumeChecked(main)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(dialogText(R.id.app_update_message).contains("v700"))
    }

    @Test
    fun mandatoryUpdateCannotBeDismissedAndClosesTheApp() {
        // A minimum equal to the latest code makes this update mandatory.
        manifest(650, "minimumVersionCode" to 650)
        // An activity that finishes while the check runs shows nothing, and the next check still shows the version.
        server.read { Robolectric.buildActivity(MainActivity::class.java).setup().get().finish() }
        waitFor { updateField("isChecking") == false }
        waitFor { true }
        assertNull(ShadowDialog.getLatestDialog())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        resumeChecked(main)
        val dialog = ShadowDialog.getLatestDialog()
        // The mandatory dialog cannot be cancelled, and its only way out is a close button that
        // finishes the activity.
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals("Закрыть", dialogText(R.id.app_update_later))
        dialog.findViewById<View>(R.id.app_update_later).performClick()
        assertTrue(main.get().isFinishing)

        // With force set, confirming opens the download address in a VIEW intent and still
        // finishes the activity.
        manifest(591, "minimumVersionCode" to 591, "force" to true)
        val other = Robolectric.buildActivity(MainActivity::class.java).setup()
        resumeChecked(other)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.app_update_confirm).performClick()
        val open = shadowOf(other.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://updates-host.example/vibechat.apk", open.dataString)
        assertTrue(other.get().isFinishing)
    }

    @Test
    fun activityIsSentAtMostEveryTwoMinutesUnlessForced() {
        // Reads a user's last_seen straight from the backend's user list; first() throws if the
        // email is absent.
        fun seen(email: String) = server.read { users.first { it.optString("email") == email }.optString("last_seen") }
        // The tracker stores the time of its last send under last_activity_update in these
        // preferences.
        val prefs = app.getSharedPreferences("user_activity_prefs", 0)
        val annaSeed = seen("anna@mail.example")
        UserActivityTracker.updateActivity(app)
        waitFor(20000) { seen("anna@mail.example") != annaSeed && prefs.getLong("last_activity_update", 0) > 0 }
        val anna = seen("anna@mail.example")

        // A second unforced call right after the first falls inside the two-minute window; the
        // later check that anna's last_seen stayed the same shows it sent nothing.
        UserActivityTracker.updateActivity(app)
        signIn("ivan@mail.example")
        val ivanSeed = seen("ivan@mail.example")
        val stamped = prefs.getLong("last_activity_update", 0)
        UserActivityTracker.forceUpdateActivity(app)
        // the forced send stamps its time after the answer
        waitFor(20000) { seen("ivan@mail.example") != ivanSeed && prefs.getLong("last_activity_update", 0) != stamped }
        assertEquals(anna, seen("anna@mail.example"))

        val ivan = seen("ivan@mail.example")
        // Moving the stamp 121 000 ms back puts it just past the 120 000 ms window, so the
        // unforced call below sends again.
        prefs.edit().putLong("last_activity_update", System.currentTimeMillis() - 121_000).commit()
        UserActivityTracker.updateActivity(app)
        waitFor(20000) { seen("ivan@mail.example") != ivan }
    }

    @Test
    fun cacheDropsEntriesOlderThanSevenDaysClearsAllAndCounts() = runBlocking {
        val now = System.currentTimeMillis()
        val day = 86_400_000L
        // Both timestamps of each row get the same age: 8 days is past the seven-day cut-off, and
        // 6 days is inside it.
        fun chat(id: String, at: Long) = CachedChat(id, "p@x", null, null, null, at, 0, false, at)
        fun msg(id: String, at: Long) = CachedMessage(id, "c-new", "p@x", "t", "text", null, at, false, "sent", null, null, false, at)
        CacheManager.clearAllCache(app)
        CacheManager.saveChats(app, listOf(chat("c-old", now - 8 * day), chat("c-new", now - 6 * day)))
        CacheManager.saveMessages(app, "c-new", listOf(msg("m-old", now - 8 * day), msg("m-new", now - 6 * day)))
        // Cleanup must drop the old chat and the old message independently, keeping only the 6-day
        // rows.
        CacheManager.cleanOldCache(app)
        assertEquals(listOf("c-new"), CacheManager.getCachedChats(app).map { it.chatId })
        assertEquals(listOf("m-new"), CacheManager.getCachedMessages(app, "c-new").map { it.messageId })
        assertEquals(1, CacheManager.getCacheStats(app).chatsCount)
        // Clearing everything also empties the messages of a chat that survived cleanup.
        CacheManager.clearAllCache(app)
        assertEquals(0, CacheManager.getCacheStats(app).chatsCount)
        assertTrue(CacheManager.getCachedMessages(app, "c-new").isEmpty())
    }
}
