/*
 * Checks LoginActivity as the app's launcher. Without a session it stays open and shows the login
 * button. With a stored session it starts MainActivity and finishes. Each test first calls
 * TestBackend.ensure.
 */
package com.example.vibechat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J1: the launcher. README's start command runs this class against an outside backend. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before
    fun backend() = TestBackend.ensure()

    @Test
    fun withoutSessionTheLauncherShowsTheLoginForm() {
        // setup runs the activity through to resumed, so isShown shows what a user would see at
        // launch.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertFalse(activity.isFinishing)
        assertTrue(activity.findViewById<android.view.View>(R.id.login_btn).isShown)
    }

    @Test
    fun withSessionTheLauncherOpensMain() {
        // The session is stored before the activity is built, so the redirect decision is made
        // during setup.
        signIn("anna@mail.example", "Анна Смирнова")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }
}
