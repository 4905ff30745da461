/*
 * Hosts the map screen and switches between overlay layouts stacked over a MapFragment: the
 * welcome dialog, the location request, the location confirmation, the menu and the one-time code.
 * On every resume, checkStatus picks which overlay to show from shared-preference flags and the
 * fine-location permission. A broadcast receiver, registered in onResume and unregistered in
 * onPause, rereads the stored location state whenever its action arrives. When no
 * BackgroundLocationService instance is running at creation, the activity starts and binds it and
 * keeps the bound service in gpsService. A Handler reposts mRunnable every 30 seconds to make a
 * new code and send it through LocationViewModel, until the code layout's done button or onDestroy
 * stops it.
 */
package org.torlalor.coronatracker.ui.activity

import android.Manifest
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import org.torlalor.coronatracker.App
import org.torlalor.coronatracker.R
import org.torlalor.coronatracker.location.LocationViewModel
import org.torlalor.coronatracker.location.LocationViewModelFactory
import org.torlalor.coronatracker.services.BackgroundLocationService
import org.torlalor.coronatracker.services.FirebaseHelper
import org.torlalor.coronatracker.services.Wherebouts
import org.torlalor.coronatracker.ui.fragment.MapFragment
import org.torlalor.coronatracker.util.LocationState
import org.torlalor.coronatracker.util.getRandomNumberString
import org.torlalor.coronatracker.util.isLocationEnabled

/**
 * mapFragment is created once per activity instance and is shared by setupMapFragment and
 * confirmLocation.
 */
class MapsActivity : AppCompatActivity() {

