/*
 * Runs a single screen for granting device-admin rights, locking the device, saving a password and
 * wiping the device. Admin state is checked through DevicePolicyManager against the AdminReceiver
 * component. refreshStatus runs on each resume and enables the lock and reset buttons only while
 * admin is active, and ensureAdmin checks again before each privileged action. The password is
 * kept under one key in a private SharedPreferences file; the save button writes it and the panic
 * button reads it, copies it to the clipboard and opens a web page. A wipe needs a three-second
 * hold on the reset button, then a confirmation dialog that cannot be cancelled.
 */
package com.evririo.panicreset

import android.app.admin.DevicePolicyManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var dpm: DevicePolicyManager
    private lateinit var adminComponent: ComponentName
    private lateinit var prefs: SharedPreferences

    private lateinit var statusText: TextView
    private lateinit var resetButton: Button
    private lateinit var lockButton: Button
    private lateinit var enableButton: Button
    private lateinit var panicButton: Button
    private lateinit var passwordField: EditText
    private lateinit var savePwButton: Button

    /**
     * Bound to the main looper, so the delayed hold callback runs on the UI thread, where it can
     * change the button label and show a dialog.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Hold time in milliseconds: the finger must stay down 3,000 ms before the confirmation dialog
     * appears.
     */
    private val holdMillis = 3_000L
    /**
     * Holds the last posted hold callback so ACTION_UP or ACTION_CANCEL can remove it before it
     * fires; it is null until the first press.
     */
    private var holdRunnable: Runnable? = null

    // Google account password page.
    private val googlePasswordUrl =
        "https://myaccount.google.com/signinoptions/password"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        dpm = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
        adminComponent = ComponentName(this, AdminReceiver::class.java)
        prefs = getSharedPreferences("panic_prefs", MODE_PRIVATE)

        statusText = findViewById(R.id.statusText)
        resetButton = findViewById(R.id.resetButton)
        lockButton = findViewById(R.id.lockButton)
        enableButton = findViewById(R.id.enableButton)
        panicButton = findViewById(R.id.panicButton)
        passwordField = findViewById(R.id.passwordField)
        savePwButton = findViewById(R.id.savePwButton)

        // Restore saved password from last session (if any).
        passwordField.setText(prefs.getString("new_password", ""))

        enableButton.setOnClickListener { requestAdmin() }

        savePwButton.setOnClickListener {
            val pw = passwordField.text.toString()
            prefs.edit().putString("new_password", pw).apply()
            Toast.makeText(
                this, getString(R.string.toast_pw_saved), Toast.LENGTH_SHORT
            ).show()
        }

        lockButton.setOnClickListener {
            // Without admin, ensureAdmin shows a toast and opens the admin request instead of
            // locking.
            if (ensureAdmin()) dpm.lockNow()
        }

        panicButton.setOnClickListener {
            // An unset key and a saved empty string both end in the early return below.
            val pw = prefs.getString("new_password", "") ?: ""
            if (pw.isEmpty()) {
                Toast.makeText(
                    this, getString(R.string.toast_set_pw_first),
                    Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }
            // Put the saved password on the clipboard.
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("password", pw))
            Toast.makeText(
                this, getString(R.string.toast_pw_copied),
                Toast.LENGTH_LONG
            ).show()

            // Open the Google password page; warn if nothing can handle it.
            try {
                // The password is already on the clipboard at this point; any exception, such as
                // no app handling the link, only shows a toast.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(googlePasswordUrl)))
            } catch (e: Exception) {
                Toast.makeText(this, getString(R.string.toast_no_browser), Toast.LENGTH_LONG).show()
            }
        }

        // Press & hold the reset button for holdMillis to bring up the wipe
        // confirmation.
        resetButton.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Returning true consumes the gesture even without admin, so nothing is
                    // scheduled and the later up event only resets the label.
                    if (!ensureAdmin()) return@setOnTouchListener true
                    resetButton.text = getString(R.string.reset_holding)
                    val r = Runnable {
                        resetButton.text = getString(R.string.reset_button)
                        confirmAndWipe()
                    }
                    holdRunnable = r
                    // If the finger lifts at, say, 2,500 ms, the up branch removes this callback;
                    // at 3,000 ms it restores the label and opens the dialog.
                    handler.postDelayed(r, holdMillis)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // This does nothing when no hold was ever posted, because holdRunnable is
                    // still null.
                    holdRunnable?.let { handler.removeCallbacks(it) }
                    resetButton.text = getString(R.string.reset_button)
                    true
                }
                else -> false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The result of the system admin screen is never read, so re-checking here on return is
        // what updates the buttons.
        refreshStatus()
    }

    private fun refreshStatus() {
        if (dpm.isAdminActive(adminComponent)) {
            statusText.text = getString(R.string.status_ready)
            enableButton.visibility = View.GONE
            resetButton.isEnabled = true
            lockButton.isEnabled = true
        } else {
            statusText.text = getString(R.string.status_setup_needed)
            enableButton.visibility = View.VISIBLE
            resetButton.isEnabled = false
            lockButton.isEnabled = false
        }
    }

    /**
     * Callers skip the privileged call when this returns false; by then the user has been warned
     * and sent to the admin request screen.
     */
    private fun ensureAdmin(): Boolean {
        if (dpm.isAdminActive(adminComponent)) return true
        Toast.makeText(this, getString(R.string.toast_enable_first),
            Toast.LENGTH_LONG).show()
        requestAdmin()
        return false
    }

    private fun requestAdmin() {
        // Opens the system screen that asks the user to activate AdminReceiver, showing
        // admin_description as the explanation.
        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
            putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent)
            putExtra(
                DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                getString(R.string.admin_description)
            )
        }
        startActivity(intent)
    }

    private fun confirmAndWipe() {
        // Back and outside touches cannot dismiss the dialog; the negative button only closes it,
        // and the positive button calls doWipe.
        AlertDialog.Builder(this)
            .setTitle(R.string.confirm_title)
            .setMessage(R.string.confirm_message)
            .setPositiveButton(R.string.confirm_yes) { _, _ -> doWipe() }
            .setNegativeButton(R.string.confirm_no, null)
            .setCancelable(false)
            .show()
    }

    private fun doWipe() {
        try {
            // Flag 0 asks for no extra wipe options; the SecurityException thrown when admin
            // rights are missing shows a toast instead of crashing.
            dpm.wipeData(0)
        } catch (e: SecurityException) {
            Toast.makeText(this, getString(R.string.toast_no_permission),
                Toast.LENGTH_LONG).show()
        }
    }
}
