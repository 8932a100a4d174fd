/*
 * Robolectric tests drive MainActivity through its buttons and check what the user and the system
 * would see: status text, toasts, started intents, clipboard, keyguard and wipe calls. The
 * device-admin state lives in the shadow DevicePolicyManager, and the tests flip it with
 * enableAdmin, which needs a resume to take effect. Saved passwords go through the "panic_prefs"
 * shared preferences, so one test writes them directly and another reads them back from a fresh
 * launch. Timed behaviour of the reset button is stepped by advancing the main looper's clock.
 */
package com.evririo.panicreset

import android.app.Activity
import android.app.KeyguardManager
import android.app.admin.DeviceAdminInfo
import android.app.admin.DevicePolicyManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The receiver component that the enable intent must name and that the shadow marks as active.
     */
    private val admin = ComponentName(app, AdminReceiver::class.java)

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Marking the admin active does not change the screen by itself; the pause and resume make the
     * activity run onResume again and re-read its status.
     */
    private fun ActivityController<MainActivity>.enableAdmin() = apply {
        shadowOf(get().getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(admin)
        pause().resume()
    }

    private fun Activity.button(id: Int) = findViewById<Button>(id)
    private fun assertToast(id: Int) = assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast())
    /**
     * Advances the main looper's clock, running every delayed task that falls due within that many
     * seconds.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * The enable button is hidden only when the admin is active, and the reset and lock buttons
     * are enabled only then.
     */
    private fun assertStatus(activity: Activity, text: Int, adminOn: Boolean) {
        assertEquals(app.getString(text), activity.findViewById<TextView>(R.id.statusText).text)
        assertEquals(if (adminOn) View.GONE else View.VISIBLE, activity.button(R.id.enableButton).visibility)
        for (id in listOf(R.id.resetButton, R.id.lockButton)) assertEquals(adminOn, activity.button(id).isEnabled)
    }

    private fun assertAdminRequested(activity: Activity) {
        // Pops the next started intent, so each call checks one request and a second call needs a
        // second request.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, intent.action)
        assertEquals(admin, intent.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN))
        assertEquals(app.getString(R.string.admin_description),
            intent.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION))
    }

    @Test
    fun statusFollowsDeviceAdminOnResume() {
        val controller = launch()
        assertStatus(controller.get(), R.string.status_setup_needed, false)
        assertStatus(controller.enableAdmin().get(), R.string.status_ready, true)
    }

    @Test
    fun enableButtonAsksForTheDeclaredDeviceAdmin() {
        val activity = launch().get()
        activity.button(R.id.enableButton).performClick()
        assertAdminRequested(activity)

        // Checks the manifest as well: the receiver must be guarded by BIND_DEVICE_ADMIN, and its
        // meta-data must list both the force-lock and the wipe-data policies.
        val receiver = app.packageManager.getReceiverInfo(admin, PackageManager.GET_META_DATA)
        assertEquals(android.Manifest.permission.BIND_DEVICE_ADMIN, receiver.permission)
        val info = DeviceAdminInfo(app, ResolveInfo().apply { activityInfo = receiver })
        assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK))
        assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_WIPE_DATA))
    }

    @Test
    fun savedPasswordIsStoredAndRestoredOnNextStart() {
        val activity = launch().get()
        activity.findViewById<EditText>(R.id.passwordField).setText("n3w-Secret")
        activity.button(R.id.savePwButton).performClick()
        assertToast(R.string.toast_pw_saved)
        assertEquals("n3w-Secret", app.getSharedPreferences("panic_prefs", 0).getString("new_password", null))
        // A second launch builds a new activity, which must fill the field from the stored
        // preference.
        assertEquals("n3w-Secret", launch().get().findViewById<EditText>(R.id.passwordField).text.toString())
    }

    @Test
    fun lockNeedsDeviceAdminThenLocks() {
        val controller = launch()
        val activity = controller.get()
        val keyguard = activity.getSystemService(KeyguardManager::class.java)
        activity.button(R.id.lockButton).performClick()
        assertToast(R.string.toast_enable_first)
        assertAdminRequested(activity)
        // Without an active admin the click must not lock the screen.
        assertFalse(keyguard.isKeyguardLocked)

        controller.enableAdmin()
        activity.button(R.id.lockButton).performClick()
        assertTrue(keyguard.isKeyguardLocked)
    }

    @Test
    fun panicCopiesSavedPasswordAndOpensGooglePage() {
        val activity = launch().get()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        activity.button(R.id.panicButton).performClick()
        assertToast(R.string.toast_set_pw_first)
        // With no saved password, nothing is started and the clipboard stays empty.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(clipboard.hasPrimaryClip())

        // commit writes at once, so the very next click already sees the password.
        app.getSharedPreferences("panic_prefs", 0).edit().putString("new_password", "n3w-Secret").commit()
        activity.button(R.id.panicButton).performClick()
        assertEquals("n3w-Secret", clipboard.primaryClip!!.getItemAt(0).text)
        assertToast(R.string.toast_pw_copied)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://myaccount.google.com/signinoptions/password", intent.dataString)

        // From here, starting an activity that nothing resolves throws, and no browser is
        // installed, so the third click must end in the no-browser toast.
        shadowOf(app).checkActivities(true)
        activity.button(R.id.panicButton).performClick()
        assertToast(R.string.toast_no_browser)
    }

    /**
     * Presses reset, waits, then either releases or answers the confirmation dialog; in both cases
     * the button text must go back to its normal label.
     */
    private fun holdReset(activity: Activity, seconds: Long, answer: Int? = null) {
        val reset = activity.button(R.id.resetButton)
        reset.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertEquals(app.getString(R.string.reset_holding), reset.text)
        idle(seconds)
        if (answer == null) {
            reset.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
            // Five more seconds let any still-queued confirmation fire, so a dialog appearing now
            // would show that the release did not cancel it.
            idle(5)
        } else {
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(answer).performClick()
            // Runs only tasks that are already due, without moving the clock.
            idle(0)
        }
        assertEquals(app.getString(R.string.reset_button), reset.text)
    }

    @Test
    fun holdingResetThreeSecondsConfirmsThenWipes() {
        val activity = launch().enableAdmin().get()
        val dpm = shadowOf(activity.getSystemService(DevicePolicyManager::class.java))
        // A 2-second hold followed by release shows no dialog, while the 3-second holds below
        // reach the dialog.
        holdReset(activity, 2)
        assertNull(ShadowDialog.getLatestDialog())
        holdReset(activity, 3, AlertDialog.BUTTON_NEGATIVE)
        assertEquals(0L, dpm.wipeCalledTimes)
        holdReset(activity, 3, AlertDialog.BUTTON_POSITIVE)
        assertEquals(1L, dpm.wipeCalledTimes)
    }

    @Test
    @Config(shadows = [RefusingDevicePolicyManager::class])
    fun refusedWipeShowsNoPermission() {
        // With the throwing shadow installed, a confirmed wipe must end in the no-permission toast
        // instead.
        holdReset(launch().enableAdmin().get(), 3, AlertDialog.BUTTON_POSITIVE)
        assertToast(R.string.toast_no_permission)
    }
}

/** The device refusing the wipe, as when the wipe-data policy is withdrawn. */
@Implements(DevicePolicyManager::class)
class RefusingDevicePolicyManager : ShadowDevicePolicyManager() {
    /**
     * Every wipe throws SecurityException, so this tests the activity's handling of a refused
     * wipe.
     */
    @Implementation
    override fun wipeData(flags: Int): Unit = throw SecurityException("wipe refused")
}
