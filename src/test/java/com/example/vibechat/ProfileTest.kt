/*
 * Tests the profile tab of MainActivity end to end against a freshly seeded local BackendServer,
 * checking both what the screen shows and what the server records. Each test calls open to sign
 * in, build MainActivity, switch to the profile fragment and wait until the profile has loaded.
 * Helpers then find views in that activity, read the user's record under the server lock, and pop
 * the next started activity. Queued work runs on the test WorkManager installed in setUp, so the
 * photo upload only proceeds once the test marks its constraints met. All waiting goes through
 * waitFor, which idles the main looper while server answers arrive on other threads.
 */
package com.example.vibechat

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.core.content.FileProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import backend.BackendServer
import com.example.vibechat.bottomnav.profile.ProfileFragment
import java.io.File
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.job
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/** J19-J26: the Профиль tab of MainActivity and the screens it opens. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private lateinit var server: BackendServer
    private lateinit var main: ActivityController<MainActivity>
    /**
     * Set by open; a second open replaces main and fragment with those of a new activity, and the
     * earlier activity is not destroyed here.
     */
    private lateinit var fragment: ProfileFragment

    @Before
    fun setUp() {
        // A fresh seeded server for each test, so edits made by one test, such as a new username,
        // never reach the next.
        server = TestBackend.restart()
        // Installed before any activity is built so that WorkManager.getInstance returns the test
        // instance; its SynchronousExecutor runs work on the calling thread, and constrained work
        // waits until the test driver marks it met.
        useTestWorkManager()
        // FileProvider keeps its roots in a static cache, built from an earlier test's directories.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
    }

    /**
     * Stores the session before the activity is built, so MainActivity starts signed in; setup()
     * takes the activity through create, start and resume. The first wait covers the fragment
     * swap, which may not have happened at the moment of the click. The second waits for the
     * profile answer, because the username view stays empty until it arrives.
     */
    private fun open(email: String = "anna@mail.example") {
        signIn(email)
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        view(R.id.main_nav_profile_tv).performClick()
        waitFor { main.get().supportFragmentManager.findFragmentById(R.id.main_fragment_container) is ProfileFragment }
        fragment = main.get().supportFragmentManager.findFragmentById(R.id.main_fragment_container) as ProfileFragment
        waitFor { text(R.id.username_tv).isNotEmpty() }
    }

    private fun view(id: Int): View = main.get().findViewById(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    /**
     * first throws NoSuchElementException when no user has that email, for example after the
     * account is deleted.
     */
    private fun user(email: String = "anna@mail.example") = server.read { users.first { it.optString("email") == email } }
    /**
     * Pops the intent, so each start is returned once and null comes back when none is left; tests
     * use this to prove that no extra activity was started.
     */
    private fun next() = shadowOf(main.get()).nextStartedActivity

    /**
     * Clicking the field opens the edit dialog; the latest dialog gets the text and its save
     * click. Nothing here dismisses the dialog, so a rejected value leaves it open for another
     * try.
     */
    private fun edit(field: Int, value: String) {
        view(field).performClick()
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.profile_edit_input).setText(value)
        d.findViewById<View>(R.id.profile_edit_save_btn).performClick()
    }

    @Test
    fun ownProfileShowsNameAboutAvatarAndVersion() {
        open()
        assertEquals("Анна Смирнова", text(R.id.username_tv))
        assertEquals("Люблю путешествия", text(R.id.about_tv))
        assertEquals("Версия 5.9.1 (591)", text(R.id.version_tv))
        // The avatar spinner is hidden once the avatar load has finished.
        waitFor { !view(R.id.avatar_loader_pb).isShown }
        // This account's screen shows the default about string and the person placeholder drawable
        // instead of server values.
        open("olga@mail.example")
        assertEquals(app.getString(R.string.profile_about_default), text(R.id.about_tv))
        assertEquals(R.drawable.baseline_person_24, shadowOf((view(R.id.profile_image_view) as android.widget.ImageView).drawable).createdFromResId)
    }

    @Test
    fun editUsernameNeedsThreeCharactersAndAboutFallsBackToDefault() {
        open()
        // " Ан " trims to two characters, one short of the three required, so the app shows the
        // too-short toast and keeps the dialog open without saving.
        edit(R.id.username_tv, " Ан ")
        assertEquals(app.getString(R.string.username_too_short_error), ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Retyped into the same dialog, " Анна К " trims to six characters and passes. Both the
        // screen and the server record then hold the trimmed name.
        ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.profile_edit_input).setText(" Анна К ")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.profile_edit_save_btn).performClick()
        waitFor { text(R.id.username_tv) == "Анна К" }
        assertEquals("Анна К", user().optString("username"))
        // A blank about is replaced by the default string before saving, so the server stores that
        // text rather than an empty value.
        edit(R.id.about_tv, "   ")
        val default = app.getString(R.string.profile_about_default)
        waitFor { text(R.id.about_tv) == default }
        assertEquals(default, user().optString("about"))
    }

    @Test
    fun changePhotoUploadsUnsignedAndSavesProfile() {
        open()
        // The photo is picked through an ACTION_GET_CONTENT request for a result, which the test
        // answers with a Uri to a file it wrote itself.
        view(R.id.change_photo_btn).performClick()
        val pick = shadowOf(main.get()).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        val file = File(app.cacheDir, "pick.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 1, 2)) }
        shadowOf(main.get()).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Re-queries on every call; the upload work stays ENQUEUED until the test driver marks its
        // constraints met.
        val works = { WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get() }
        waitFor { works().isNotEmpty() }
        // Marking every enqueued work's constraints met lets the test WorkManager run the upload.
        works().forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
        // The upload route names media ids "m-" plus a counter, so a /media/m- URL in
        // profile_image shows that the picked file was uploaded and the profile was then saved
        // with the new URL. The longer timeout covers both steps.
        waitFor(15000) { user().optString("profile_image").contains("/media/m-") }
        // The profile save also sent a new avatar timestamp, which must exceed the fixed bound.
        assertTrue(user().optLong("avatar_updated_at") > 1765789200000)
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.photo_upload_complete) }
        assertFalse(view(R.id.avatar_loader_pb).isShown)
    }

    @Test
    fun photoOpensFullScreenWhichCloses() {
        // Clicking this account's avatar starts nothing, unlike the signed-in account below, whose
        // picture URL is passed on.
        open("olga@mail.example")
        view(R.id.profile_image_view).performClick()
        assertNull(next())
        open()
        view(R.id.profile_image_view).performClick()
        val intent = next()
        assertEquals(FullScreenImageActivity::class.java.name, intent.component?.className)
        assertEquals(user().optString("profile_image"), intent.getStringExtra("imageUrl"))
        // Built from the very intent the fragment sent, so the activity receives its imageUrl
        // extra.
        val full = Robolectric.buildActivity(FullScreenImageActivity::class.java, intent).setup().get()
        assertFalse(full.isFinishing)
        full.findViewById<View>(R.id.full_screen_image_iv).performClick()
        assertTrue(full.isFinishing)
        // Built without an intent, the activity has no image URL and finishes during setup.
        assertTrue(Robolectric.buildActivity(FullScreenImageActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun settingsStyleAppliesOnReturnAndLogsAreShared() {
        open()
        view(R.id.settings_btn).performClick()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, next()).setup().get()
        settings.findViewById<View>(R.id.settings_style_dark_tv).performClick()
        // The style is stored as soon as it is clicked, while SettingsActivity is still open.
        assertEquals(AppStyleHelper.STYLE_DARK, AppStyleHelper.getStyle(app))
        // Pausing and resuming makes the profile fragment re-apply the stored style. The colours
        // are then read back from the fragment's root background and from the username text.
        main.pause().resume()
        assertEquals(0xFF1E1F24.toInt(), (fragment.requireView().background as ColorDrawable).color)
        assertEquals(0xFFECEFF1.toInt(), (view(R.id.username_tv) as TextView).currentTextColor)

        // A crash entry is written first so the shared log file can be checked for it.
        AppLogUtils.saveCrash(app, "boom-crash")
        settings.findViewById<View>(R.id.settings_send_logs_btn).performClick()
        // The share is a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the log file as
        // EXTRA_STREAM. The URI authority shows it comes from the app's FileProvider, which relies
        // on the cache being cleared in setUp.
        val chooser = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.example.vibechat.fileprovider", uri.authority)
        // The attached file lives under the cache dir's logs folder and holds the saved crash.
        assertTrue(File(app.cacheDir, "logs/vibechat_logs.txt").readText().contains("boom-crash"))
    }

    @Test
    fun adminPanelButtonOnlyForAdmins() {
        open()
        // Waits until every coroutine of the fragment has finished; checked earlier, GONE could
        // only mean the admin lookup had not answered yet.
        waitFor { fragment.lifecycleScope.coroutineContext.job.children.none() }
        assertEquals(View.GONE, view(R.id.admin_panel_btn).visibility)
        // This account is an admin, so the button turns visible once the lookup answers.
        open("admin@chat-server.example")
        waitFor { view(R.id.admin_panel_btn).visibility == View.VISIBLE }
        view(R.id.admin_panel_btn).performClick()
        assertEquals(AdminPanelActivity::class.java.name, next().component?.className)
    }

    @Test
    fun testApkIsRequestedAndInstalledWhenTheDownloadCompletes() {
        // Robolectric puts the external storage root and the public Download folder in different places.
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        ShadowEnvironment.setExternalStorageDirectory(downloads.parentFile!!.toPath())
        open()
        view(R.id.download_test_apk_btn).performClick()
        val dm = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // The newest request's id is taken to be requestCount - 1.
        val id = dm.requestCount - 1L
        val apkUrl = shadowOf(dm.getRequest(id)).uri.toString()
        // The APK comes from the path BackendServer serves it on, under the server URL set for the
        // test run.
        assertEquals(System.getProperty("vibechat.server") + "/test/app-test.apk", apkUrl)
        // Broadcasts DOWNLOAD_COMPLETE for a download id. waitFor { true } idles the main looper
        // once, so the app's receiver has run before the next assertion.
        fun complete(id: Long = dm.requestCount - 1L) {
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            waitFor { true }
        }
        // No file exists in Download yet, so the completed download counts as failed.
        complete()
        assertEquals(app.getString(R.string.apk_download_failed), ShadowToast.getTextOfLatestToast())
        // Fetches the APK straight from the server and checks it against the seed's base64
        // test_apk. Those bytes are then placed where the app looks for the finished download.
        val apk = URL(apkUrl).readBytes()
        assertArrayEquals(Base64.getDecoder().decode(JSONObject(File("stubs/backend/seed.json").readText()).getString("test_apk")), apk)
        File(downloads.apply { mkdirs() }, "vibechat-test.apk").writeBytes(apk)
        // Now that the file exists, completion starts an install: ACTION_VIEW with the
        // package-archive type and a FileProvider URI.
        complete()
        val install = next()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.example.vibechat.fileprovider", install.data?.authority)

        // A second download removes the old file first, and only its own receiver prompts the install.
        view(R.id.download_test_apk_btn).performClick()
        assertFalse(File(downloads, "vibechat-test.apk").exists())
        File(downloads, "vibechat-test.apk").writeBytes(apk)
        complete()
        assertEquals(Intent.ACTION_VIEW, next().action)
        // The same queue that next() pops; null means no start followed the single install intent.
        assertNull(shadowOf(main.get()).nextStartedActivity)
    }

    @Test
    fun logoutClearsSessionAndOpensLogin() {
        open()
        // Logout clears the stored session, starts LoginActivity and finishes MainActivity.
        view(R.id.logout_btn).performClick()
        assertFalse(ServerSessionStore.isLoggedIn(app))
        assertEquals(LoginActivity::class.java.name, next().component?.className)
        assertTrue(main.get().isFinishing)
    }
}
