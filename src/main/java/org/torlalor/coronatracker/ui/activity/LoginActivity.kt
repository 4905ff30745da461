/*
 * Runs the phone-number login screen: it checks input through LoginViewModel, asks for fine
 * location permission before a button login, and on success stores the access token in shared
 * preferences and replaces the task with the map screen. The button sets shouldLogin and enters
 * startTracking, which either requests permission or calls attemptLogin directly. A permission
 * result re-enters startTracking with forceLogin. Credentials passed as intent extras, as
 * SplashActivity does, fill in the fields. On creation, fetchLocation shows a dialog explaining
 * the need for location when neither fine nor coarse location is granted.
 */
package org.torlalor.coronatracker.ui.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import org.torlalor.coronatracker.App
import org.torlalor.coronatracker.R
import org.torlalor.coronatracker.login.LoginViewModel
import org.torlalor.coronatracker.login.LoginViewModelFactory
import org.torlalor.coronatracker.util.PERMISSION_REQUEST_CODE
import org.torlalor.coronatracker.util.REQUEST_CODE
import org.torlalor.coronatracker.util.afterTextChanged

class LoginActivity : AppCompatActivity() {

    private lateinit var loginViewModel: LoginViewModel
    /**
     * Set by the login button and cleared by attemptLogin, so a permission result that arrives
     * without a pending button press does not log in.
     */
    private var shouldLogin = false
    private var phoneNumberEditText: EditText? = null
    private var passwordEditText: EditText? = null
    private var phoneNumber: String? = null
    private var password: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        phoneNumberEditText = findViewById(R.id.phoneNumberEditText)
        passwordEditText = findViewById(R.id.passwordEditText)
        val loginButton = findViewById<Button>(R.id.loginButton)
        val registerButton = findViewById<Button>(R.id.btn_register)
        val loading = findViewById<ProgressBar>(R.id.loading)
        loginViewModel =
            ViewModelProviders.of(this, LoginViewModelFactory()).get(LoginViewModel::class.java)

        // The button stays disabled until the view model reports valid data; field errors arrive
        // as string resource ids and are resolved here.
        loginViewModel.loginFormState.observe(this@LoginActivity, Observer { loginFormState ->
            if (loginFormState == null) return@Observer
            loginButton.isEnabled = loginFormState.isDataValid
            loginFormState.usernameError?.let {
                phoneNumberEditText?.error = getString(it)
            }
            loginFormState.passwordError?.let {
                passwordEditText?.error = getString(it)
            }
        })

        // The spinner is hidden on both failure and success; on success the token is saved before
        // navigating, so later launches find it under TOKEN.
        loginViewModel.loginResult.observe(this@LoginActivity, Observer { loginResult ->
            loginResult ?: return@Observer
            loading.visibility = View.GONE
            loginResult.error?.let {
                showLoginFailed(it)
            }
            loginResult.success?.let {
                storeLoginId(it.AccessToken)
                updateUiWithUser()
            }
            setResult(Activity.RESULT_OK)
        })

        phoneNumberEditText?.afterTextChanged {
            loginViewModel.loginDataChanged(
                phoneNumberEditText?.text.toString()
            )
        }

        phoneNumberEditText?.apply {
            afterTextChanged {
                loginViewModel.loginDataChanged(
                    phoneNumberEditText?.text.toString()
                )
            }

            // Pressing Done on the keyboard logs in at once, without the permission step the
            // button goes through; returning false lets the default editor action run as well.
            setOnEditorActionListener { _, actionId, _ ->
                when (actionId) {
                    EditorInfo.IME_ACTION_DONE ->
                        loginViewModel.login(
                            phoneNumberEditText?.text.toString(),
                            passwordEditText?.text.toString()
                        )
                }
                false
            }

            loginButton.setOnClickListener {
                loading.visibility = View.VISIBLE
                shouldLogin = true
                startTracking()

            }

            // Registration happens in a browser, outside this app.
            registerButton.setOnClickListener {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://tracker.example/registration")
                    )
                )
            }
        }

        // The fields are filled only when both extras are non-empty, and validation is run so the
        // button can become enabled.
        phoneNumber = intent?.extras?.getString("PHONE_NUMBER")
        password = intent?.extras?.getString("PASSWORD")
        if (!phoneNumber.isNullOrEmpty() && !password.isNullOrEmpty()) {
            phoneNumberEditText?.setText(phoneNumber)
            passwordEditText?.setText(password)
            loginViewModel.loginDataChanged(phoneNumberEditText?.text.toString())
        }

        fetchLocation()
    }

    private fun updateUiWithUser() {
        startMapsActivity()
    }

    /**
     * apply writes to disk in the background, but readers of the same preferences see the new
     * value at once.
     */
    private fun storeLoginId(accessToken: String?) {
        val editor = App.SHARED_PREFERENCES.edit()
        editor.putString("TOKEN", accessToken)
        editor.apply()
    }

    /**
     * The three flags clear the existing task, so pressing back from the map screen does not
     * return here.
     */
    private fun startMapsActivity() {
        val mapsIntent = Intent(this, MapsActivity::class.java)
        mapsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        mapsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        mapsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(mapsIntent)
    }

    private fun showLoginFailed(@StringRes errorString: Int) {
        Toast.makeText(applicationContext, errorString, Toast.LENGTH_SHORT).show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only PERMISSION_REQUEST_CODE from startTracking resumes login. REQUEST_CODE from the
        // dialog does not. Login goes on whether or not permission was granted, because
        // grantResults is not read.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (shouldLogin) {
                startTracking(true)
            }
        }
    }


    /**
     * Permission is requested only when fine location is missing and forceLogin is false;
     * forceLogin, passed after a permission answer, skips the check so a refusal does not block
     * login. Otherwise attemptLogin runs only if a button press is pending, so the call from
     * fetchLocation at start does nothing when permission is already granted.
     */
    private fun startTracking(forceLogin: Boolean = false) {
        if (
            ContextCompat.checkSelfPermission(
                applicationContext, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && !forceLogin
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                PERMISSION_REQUEST_CODE
            )

        } else {
            if (shouldLogin) {
                attemptLogin()
            }
        }
    }

    /**
     * Clearing the flag first means a later permission result cannot start a second login for the
     * same press.
     */
    private fun attemptLogin() {
        shouldLogin = false
        loginViewModel.login(
            phoneNumberEditText?.text.toString(),
            passwordEditText?.text.toString()
        )
    }


    /**
     * The dialog appears only when neither fine nor coarse location is granted; with coarse alone
     * it goes on to startTracking, which then requests fine location.
     */
    private fun fetchLocation() {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            showLocationPermission()
            return
        }
        startTracking()
    }

    /**
     * Uses REQUEST_CODE, which onRequestPermissionsResult does not act on, so granting permission
     * here never starts a login.
     */
    fun requestLocationPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            REQUEST_CODE
        )


    }

    /**
     * The dialog cannot be dismissed by back or outside taps; Cancel closes it without requesting
     * anything.
     */
    private fun showLocationPermission() {

        val alertDialog =
            AlertDialog.Builder(this)

        alertDialog.setMessage(R.string.location_desc)
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert)


        alertDialog.setPositiveButton(
            R.string.confirm
        ) { _, _ -> requestLocationPermission() }

        alertDialog.setNegativeButton(
            R.string.cancel
        ) { _, _ -> }

        val alertDialogAction = alertDialog.create()
        alertDialogAction.setCancelable(false)
        alertDialogAction.show()
    }


    /**
     * Sends the user to the home screen instead of finishing, so this screen stays in its task.
     */
    override fun onBackPressed() {
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(startMain)
    }


}
