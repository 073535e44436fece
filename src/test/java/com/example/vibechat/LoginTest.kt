/*
 * Drives LoginActivity's form against a restarted backend. A test sets the email and password
 * fields, clicks the button, then checks the status text, ServerSessionStore, BlockedAccessStore,
 * the server's records and the next started activity. open takes an optional intent so
 * contact-admin mode can be started with its extras. The cases are a successful login, blank and
 * wrong input, a blocked account, a blocked device and the contact-admin screen.
 */
package com.example.vibechat

import android.content.Intent
import android.view.View
import android.widget.TextView
import backend.BackendServer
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

/** J2: sign-in form, errors, blocked notices, contact-admin mode. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.restart()
    }

    private fun open(intent: Intent = Intent(app, LoginActivity::class.java)) =
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    private fun LoginActivity.login(email: String, password: String) {
        // Both fields are set through TextView's text property before the click, so the click
        // handler reads these values.
        findViewById<TextView>(R.id.login_email_et).text = email
        findViewById<TextView>(R.id.login_password_et).text = password
        findViewById<View>(R.id.login_btn).performClick()
    }

    private fun LoginActivity.status() = findViewById<TextView>(R.id.login_status_tv).text.toString()

    @Test
    fun loginStoresSessionSendsFingerprintAndOpensMain() {
        val a = open()
        // The email is entered with spaces and a capital letter, and the session stores it trimmed
        // and lowercased.
        a.login(" Anna@mail.example ", "anna12345")
        // Login finishes the activity asynchronously, so the next started activity is read only
        // after isFinishing turns true.
        waitFor { a.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertEquals("anna@mail.example", ServerSessionStore.getEmail(app))
        assertEquals("Анна Смирнова", ServerSessionStore.getUsername(app))
        // The device token is read from the prefs file. The server must hold a device with that
        // token whose linked_emails include anna, which shows the fingerprint went out with the
        // login.
        val token = app.getSharedPreferences("device_fingerprint_prefs", 0).getString("device_token", "")
        assertTrue(server.read { devices.any { it.optString("device_token") == token && it.optString("linked_emails").contains("anna@mail.example") } })
    }

    @Test
    fun blankFieldOrWrongPasswordShowMessageWithoutSession() {
        val a = open()
        // A blank password is rejected with no request: the login_fill_fields text appears at
        // once, with no wait.
        a.login("anna@mail.example", "")
        assertEquals(app.getString(R.string.login_fill_fields), a.status())
        a.login("anna@mail.example", "wrong")
        // A wrong password shows a failure prefix with the server's message, re-enables the button
        // and stores no session.
        waitFor { a.status().startsWith("Не удалось войти") }
        assertTrue(a.status().contains("Неверный email или пароль"))
        assertTrue(a.findViewById<View>(R.id.login_btn).isEnabled)
        assertFalse(ServerSessionStore.isLoggedIn(app))
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun blockedAccountAndBlockedDeviceShowTheNotice() {
        val a = open()
        // sergey's account is blocked on the server. The login shows the reason and account,
        // reveals the contact-admin button and records the "account" section.
        a.login("sergey@mail.example", "sergey12345")
        waitFor { a.findViewById<View>(R.id.login_contact_admin_btn).visibility == View.VISIBLE }
        assertEquals("Ваш аккаунт заблокирован. Причина: Рассылка рекламы\nАккаунт: sergey@mail.example", a.status())
        assertEquals("account", BlockedAccessStore.getSection(app))
        assertFalse(ServerSessionStore.isLoggedIn(app))

        // The token is written with commit before the next open, so ivan's login sends the token
        // of a blocked device. That yields the "device" section and a server attempt record with
        // ivan's email.
        app.getSharedPreferences("device_fingerprint_prefs", 0).edit().putString("device_token", "tok-sergey-redmi").commit()
        val b = open()
        b.login("ivan@mail.example", "ivan12345")
        waitFor { b.status().startsWith("Это устройство") }
        assertTrue(b.status().contains("Причина: Массовая рассылка рекламы"))
        assertEquals("device", BlockedAccessStore.getSection(app))
        assertFalse(ServerSessionStore.isLoggedIn(app))
        assertTrue(server.read { deviceAttempts.any { it.optString("attempted_email") == "ivan@mail.example" } })
    }

    @Test
    fun contactAdminModeShowsBlockSignsOutAndOpensAppeal() {
        // anna is not involved: ivan is signed in first so the test can check that opening
        // contact-admin mode drops the session.
        signIn("ivan@mail.example", "Иван Петров")
        val a = open(
            Intent(app, LoginActivity::class.java)
                .putExtra(LoginActivity.EXTRA_SHOW_CONTACT_ADMIN, true)
                .putExtra(LoginActivity.EXTRA_BLOCKED_EMAIL, "ivan@mail.example")
                .putExtra(LoginActivity.EXTRA_BLOCKED_REASON, "Спам")
        )
        assertFalse(a.isFinishing)
        assertFalse(ServerSessionStore.isLoggedIn(app))
        assertEquals("Ваш аккаунт заблокирован. Причина: Спам\nАккаунт: ivan@mail.example", a.status())
        // The button opens AdminChatActivity for the blocked email with the "ban_appeal" topic.
        a.findViewById<View>(R.id.login_contact_admin_btn).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(AdminChatActivity::class.java.name, next.component?.className)
        assertEquals("ivan@mail.example", next.getStringExtra(AdminChatActivity.EXTRA_EMAIL))
        assertEquals("ban_appeal", next.getStringExtra(AdminChatActivity.EXTRA_TOPIC))
    }
}