    /**
     * Both are assigned near the end of onCreate; startRunnable and stopRunnable use them, so
     * neither may run before that point.
     */
    private lateinit var mHandler: Handler
    private lateinit var mRunnable: Runnable
    /**
     * Assigned only in the service-start branch of onCreate, so it stays null when the service was
     * already running.
     */
    private var fusedLocationProviderClient: FusedLocationProviderClient? = null
    /**
     * Captured just before the permission request so that onRequestPermissionsResult can compare
     * the rationale flag from before the dialog with the one after it.
     */
    private var showRationale = false
    private val mapFragment = MapFragment()
    /**
     * Set by serviceConnection once binding completes and cleared on disconnect; it stays null
     * when onCreate skipped binding because the service was already running.
     */
    var gpsService: BackgroundLocationService? = null
    /**
     * Holds bindService's return value so that onDestroy unbinds only a connection that was
     * actually made.
     */
    private var serviceBound = false
    /**
     * Wires every overlay button, fills the welcome texts, places the map fragment and builds the
     * repeating code runnable; which overlay becomes visible is left to checkStatus in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)

        val confirmLocationLayout = findViewById<ConstraintLayout>(R.id.confirmLocationLayout)
        val menuLayout = findViewById<ConstraintLayout>(R.id.menuLayout)
        val otpLayout = findViewById<ConstraintLayout>(R.id.otpLayout)
        val confirmButton = confirmLocationLayout.findViewById<Button>(R.id.confirmLocation)
        val cancelButton = confirmLocationLayout.findViewById<Button>(R.id.bt_cancel)
        val doneButton = otpLayout.findViewById<Button>(R.id.doneButton)
        val menuDoneButton = menuLayout.findViewById<Button>(R.id.doneMenuButton)
        val getSecretCode = menuLayout.findViewById<Button>(R.id.secretCode)
        val privacyButton = menuLayout.findViewById<Button>(R.id.bt_privacy_policy)
        val changeLocation = menuLayout.findViewById<Button>(R.id.bt_change_location)
        val generateNewOtpBt = otpLayout.findViewById<ImageView>(R.id.refresh)
        val requestLocationLayout = findViewById<ConstraintLayout>(R.id.requestLocationLayout)
        val requestButton = requestLocationLayout.findViewById<Button>(R.id.btn_done)
        val requestNowButton = requestLocationLayout.findViewById<Button>(R.id.btn_request)
        val welcomeDialog = findViewById<ConstraintLayout>(R.id.welcome_dialog)
        val ok = welcomeDialog.findViewById<Button>(R.id.btn_done)
        val title1 = welcomeDialog.findViewById<TextView>(R.id.tv_title1)
        val desc1 = welcomeDialog.findViewById<TextView>(R.id.tv_text1)
        val title2 = welcomeDialog.findViewById<TextView>(R.id.tv_title2)
        val desc2 = welcomeDialog.findViewById<TextView>(R.id.tv_text2)
        val title3 = welcomeDialog.findViewById<TextView>(R.id.tv_title3)
        val desc3 = welcomeDialog.findViewById<TextView>(R.id.tv_text3)
        // Each numbered title key pairs with the description key of the same number, giving three
        // welcome sections.
        val json = FirebaseHelper.getWelcomeObject()
        title1.text = json.getString("intro.msg1.title")
        desc1.text = json.getString("intro.msg1.desc")
        title2.text = json.getString("intro.msg2.title")
        desc2.text = json.getString("intro.msg2.desc")
        title3.text = json.getString("intro.msg3.title")
        desc3.text = json.getString("intro.msg3.desc")
        // Storing WELCOME_DIALOG makes checkStatus skip the welcome step from now on; calling
        // checkStatus right away moves on to the permission or location step.
        ok?.setOnClickListener {
            welcomeDialog?.visibility = View.GONE
            App.SHARED_PREFERENCES.edit().putBoolean("WELCOME_DIALOG", true).apply()
            checkStatus()
        }

        confirmButton?.setOnClickListener {
            confirmLocation()
        }
        doneButton?.setOnClickListener {
            hideOtpLayout()
            stopRunnable()
        }
        generateNewOtpBt?.setOnClickListener {
            generateOtp()
        }
        menuDoneButton?.setOnClickListener {
            hideMenuLayout()
        }
        findViewById<ImageView>(R.id.menuImageView)?.setOnClickListener {

            showMenuLayout()
        }
        getSecretCode?.setOnClickListener {
            showLoading()
            hideMenuLayout()
            // The first code is generated right away and the next one 30 seconds later; a timer
            // already running is replaced.
            stopRunnable()
            startRunnable()
            generateOtp()
        }
        privacyButton?.setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        "https://docs.example/privacy_policy.pdf"
                    )
                )
            )
        }
        // Opens the confirmation as dismissable, unlike the forced prompt that checkLocation
        // shows.
        changeLocation?.setOnClickListener {
            hideMenuLayout()
            showConfirmLocation(true)
        }
        cancelButton?.setOnClickListener {
            confirmLocationLayout?.visibility = View.GONE
        }
        requestButton.setOnClickListener {
            requestLocationLayout?.visibility = View.GONE
        }
        // When device location is off, only the settings dialog is offered; the permission request
        // happens on a tap made while location is on, and checkStatus on the next resume shows
        // this layout again while permission is still missing.
        requestNowButton.setOnClickListener {
            requestLocationLayout?.visibility = View.GONE
            if (!isLocationEnabled(this)) {
                displayLocationSettingsRequest(this)
            } else {
                showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_ACCESS_LOCATION_REQ_CODE)
            }
        }
        // Shows the confirmation without touching the cancel button, so that button keeps whatever
        // visibility showConfirmLocation last gave it.
        findViewById<RelativeLayout>(R.id.outOfRangeLayout)?.setOnClickListener {
            confirmLocationLayout.visibility = View.VISIBLE
        }
        setupMapFragment()
        mHandler = Handler()
        // Reschedules itself before generating, so a new code appears every 30 seconds until
        // stopRunnable removes the pending post.
        mRunnable = Runnable {
            startRunnable()
            generateOtp()
        }

        //Start service if it's not running
        if (!isMyServiceRunning(BackgroundLocationService::class.java)) {
            // Starting the service as well as binding it keeps it running after onDestroy unbinds.
            val intent = Intent(application, BackgroundLocationService::class.java)
            application.stopService(intent)
            application.startService(intent)
            serviceBound = application.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        }
    }

    /**
     * Matches the component by class-name suffix; the binder is cast to
     * BackgroundLocationService.LocationServiceBinder, so any other binder under that name would
     * throw.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val className = name.className
            if (className.endsWith("BackgroundLocationService")) {
                gpsService = (service as BackgroundLocationService.LocationServiceBinder).service
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            if (name.className.endsWith("BackgroundLocationService")) {
                gpsService = null
            }
        }
    }

    /**
     * Connects a GoogleApiClient; once it is connected, asks the settings client whether
     * high-accuracy location with BLE is satisfied and, if the result can be resolved, shows the
     * system dialog.
     */
    private fun displayLocationSettingsRequest(context: Context) {
        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // 50 * 1000 = 50000 ms, that is 50 seconds for both intervals; here they only shape the
        // request whose settings are checked.
        locationRequest.interval = (50 * 1000).toLong()
        locationRequest.fastestInterval = (50 * 1000).toLong()
        val googleApiClient: GoogleApiClient = GoogleApiClient.Builder(this@MapsActivity)
            .addApi(LocationServices.API).addConnectionCallbacks(object :
                GoogleApiClient.ConnectionCallbacks {
                override fun onConnected(bundle: Bundle?) {
                    val builder: LocationSettingsRequest.Builder = LocationSettingsRequest.Builder()
                        .addLocationRequest(locationRequest)
                    builder.setAlwaysShow(true)
                    builder.setNeedBle(true)
                    val result: Task<LocationSettingsResponse> =
                        LocationServices.getSettingsClient(this@MapsActivity)
                            .checkLocationSettings(builder.build())
                    result.addOnCompleteListener(object :
                        OnCompleteListener<LocationSettingsResponse?> {
                        override fun onComplete(task: Task<LocationSettingsResponse?>) {
                            try {
                                // Throws ApiException when the settings are not satisfied; a
                                // successful result needs no further action.
                                task.getResult(ApiException::class.java)
                            } catch (ex: ApiException) {
                                when (ex.statusCode) {
                                    // Only RESOLUTION_REQUIRED is acted on; any other status code
                                    // ends with nothing shown, and a failure to launch the dialog
                                    // is caught and dropped.
                                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                                        try {
                                            (ex as ResolvableApiException).startResolutionForResult(
                                                this@MapsActivity,
                                                PERMISSION_ACCESS_LOCATION_REQ_CODE
                                            )
                                        } catch (e: IntentSender.SendIntentException) {
                                        } catch (cce: ClassCastException) {
                                        }
                                        return
                                    }
                                }
                            }
                        }
                    })
                }

                // Showing the request layout again lets the user retry the settings check.
                override fun onConnectionSuspended(i: Int) {
                    findViewById<ConstraintLayout>(R.id.requestLocationLayout)?.visibility = View.VISIBLE
                }
            }).addOnConnectionFailedListener(object : GoogleApiClient.OnConnectionFailedListener {
                override fun onConnectionFailed(connectionResult: ConnectionResult) {
                    findViewById<ConstraintLayout>(R.id.requestLocationLayout)?.visibility = View.VISIBLE
                }
            }).build()
        googleApiClient.connect()
    }

    /**
     * Tells Wherebouts to stop location requests (false, against true in onResume) and still asks
     * it for one update before the receiver goes away.
     */
    override fun onPause() {
        super.onPause()
        Wherebouts.getInstance(applicationContext).setLocationRequest(applicationContext,false)
        Wherebouts.getInstance(this).requestLocationUpdate()
        // A pause that follows no matching registration raises IllegalArgumentException; only the
        // not-registered message is tolerated, and any other is rethrown.
        try {
            unregisterReceiver(locationStateChangedBroadCast)
        } catch (e: IllegalArgumentException) {
            if (e.message!!.contains("Receiver not registered")) {
                // Ignore this exception. This is exactly what is desired
                Log.w("MapFragment", "Tried to unregister the reciver when it's not registered")
            } else {
                // unexpected, re-throw
                throw e
            }
        }
    }

    /**
     * Removing the pending runnable keeps codes from being generated after the activity is gone.
     */
    override fun onDestroy() {
        stopRunnable()
        if (serviceBound) application.unbindService(serviceConnection)
        super.onDestroy()
    }

    /**
     * Running checkStatus on every resume refreshes the overlays after returning from the settings
     * screen, the permission dialog or the settings resolution.
     */
    override fun onResume() {
        super.onResume()
        checkStatus()
        Wherebouts.getInstance(applicationContext).setLocationRequest(applicationContext,true)

        // Each broadcast with this action reruns toggleConnectionState while the activity is
        // resumed.
        registerReceiver(
            locationStateChangedBroadCast,
            IntentFilter("org.torlalor.coronatracker.util.location.state")
        )
    }

    /**
     * Steps are checked in a fixed order: welcome, then permission, then location. For example, on
     * a fresh install WELCOME_DIALOG is false, so only the welcome shows; after OK with the
     * permission missing, the request layout shows instead.
     */
    private fun checkStatus() {
        if (!App.SHARED_PREFERENCES.getBoolean("WELCOME_DIALOG", false)) {
            findViewById<ConstraintLayout>(R.id.welcome_dialog)?.visibility = View.VISIBLE
        } else if (ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            showRequestLocationDialog()
        } else {
            checkLocation()
            toggleConnectionState()
        }
    }

    private fun showRequestLocationDialog() {
        findViewById<ConstraintLayout>(R.id.confirmLocationLayout)?.visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.requestLocationLayout)?.visibility = View.VISIBLE
    }

    /**
     * The prompt is hidden only when LOCATION_CONFIRMED is true and CONFIRM_ON_NOTIFICATION is
     * true (it defaults to true). With confirmed true but the notification flag stored as false,
     * the prompt shows again without a cancel button.
     */
    private fun checkLocation() {
        findViewById<ConstraintLayout>(R.id.requestLocationLayout)?.visibility = View.GONE
        Wherebouts.getInstance(this).requestLocationUpdate()
        if (App.SHARED_PREFERENCES.getBoolean(
                "LOCATION_CONFIRMED",
                false
            ) && App.SHARED_PREFERENCES.getBoolean("CONFIRM_ON_NOTIFICATION", true)
        ) {
            findViewById<ConstraintLayout>(R.id.confirmLocationLayout)?.visibility = View.GONE
        } else {
            showConfirmLocation(false)
        }
    }

    private fun showConfirmLocation(isDismissable: Boolean) {
        findViewById<ConstraintLayout>(R.id.confirmLocationLayout)?.visibility = View.VISIBLE
        // A forced prompt hides cancel so the user can only leave it by confirming.
        findViewById<Button>(R.id.bt_cancel)?.visibility = if (isDismissable) View.VISIBLE else View.GONE
    }

    private fun startRunnable() {
        // 30000 ms = 30 s. Each call adds one pending post, and stopRunnable removes every pending
        // post of mRunnable.
        mHandler.postDelayed(mRunnable, 30000)
    }

    private fun stopRunnable() {
        mHandler.removeCallbacks(mRunnable)
    }

    /**
     * Sends the Home intent instead of calling super, so this activity stays alive in the
     * background and the fragment back stack is never popped by Back.
     */
    override fun onBackPressed() {
        val startMain = Intent(Intent.ACTION_MAIN)
        startMain.addCategory(Intent.CATEGORY_HOME)
        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(startMain)
    }

    /**
     * On success both flags are written, so checkLocation then hides the prompt; on failure only
     * the loading indicator goes away and the prompt stays up.
     */
    private fun confirmLocation() {
        showLoading()
        mapFragment.confirmLocationApi { success ->
            hideLoading()
            if (success) {
                App.SHARED_PREFERENCES.edit().putBoolean("LOCATION_CONFIRMED", true).apply()
                App.SHARED_PREFERENCES.edit().putBoolean("CONFIRM_ON_NOTIFICATION", true).apply()
                checkLocation()
            }
        }
    }

    /**
     * A denial where the rationale flag was false both before and after the dialog is treated as a
     * permanent refusal and opens the app settings. A first denial goes from false to true and
     * does not. An empty result is ignored, and a grant is picked up by checkStatus on resume.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSION_ACCESS_LOCATION_REQ_CODE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if (!showRationale && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // user denied flagging NEVER ASK AGAIN,
                        // so send them to the app settings
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        intent.data = Uri.fromParts("package", App.PACKAGE_NAME, null)
                        startActivity(intent)
                    }
                }
            }
        }
    }

    private fun setupMapFragment() {
        // commitAllowingStateLoss keeps the commit from throwing if state was already saved.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, mapFragment, MapFragment::class.java.simpleName)
            .addToBackStack(MapFragment::class.java.simpleName)
            .commitAllowingStateLoss()
    }

    /**
     * The new code is written to the view first, because sendOtpCode reads the value to send back
     * from that same view.
     */
    private fun generateOtp() {
        findViewById<TextView>(R.id.otpCode)?.text = getRandomNumberString()
        sendOtpCode()
    }

    private fun showOtpCode() {
        hideLoading()
        findViewById<ConstraintLayout>(R.id.otpLayout)?.visibility = View.VISIBLE
    }

    private fun hideOtpLayout() {
        findViewById<ConstraintLayout>(R.id.otpLayout)?.visibility = View.GONE
    }

    private fun showLoading() {
        findViewById<ProgressBar>(R.id.loading)?.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        findViewById<ProgressBar>(R.id.loading)?.visibility = View.GONE
    }

    private fun hideMenuLayout() {
        findViewById<ConstraintLayout>(R.id.menuLayout)?.visibility = View.GONE
    }

    private fun showMenuLayout() {
        findViewById<ConstraintLayout>(R.id.menuLayout)?.visibility = View.VISIBLE
    }

    private fun sendOtpCode() {
        // ViewModelProviders returns the same LocationViewModel for this activity on repeated
        // calls, so each send reuses one instance.
        val viewModel = ViewModelProviders.of(this, LocationViewModelFactory()).get(LocationViewModel::class.java)

        // The code is read back from the text view so the value sent is the one on screen. The
        // layout is shown only when the callback result is empty; otherwise loading just ends.
        findViewById<TextView>(R.id.otpCode)?.text?.toString()?.let {
            viewModel.sendOtp(it) { r ->
                if (r.isEmpty()) {
                    showOtpCode()
                } else {
                    hideLoading()
                }
            }
        }
    }

    /**
     * Kept as a field so that onResume and onPause register and unregister the same receiver
     * object.
     */
    private val locationStateChangedBroadCast = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            toggleConnectionState()
        }
    }

    /**
     * Both layouts are hidden first, so that a state which returns to normal clears whatever an
     * earlier state had shown.
     */
    private fun toggleConnectionState() {
        findViewById<RelativeLayout>(R.id.outOfRangeLayout)?.visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.requestLocationLayout)?.visibility = View.GONE
        // Missing key reads as NORMAL. Only LOCATION_DISABLED and PROXIMITY_BREACH show a layout;
        // any other value leaves both hidden.
        when (App.SHARED_PREFERENCES.getInt("LOCATION_STATE", LocationState.NORMAL)) {
            LocationState.LOCATION_DISABLED -> {
                showRequestLocationDialog()
            }
            LocationState.PROXIMITY_BREACH -> {
                findViewById<RelativeLayout>(R.id.outOfRangeLayout)?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Compares fully qualified class names; getRunningServices still reports the caller's own
     * services, which is all this check needs.
     */
    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    companion object {
        /**
         * Shared by the permission request and the location-settings resolution.
         */
        const val PERMISSION_ACCESS_LOCATION_REQ_CODE = 200
    }
}
