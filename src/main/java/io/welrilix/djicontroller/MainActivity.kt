/*
 * Home screen that requests runtime permissions, covers itself with a loading overlay until a DJI
 * product reports connected, shows the aircraft's name, serial and firmware, and opens the FPV
 * screen. onCreate inflates the layout, decodes a downsampled background, shows the overlay and
 * requests any missing permissions. The first onResume then attaches observers to the SDK info and
 * manager view models. Those observers and onResume keep isProductConnected current, and that flag
 * decides whether the overlay is shown and the FPV button enabled. While resumed, the activity is
 * also published as MainApplication.currentActivity.
 */
package io.welrilix.djicontroller

import android.Manifest
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import dji.sdk.keyvalue.value.product.ProductType
import dji.v5.utils.common.LogUtils
import dji.v5.utils.common.PermissionUtil
import dji.v5.utils.common.StringUtils
import io.welrilix.djicontroller.auth.SessionManager
import io.welrilix.djicontroller.data.DataStoreManager
import io.welrilix.djicontroller.data.MSDKInfo
import io.welrilix.djicontroller.databinding.ActivityMainBinding
import io.welrilix.djicontroller.models.MSDKInfoVm
import io.welrilix.djicontroller.models.MSDKManagerVM
import io.welrilix.djicontroller.models.globalViewModels
import io.welrilix.djicontroller.util.ToastUtils
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private val tag = LogUtils.getTag(this)
    /**
     * Guards initializeSDKComponents so observers are attached once, on the first onResume, and
     * not again each time the user returns from FPV.
     */
    private var isInitialized = false
    /**
     * Written by both the info observer and the connection-state observer, so the most recent
     * event of either wins. It is read by hideLoadingState and onResume.
     */
    private var isProductConnected = false

    // Loading state views
    private lateinit var loadingOverlay: View
    private lateinit var loadingText: TextView

    /**
     * Base permissions needed on every API level; the init block below appends the
     * version-specific ones.
     */
    private val permissionArray = arrayListOf(
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.KILL_BACKGROUND_PROCESSES,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
    )

    /**
     * Runs after the property initializers above it, in declaration order, so permissionArray
     * already exists here. API 33 and later gets the media and notification permissions; older
     * levels get the legacy storage pair.
     */
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionArray.add(Manifest.permission.READ_MEDIA_IMAGES)
            permissionArray.add(Manifest.permission.READ_MEDIA_VIDEO)
            permissionArray.add(Manifest.permission.READ_MEDIA_AUDIO)
            permissionArray.add(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            permissionArray.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            permissionArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    private val msdkInfoVm: MSDKInfoVm by viewModels()
    private val msdkManagerVM: MSDKManagerVM by globalViewModels()

    /** Set once a denial has been asked about again, so a refusal cannot loop the dialog. */
    private var permissionAskedAgain = false

    /**
     * Registered as a property so it exists before the activity is started, which the result API
     * requires. A denial is asked about once more, then left to the user.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permission ->
            for (entry in permission.entries) {
                // The flag is set before the relaunch, so further denied entries in the same loop
                // skip it. One result therefore triggers at most one new request, for the whole
                // array, however many entries were refused.
                if (!entry.value && !permissionAskedAgain) {
                    permissionAskedAgain = true
                    requestPermission()
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Load background image
        loadOptimizedBackground()

        // Initialize loading views
        loadingOverlay = binding.loadingOverlay
        loadingText = binding.loadingText

        // Show loading state initially
        showLoadingState()
        // Replaces the default FPV message that showLoadingState just set.
        loadingText.text = "Initializing..."

        // The result arrives later, through the launcher callback.
        checkPermissionAndRequest()

        binding.showFpv.setOnClickListener {
            // Disables the button so repeated taps cannot launch FPV twice. onResume hides the
            // overlay again on return while the product is connected.
            showLoadingState()
            Log.i(tag, "Moving to FPV activity")
            startActivity(Intent(this, FPVActivity::class.java))
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }

        setUpAccountBar()

    }

    private fun setUpAccountBar() {
        lifecycleScope.launch {
            // Runs in a coroutine tied to the activity lifecycle. It shows an empty string when
            // there is no stored session or it has no email.
            binding.textAccountEmail.text = DataStoreManager.getSession(this@MainActivity)?.email
                ?: ""
        }
        binding.btnLogOut.setOnClickListener {
            lifecycleScope.launch {
                SessionManager.logout()
            }
        }
    }

    /**
     * Decodes in two passes: the first reads only the image size, and the second decodes pixels at
     * a reduced scale. This keeps a large drawable from being loaded at full resolution.
     */
    private fun loadOptimizedBackground() {
        try {
            // Get screen dimensions
            val displayMetrics = android.util.DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val screenWidth = displayMetrics.widthPixels
            val screenHeight = displayMetrics.heightPixels

            // First decode just the bounds to get image dimensions
            val options = android.graphics.BitmapFactory.Options().apply {
                // With this flag set, the decoder fills outWidth and outHeight without allocating
                // pixel memory.
                inJustDecodeBounds = true
            }
            android.graphics.BitmapFactory.decodeResource(resources, R.drawable.background2x2, options)

            val imageWidth = options.outWidth
            val imageHeight = options.outHeight

            // Calculate sample size to reduce memory usage
            // Scale down more aggressively for better performance
            val sampleSize = maxOf(
                when {
                    imageWidth <= screenWidth && imageHeight <= screenHeight -> 1
                    else -> {
                        // For a 4000x3000 image on a 1080x2340 screen, widthRatio is ceil(3.70)=4
                        // and heightRatio is ceil(1.28)=2, so the sample size is 4. An image that
                        // already fits gives 1, which the floor of 2 raises to 2. The decoder
                        // rounds non-power-of-two values down, so 3 acts as 2.
                        val widthRatio = kotlin.math.ceil(imageWidth.toFloat() / screenWidth.toFloat()).toInt()
                        val heightRatio = kotlin.math.ceil(imageHeight.toFloat() / screenHeight.toFloat()).toInt()
                        maxOf(widthRatio, heightRatio)
                    }
                },
                2
            ) // Use at least 2x downscaling for memory optimization

            // Now decode with sample size
            options.inJustDecodeBounds = false
            options.inSampleSize = sampleSize
            // RGB_565 stores two bytes per pixel with no alpha, half of ARGB_8888.
            options.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565 // Use less memory
            options.inDither = true

            val bitmap = android.graphics.BitmapFactory.decodeResource(resources, R.drawable.background2x2, options)

            // A null result leaves the layout's own background in place. Only an exception
            // switches to the solid fallback color.
            if (bitmap != null) {
                val drawable = android.graphics.drawable.BitmapDrawable(resources, bitmap)
                binding.root.background = drawable
                Log.i(tag, "Background loaded successfully with sampleSize: $sampleSize")
            }
        } catch (e: Exception) {
            Log.e(tag, "Error loading background image", e)
            // Fallback to a solid color if image loading fails
            binding.root.setBackgroundColor(0xFF1A1A1A.toInt())
        }
    }

    /**
     * Always disables the FPV button, whatever the connection state, while the overlay is visible.
     */
    private fun showLoadingState(message: String = "Loading FPV...") {
        loadingText.text = message
        loadingOverlay.visibility = View.VISIBLE
        setActionButtonsEnabled(false)
    }

    private fun hideLoadingState() {
        loadingOverlay.visibility = View.GONE
        // Re-enables the button only when a product is connected, so hiding the overlay alone
        // cannot enable FPV.
        setActionButtonsEnabled(isProductConnected)
    }

    private fun setActionButtonsEnabled(enabled: Boolean) {
        binding.showFpv.isEnabled = enabled
    }

    /**
     * Called once, from the first onResume.
     */
    private fun initializeSDKComponents() {
        loadingText.text = "Initializing SDK components..."
        // Initialize DJI SDK components
        initMSDKInfoView()
        observeSDKManager()

        // Update loading text
        loadingText.text = "Waiting for product connection..."
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Shows the toast only when every entry in permissionArray is granted. A partial grant
        // shows nothing here.
        if (checkPermission()) {
            showToast("Permissions request approved.")
        }
    }

    private fun initMSDKInfoView() {
        // Each update logs the SDK details, redraws the product label and recomputes the
        // connection flag.
        msdkInfoVm.msdkInfo.observe(this) {
            Log.i(tag, StringUtils.getResStr(R.string.sdk_version, it.SDKVersion + " " + it.buildVer))
            Log.i(tag, StringUtils.getResStr(R.string.product_name, it.productType.name))
            Log.i(tag, StringUtils.getResStr(R.string.package_product_category, it.packageProductCategory))
            Log.i(tag, "Aircraft Serial Number: ${it.aircraftSerialNumber}")

            binding.textViewProductName.text = buildAircraftInfoText(it)

            // ProductType.UNKNOWN is treated as "no product". Any other type counts as connected.
            isProductConnected = it.productType != ProductType.UNKNOWN
            setActionButtonsEnabled(isProductConnected)

            // Hide loading state when product is connected
            if (isProductConnected) {
                hideLoadingState()
            }
        }
    }

    /**
     * Builds a bold name line and, if connected, a second line at two thirds size. For example,
     * serial "ABC" and firmware "N/A" give the bold name, a newline, then only the serial text. A
     * disconnected product yields just the bold "not connected" name.
     */
    private fun buildAircraftInfoText(info: MSDKInfo): CharSequence {
        val productConnected = info.productType != ProductType.UNKNOWN
        val productName = if (productConnected) {
            info.productType.name
        } else {
            StringUtils.getResStr(R.string.product_not_connected)
        }
        val nameText = StringUtils.getResStr(R.string.product_name, productName)
        val spannable = SpannableStringBuilder(nameText)
        spannable.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        if (!productConnected) return spannable

        // A blank value or the literal "N/A" counts as absent, so it adds no text.
        val serial = info.aircraftSerialNumber?.takeIf { it.isNotBlank() && it != "N/A" }
        val serialText =
            serial?.let { StringUtils.getResStr(R.string.aircraft_serial_short, it) }
        val firmware = info.firmwareVer.takeIf { it.isNotBlank() && it != "N/A" }
        val firmwareText =
            firmware?.let { StringUtils.getResStr(R.string.aircraft_firmware_short, it) }

        val extras = listOfNotNull(serialText, firmwareText)
        if (extras.isNotEmpty()) {
            spannable.append("\n")
            val start = spannable.length
            // With both values present, this gives "serial · firmware". With one present, it shows
            // that value alone, with no separator.
            spannable.append(extras.joinToString(" · "))
            spannable.setSpan(
                RelativeSizeSpan(0.6666667f),
                start,
                spannable.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        return spannable
    }

    private fun observeSDKManager() {
        // pair.first is the success flag, and pair.second carries the failure detail used in the
        // toast.
        msdkManagerVM.lvRegisterState.observe(this) { pair ->
            val registrationStatus = if (pair.first) {
                ToastUtils.showToast("Register Success")
                val status = StringUtils.getResStr(this, R.string.registered)
                // msdkInfoVm.initListener is called only after a successful registration. A
                // failure leaves the overlay up with the button disabled.
                msdkInfoVm.initListener()
                status
            } else {
                showToast("Register Failure: ${pair.second}")
                val status = StringUtils.getResStr(this, R.string.unregistered)
                setActionButtonsEnabled(false)
                showLoadingState()
                // Overwrites the default message that showLoadingState just set.
                loadingText.text = "Registration failed"
                status
            }
            Log.i(tag, StringUtils.getResStr(R.string.registration_status, registrationStatus))
        }
        msdkManagerVM.lvProductConnectionState.observe(this) { pair ->
            showToast("Product: ${pair.second} ,ConnectionState:  ${pair.first}")
            // Overrides whatever the info observer last derived from productType.
            isProductConnected = pair.first
            setActionButtonsEnabled(isProductConnected)

            // Hide loading state when product is connected
            if (isProductConnected) {
                hideLoadingState()
            } else {
                showLoadingState()
                // Replaces the default FPV message, because here the overlay means waiting for a
                // connection.
                loadingText.text = "Waiting for product connection..."
            }
        }
        msdkManagerVM.lvProductChanges.observe(this) {
            showToast("Product: $it Changed")
        }
        msdkManagerVM.lvInitProcess.observe(this) {
            showToast("Init Process event: ${it.first.name}")
        }
        msdkManagerVM.lvDBDownloadProgress.observe(this) {
            showToast("Database Download Progress current: ${it.first}, total: ${it.second}")
        }
    }

    private fun showToast(content: String) {
        ToastUtils.showToast(content)
    }

    private fun checkPermissionAndRequest() {
        if (!checkPermission()) {
            requestPermission()
        }
    }

    private fun checkPermission(): Boolean {
        // Returns false at the first permission not granted, without checking the rest.
        for (i in permissionArray.indices) {
            if (!PermissionUtil.isPermissionGranted(
                    this,
                    permissionArray[i]
                )
            ) {
                return false
            }
        }
        return true
    }

    private fun requestPermission() {
        // Requests the whole array, including permissions already granted.
        requestPermissionLauncher.launch(permissionArray.toTypedArray())
    }

    override fun onResume() {
        super.onResume()
        // Set this activity as the current one
        MainApplication.currentActivity = this
        // Reset loading state when returning from other activities; until a product connects, the
        // initializing and waiting messages stay.
        if (isProductConnected) hideLoadingState()

        // Initialize SDK components if they haven't been initialized yet
        if (!isInitialized) {
            initializeSDKComponents()
            // Set after the call, so every observer is already attached before the flag blocks
            // later runs.
            isInitialized = true
        }
    }

    override fun onPause() {
        super.onPause()
        // Between this pause and the next activity's onResume, the shared reference is null.
        MainApplication.currentActivity = null
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
