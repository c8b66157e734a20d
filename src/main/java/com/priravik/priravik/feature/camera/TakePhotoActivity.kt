package com.priravik.priravik.feature.camera

import analytics.ScreenInfo
import android.Manifest
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.priravik.base.R
import com.priravik.tools.extension.isPermissionDenied
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

class TakePhotoActivity : BaseTakePhotoActivity() {
    companion object Launcher {
        /** For callers that need the photo back: launch it for a result. */
        fun createIntent(context: Context, orientation: ScreenOrientation, camera: CameraFacing): Intent =
            Intent(context, TakePhotoActivity::class.java)
                .putExtra("extra_orientation", orientation)
                .putExtra("extra_camera", camera)

        /** Opens the camera without a result (the debug screen's camera check). */
        fun start(orientation: ScreenOrientation, camera: CameraFacing, context: Context) {
            val intent = Intent(context, TakePhotoActivity::class.java)
                .putExtra("extra_orientation", orientation)
                .putExtra("extra_camera", camera)
            // Custom animation ids of 0 start the screen with no enter or exit transition.
            context.startActivity(intent, ActivityOptions.makeCustomAnimation(context, 0, 0).toBundle())
        }
    }

    /**
     * Registered as a property initializer, so it exists before the activity is started. If
     * permission is refused, the placeholder stays.
     */
    private val cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { success ->
        if (success) {
            showCameraFragment()
        }
    }

    override fun getSession(): ScreenInfo = ScreenInfo("TakePhotoActivity")

    private fun showCameraFragment() {
        // Falls back to BACK and ALLOW_ANY when extras are missing, the same defaults
        // CameraFragment uses.
        val camera = intent.extras?.getSerializable("extra_camera") as? CameraFacing ?: CameraFacing.BACK
        val orientation = intent.extras?.getSerializable("extra_orientation") as? ScreenOrientation ?: ScreenOrientation.ALLOW_ANY
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, CameraFragment.newInstance(camera, orientation))
            .commit()
    }

    private fun showPermissionPlaceholder() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, Fragment())
            .commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!setContentViewSafely(R.layout.activity_take_photo)) {
            finish()
        }
    }

    override fun onStart() {
        super.onStart()

        // Checked on every start, so a permission granted outside the app is picked up on return.
        // The placeholder fills the container while the request is pending.
        if (isPermissionDenied(Manifest.permission.CAMERA)) {
            showPermissionPlaceholder()
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            return
        }

        showCameraFragment()
    }

}
