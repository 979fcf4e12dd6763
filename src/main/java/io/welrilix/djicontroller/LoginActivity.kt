/*
 * Runs the sign-in screen. On start it checks any stored session against the profile endpoint;
 * with no session it shows the email/password form. A stored session that passes, or a fresh
 * login, goes through an access check before MainActivity opens. Three panels (form, launch
 * progress, offline) are switched by the show helpers, and the signing-in state locks the inputs
 * and the button. Holding the brand title opens an environment picker that changes the backend and
 * clears the stored session.
 */
package io.welrilix.djicontroller

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import io.welrilix.djicontroller.auth.AccessCheck
import io.welrilix.djicontroller.auth.SessionManager
import io.welrilix.djicontroller.data.DataStoreManager
import io.welrilix.djicontroller.databinding.ActivityLoginBinding
import io.welrilix.djicontroller.util.ApiClient
import io.welrilix.djicontroller.util.ApiEnvironment
import io.welrilix.djicontroller.util.ApiResult
import io.welrilix.djicontroller.util.ToastUtils
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * Starts false, so the first toggle switches the field to the visible-password input type.
     */
    private var passwordVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setUpForm()
        // Retry on the offline screen runs the whole stored-session check again, not a sign-in.
        binding.btnRetry.setOnClickListener { checkStoredSession() }

        // The toast only explains why the user is here; the stored-session check below still runs
        // afterwards.
        if (intent.getBooleanExtra("session_expired", false)) {
            ToastUtils.showToast(getString(R.string.login_session_expired))
        }

        checkStoredSession()
    }

    private fun setUpForm() {
        // Override the monospace typeface that password input types get by default.
        binding.inputPassword.typeface = Typeface.DEFAULT

        // Both watchers re-check the button on every edit. The default argument of
        // updateSignInEnabled reads the spinner's visibility, so edits made during a request keep
        // the button disabled.
        binding.inputEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = updateSignInEnabled()
        })
        binding.inputPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = updateSignInEnabled()
        })
        // Checking isEnabled makes Done do nothing with empty fields or while a request is
        // running. Returning false reports the action as unconsumed, so the default Done handling
        // still runs.
        binding.inputPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && binding.btnSignIn.isEnabled) {
                signIn()
            }
            false
        }
        binding.btnTogglePassword.setOnClickListener { togglePasswordVisibility() }
        binding.btnSignIn.setOnClickListener { signIn() }
        binding.linkApp.setOnClickListener {
            // Prefer the Play Store app; fall back to the web listing if it can't be opened.
            openLink(
                "market://details?id=$WILCO_APP_PACKAGE",
                "https://play.google.com/store/apps/details?id=$WILCO_APP_PACKAGE"
            )
        }
        binding.linkWeb.setOnClickListener { openLink("${ApiEnvironment.dashboardUrl}/#/signup") }

        setUpEnvironmentPickerGesture()
    }

    // Hidden affordance: holding the brand title opens the environment picker.
    private fun setUpEnvironmentPickerGesture() {
        val longPress = Runnable { showEnvironmentPicker() }
        // DOWN schedules the picker and UP or CANCEL removes it, so only an unbroken hold of
        // ENV_PICKER_HOLD_MS opens it. Returning true consumes every event on the title.
        binding.textBrand.setOnTouchListener { v, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> v.postDelayed(longPress, ENV_PICKER_HOLD_MS)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.removeCallbacks(longPress)
            }
            true
        }
    }

    private fun showEnvironmentPicker() {
        val envs = ApiEnvironment.Environment.entries
        val labels = envs.map { "${it.label}  (${it.baseUrl})" }.toTypedArray()
        // If the current environment is not among the entries, indexOf gives -1 and no item starts
        // checked.
        val checked = envs.indexOf(ApiEnvironment.current)

        AlertDialog.Builder(this, DIALOG_THEME)
            .setTitle(R.string.env_title)
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                dialog.dismiss()
                val selected = envs[which]
                // Choosing the current environment again only closes the dialog and leaves the
                // session in place.
                if (selected == ApiEnvironment.current) return@setSingleChoiceItems
                ApiEnvironment.select(selected)
                // Clear the stored session for the new backend, then show the sign-in form.
                lifecycleScope.launch {
                    // showForm runs only after clearSession has finished. The toast below is not
                    // ordered after this coroutine.
                    DataStoreManager.clearSession(this@LoginActivity)
                    showForm()
                }
                ToastUtils.showToast(getString(R.string.env_switched, selected.label))
            }
            .setNegativeButton(R.string.env_cancel, null)
            .show()
    }

    private fun checkStoredSession() {
        lifecycleScope.launch {
            // With no stored session the form appears without any network call.
            val session = DataStoreManager.getSession(this@LoginActivity) ?: run {
                showForm()
                return@launch
            }
            showLaunchProgress()
            // Only a JSON object counts as a valid profile; any other successful body expires the
            // session. An expired-session failure leaves the panels as they are here.
            when (val result = ApiClient.getProfile(session.token)) {
                is ApiResult.Ok -> {
                    if (result.data is JsonObject) {
                        checkAccessAndEnter(session)
                    } else {
                        SessionManager.expire()
                    }
                }
                ApiResult.Offline -> showOffline()
                // Any failure other than an expired session shows the offline screen.
                is ApiResult.Fail -> if (!result.isSessionExpired) showOffline()
            }
        }
    }

    private fun signIn() {
        val email = binding.inputEmail.text.toString().trim().lowercase(Locale.ROOT)
        val password = binding.inputPassword.text.toString()
        // Disabling before the launch stops a second tap from starting a parallel request.
        setSigningIn(true)

        lifecycleScope.launch {
            val data = when (val result = ApiClient.login(email, password)) {
                is ApiResult.Ok -> result.data
                is ApiResult.Fail -> {
                    setSigningIn(false)
                    showError(result.message)
                    return@launch
                }
                ApiResult.Offline -> {
                    setSigningIn(false)
                    showOffline()
                    return@launch
                }
            }
            // Expected shape: {"token": ..., "user": {"_id": ...}}. A missing token or id, or a
            // non-object root, gives null and ends in the unexpected-response error.
            val root = data as? JsonObject
            val token = root?.get("token")?.jsonPrimitive?.contentOrNull
            val userId = root?.get("user")?.jsonObject?.get("_id")?.jsonPrimitive?.contentOrNull

            if (token == null || userId == null) {
                setSigningIn(false)
                showError(getString(R.string.login_unexpected_response))
                return@launch
            }

            // The session is saved before the access check, so a user who is denied has it cleared
            // again in checkAccessAndEnter.
            val session = DataStoreManager.Session(token, email, userId)
            DataStoreManager.saveSession(this@LoginActivity, session)
            checkAccessAndEnter(session)
        }
    }

    /**
     * Used by both the stored-session path and the fresh-login path. ALLOW opens MainActivity and
     * finishes this screen. A denial clears the session, resets the form and shows a dialog. A
     * failure with an expired session returns with no UI change.
     */
    private suspend fun checkAccessAndEnter(session: DataStoreManager.Session) {
        val detailResult = ApiClient.getOrgUserDetail(session.token, session.userId)

        // Bail out on an expired token instead of reporting it as restricted access.
        if (detailResult is ApiResult.Fail && detailResult.isSessionExpired) return

        val denialMessage = when (AccessCheck.evaluate(detailResult)) {
            AccessCheck.Result.ALLOW -> null
            AccessCheck.Result.NO_DEPARTMENT -> R.string.login_no_department
            AccessCheck.Result.NOT_PILOT -> R.string.login_not_pilot
        }

        if (denialMessage == null) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        // Sign out before showing the alert.
        DataStoreManager.clearSession(this)
        // On the fresh-login path this re-enables the inputs that signIn locked.
        setSigningIn(false)
        showForm()

        AlertDialog.Builder(this, DIALOG_THEME)
            .setTitle(R.string.login_access_restricted)
            .setMessage(denialMessage)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    /**
     * The three show helpers always leave exactly one of the form, progress and offline panels
     * visible.
     */
    private fun showForm() {
        binding.progressLaunch.visibility = View.GONE
        binding.offlineContainer.visibility = View.GONE
        binding.formContainer.visibility = View.VISIBLE
    }

    private fun showLaunchProgress() {
        binding.formContainer.visibility = View.GONE
        binding.offlineContainer.visibility = View.GONE
        binding.progressLaunch.visibility = View.VISIBLE
    }

    private fun showOffline() {
        binding.formContainer.visibility = View.GONE
        binding.progressLaunch.visibility = View.GONE
        binding.offlineContainer.visibility = View.VISIBLE
    }

    /**
     * The message stays on screen until the next setSigningIn(true) hides it.
     */
    private fun showError(message: String) {
        binding.textError.text = message
        binding.textError.visibility = View.VISIBLE
    }

    private fun setSigningIn(signingIn: Boolean) {
        binding.inputEmail.isEnabled = !signingIn
        binding.inputPassword.isEnabled = !signingIn
        binding.progressSignIn.visibility = if (signingIn) View.VISIBLE else View.GONE
        // The label is blanked while the spinner is shown.
        binding.btnSignIn.text = if (!signingIn) getString(R.string.login_sign_in) else ""
        if (signingIn) binding.textError.visibility = View.GONE
        updateSignInEnabled(signingIn)
    }

    /**
     * Example: email "   " with any password leaves the button disabled, because isNotBlank fails.
     * A password made only of spaces passes isNotEmpty.
     */
    private fun updateSignInEnabled(
        signingIn: Boolean = binding.progressSignIn.visibility == View.VISIBLE
    ) {
        binding.btnSignIn.isEnabled = !signingIn &&
                binding.inputEmail.text.isNotBlank() &&
                binding.inputPassword.text.isNotEmpty()
    }

    private fun togglePasswordVisibility() {
        passwordVisible = !passwordVisible
        // Changing the input type resets the typeface, so restore the default afterwards.
        binding.inputPassword.inputType = if (passwordVisible) {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        } else {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        // The input type has just been changed, which resets the typeface, so the default is set
        // again here.
        binding.inputPassword.typeface = Typeface.DEFAULT
        // Moves the cursor to the end of the text after the type change.
        binding.inputPassword.setSelection(binding.inputPassword.text.length)
    }

    // Opens the URL, trying the fallback URL if no app can handle it.
    private fun openLink(url: String, fallbackUrl: String? = null) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            // The recursive call passes no fallback, so it goes at most one level deep. If the
            // fallback also fails, the toast names the fallback URL.
            if (fallbackUrl != null) {
                openLink(fallbackUrl)
            } else {
                ToastUtils.showToast(getString(R.string.login_cannot_open_link, url))
            }
        }
    }

    companion object {
        private const val WILCO_APP_PACKAGE = "com.wilco"

        // Deliberately long hold so the hidden environment picker isn't opened by accident.
        private const val ENV_PICKER_HOLD_MS = 15_000L

        /**
         * Both the environment picker and the access-restricted alert use this AppCompat alert
         * theme.
         */
        private val DIALOG_THEME = androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert
    }
}
