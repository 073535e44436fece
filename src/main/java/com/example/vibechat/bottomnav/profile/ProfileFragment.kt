/*
 * Shows the signed-in user's profile and lets them edit it. The profile comes from ServerChatsApi
 * and fills the name, about text and avatar, and each edit goes back through the same
 * updateMyProfile call. A new avatar takes this path: the system picker, then an unsigned
 * Cloudinary upload, then a profile update that carries the returned secure URL and a timestamp.
 * Every server and upload result passes through runUi, which drops it once the fragment is
 * detached, and each handler also rechecks binding because the view may already be destroyed. A
 * separate path downloads a test APK with DownloadManager, and its completion broadcast opens the
 * system installer.
 */
package com.example.vibechat.bottomnav.profile

import android.app.Activity
import android.app.Dialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.cloudinary.android.MediaManager
import com.cloudinary.android.callback.ErrorInfo
import com.cloudinary.android.callback.UploadCallback
import com.example.vibechat.AdminAccess
import com.example.vibechat.AdminPanelActivity
import com.example.vibechat.AppStyleHelper
import com.example.vibechat.ChatHttpClients
import com.example.vibechat.ChatInsetsUiUtils
import com.example.vibechat.FullScreenImageActivity
import com.example.vibechat.LoginActivity
import com.example.vibechat.R
import com.example.vibechat.ServerSessionStore
import com.example.vibechat.SettingsActivity
import com.example.vibechat.VibeDialogStyler
import com.example.vibechat.VibePressEffectUtils
import com.example.vibechat.chats.ServerChatsApi
import com.example.vibechat.databinding.FragmentProfileBinding

import java.io.File
import okhttp3.HttpUrl.Companion.toHttpUrl

import kotlinx.coroutines.launch

/**
 * Views are reached only through binding, which is null after onDestroyView. Every deferred
 * callback therefore reads it with a null check instead of keeping a reference.
 */
class ProfileFragment : Fragment() {
    companion object {
        private const val TAG = "ProfileFragment"
        /**
         * Names the unsigned upload preset passed to the Cloudinary request, so the device needs
         * no signing secret to upload.
         */
        private const val CLOUDINARY_UPLOAD_PRESET = "vibechat_profiles_unsigned"
    }

    /**
     * Non-null only between onCreateView and onDestroyView; clearing it in onDestroyView turns
     * late server callbacks into no-ops.
     */
    private var binding:FragmentProfileBinding?=null

    /**
     * Holds the last Uri returned by the picker; uploadImage reads it and returns early while it
     * is null.
     */
    private var filePath:Uri?=null
    /**
     * The server's avatar timestamp, used as the Glide cache signature; 0 means none, and then the
     * URL string itself becomes the key.
     */
    private var profileImageUpdatedAt: Long = 0
    /**
     * Empty means no avatar is known, and in that case tapping the avatar does not open the
     * fullscreen viewer.
     */
    private var currentProfileImageUrl: String = ""

    /**
     * Holds the id of the latest enqueued download, or -1; the completion receiver ignores
     * broadcasts carrying any other id.
     */
    private var downloadId: Long = -1
    /**
     * Kept so a later download or onDestroyView can unregister it.
     */
    private var downloadReceiver: BroadcastReceiver? = null

    /**
     * Created as a field initializer because the Activity Result API requires launchers to be
     * registered before the fragment reaches STARTED.
     */
    private val pickImageActivityResultLauncher=registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ){result->
        if (result.resultCode==Activity.RESULT_OK && result.data!=null){
            val uri = result.data?.data
            if (uri != null) {
                filePath = uri
                // Shows the local image at once as a preview; after a successful upload it is
                // replaced by the server URL.
                binding?.let { b ->
                    Glide.with(this).load(filePath).into(b.profileImageView)
                }
                // The upload starts immediately after picking, with no confirmation step.
                uploadImage()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Builds the view, starts the profile fetch and wires every button. The profile data
        // arrives later through runUi.
        binding = FragmentProfileBinding.inflate(inflater, container, false)
        // The style is applied here and again on every onResume.
        AppStyleHelper.applyProfileStyle(requireContext(), binding!!)
        ChatInsetsUiUtils.applyTopSystemInset(binding!!.root)
        loadUserInfo()
        binding?.versionTv?.text = getVersionLabel()

        binding?.profileImageView?.setOnClickListener {
            openProfileImageFullscreen()
        }

        binding?.changePhotoBtn?.setOnClickListener {
            selectImage()
        }

        binding?.aboutTv?.setOnClickListener {
            showEditAboutDialog()
        }

        binding?.usernameTv?.setOnClickListener {
            showEditUsernameDialog()
        }

        binding?.settingsBtn?.setOnClickListener {
            showSettingsDialog()
        }

        // The admin button's visibility is set inside a lifecycle coroutine; until that runs, the
        // button keeps the visibility given in the layout.
        lifecycleScope.launch {
            binding!!.adminPanelBtn.visibility = if (AdminAccess.isAdmin(requireContext())) View.VISIBLE else View.GONE
        }

        binding?.adminPanelBtn?.setOnClickListener {
            startActivity(Intent(requireContext(), AdminPanelActivity::class.java))
        }

        binding?.downloadTestApkBtn?.setOnClickListener {
            downloadTestApk()
        }

        binding?.logoutBtn?.setOnClickListener {
            // The session is cleared before LoginActivity starts, and the host activity is
            // finished so that Back cannot return to this profile.
            ServerSessionStore.clear(requireContext())
            startActivity(Intent(requireContext(), LoginActivity::class.java))
            activity?.finish()
        }

        VibePressEffectUtils.install(binding!!.root)
        return binding?.root
    }

    /**
     * Reapplies the profile style each time the fragment resumes. isAdded is checked because
     * requireContext throws when the fragment is detached.
     */
    override fun onResume() {
        super.onResume()
        binding?.let { b ->
            if (isAdded) {
                AppStyleHelper.applyProfileStyle(requireContext(), b)
            }
        }
    }

    /**
     * Turns the avatar spinner on, then fetches the profile. Success fills name, about and avatar;
     * failure hides the spinner and shows a toast.
     */
    private fun loadUserInfo() {
        val b = binding ?: return
        b.avatarLoaderPb.isVisible = true
        ServerChatsApi.getMyProfile(
            { me ->
                runUi {
                    // This shadows the field with a local non-null binding, captured once the
                    // callback reaches the UI thread.
                    val binding = binding ?: return@runUi
                    if (!isAdded) return@runUi
                    val username = me.username
                    // A blank or whitespace-only about, such as "  ", is shown as the default
                    // about string.
                    val about = me.about.ifBlank { getString(R.string.profile_about_default) }
                    val profileImage = me.profileImage
                    profileImageUpdatedAt = me.avatarUpdatedAt
                    currentProfileImageUrl = profileImage

                    binding.usernameTv.text = username
                    binding.aboutTv.text = about

                    if (profileImage.isNotEmpty()) {
                        Glide.with(this)
                            .load(profileImage)
                            .signature(ObjectKey(if (profileImageUpdatedAt > 0) profileImageUpdatedAt else profileImage))
                            .error(R.drawable.baseline_person_24)
                            .listener(object : RequestListener<Drawable> {
                                // Hide the avatar spinner once Glide finishes, whatever the outcome
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Drawable>,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    this@ProfileFragment.binding?.avatarLoaderPb?.isVisible = false
                                    // Returning false lets Glide carry on with its normal
                                    // handling, so the error drawable is still placed on failure.
                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Drawable,
                                    model: Any,
                                    target: Target<Drawable>?,
                                    dataSource: DataSource,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    this@ProfileFragment.binding?.avatarLoaderPb?.isVisible = false
                                    return false
                                }
                            })
                            .into(binding.profileImageView)
                    } else {
                        // With no image URL, Glide is skipped entirely: the spinner is hidden here
                        // and the placeholder icon is shown.
                        binding.avatarLoaderPb.isVisible = false
                        binding.profileImageView.setImageResource(R.drawable.baseline_person_24)
                    }
                }
            },
            { msg ->
                Log.e(TAG, "Profile load failed: $msg")
                // A failed fetch leaves the name and about views as they were and only hides the
                // spinner.
                runUi {
                    binding?.avatarLoaderPb?.isVisible = false
                    if (isAdded) {
                        Toast.makeText(requireContext(), getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        )
    }

    private fun selectImage() {
        val intent=Intent()
        intent.type="image/*"
        intent.action=Intent.ACTION_GET_CONTENT
        pickImageActivityResultLauncher.launch(intent)
    }

    /**
     * Needs both a picked Uri and a non-blank session email. Without either it returns silently,
     * before the spinner is shown.
     */
    private fun uploadImage() {
        val uri = filePath ?: return
        val myEmail = ServerSessionStore.getEmail(requireContext()).trim()
        if (myEmail.isBlank()) return
        binding?.avatarLoaderPb?.isVisible = true

        MediaManager.get()
            .upload(uri)
            .option("folder", "vibechat/profiles")
            .option("public_id", myEmail.replace(Regex("[^a-zA-Z0-9._-]"), "_") + "_" + System.currentTimeMillis())
            .unsigned(CLOUDINARY_UPLOAD_PRESET)
            .callback(object : UploadCallback {
                // Start, progress and reschedule events are ignored, so the spinner stays visible
                // until onSuccess or onError.
                override fun onStart(requestId: String?) = Unit

                override fun onProgress(requestId: String?, bytes: Long, totalBytes: Long) = Unit

                override fun onSuccess(requestId: String?, resultData: Map<*, *>?) {
                    val secureUrl = resultData?.get("secure_url")?.toString()
                    // An upload result without secure_url only hides the spinner; no toast tells
                    // the user.
                    if (secureUrl == null) {
                        runUi {
                            binding?.avatarLoaderPb?.isVisible = false
                        }
                        return
                    }
                    // The local time is sent as the avatar timestamp, but the values displayed
                    // afterwards come from the server's reply.
                    val now = System.currentTimeMillis()
                    ServerChatsApi.updateMyProfile(
                        profileImageUrl = secureUrl,
                        profileImageUpdatedAt = now,
                        onSuccess = { updated ->
                            runUi {
                                binding?.avatarLoaderPb?.isVisible = false
                                // The server's returned URL and timestamp replace local state, so
                                // the fullscreen viewer and the cache key match what was stored.
                                currentProfileImageUrl = updated.profileImage
                                profileImageUpdatedAt = updated.avatarUpdatedAt
                                binding?.let { b ->
                                    if (isAdded) {
                                        Glide.with(this@ProfileFragment)
                                            .load(currentProfileImageUrl)
                                            .signature(ObjectKey(if (profileImageUpdatedAt > 0) profileImageUpdatedAt else currentProfileImageUrl))
                                            .into(b.profileImageView)
                                    }
                                }
                                if (isAdded) {
                                    Toast.makeText(requireContext(), getString(R.string.photo_upload_complete), Toast.LENGTH_SHORT).show()
                                }
                            }
                        },
                        onError = { msg ->
                            Log.e(TAG, "Profile image update failed: $msg")
                            runUi {
                                binding?.avatarLoaderPb?.isVisible = false
                                if (isAdded) {
                                    Toast.makeText(requireContext(), getString(R.string.photo_upload_failed), Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    )
                }

                // Upload failure leaves the local preview in the image view, while
                // currentProfileImageUrl still holds the previous avatar.
                override fun onError(requestId: String?, error: ErrorInfo?) {
                    Log.e(TAG, "Upload failed: ${error?.description ?: "unknown"}")
                    runUi {
                        binding?.avatarLoaderPb?.isVisible = false
                        if (isAdded) {
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.photo_upload_failed),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }

                // A rescheduled upload is ignored, so the spinner stays on until a final success
                // or error arrives.
                override fun onReschedule(requestId: String?, error: ErrorInfo?) = Unit
            })
            .dispatch()
    }

    /**
     * Drops the block when the fragment is not added, and otherwise runs it on the UI thread;
     * runOnUiThread runs it at once if the caller is already there. Blocks still check binding,
     * because a fragment on the back stack can be added while its view is destroyed.
     */
    private fun runUi(block: Runnable) {
        if (!isAdded) return
        activity?.runOnUiThread(block)
    }

    private fun openProfileImageFullscreen() {
        if (!isAdded) return
        // Nothing opens until loadUserInfo or an upload has supplied a URL.
        if (currentProfileImageUrl.isEmpty()) return
        val intent = Intent(requireContext(), FullScreenImageActivity::class.java)
        intent.putExtra("imageUrl", currentProfileImageUrl)
        startActivity(intent)
    }

    /**
     * Opens an edit dialog built on the same layout as the username dialog, prefilled from the
     * on-screen about text with the cursor at the end.
     */
    private fun showEditAboutDialog() {
        if (!isAdded) return
        if (!ServerSessionStore.isLoggedIn(requireContext())) return
        val binding = binding ?: return

        val dialogView = layoutInflater.inflate(R.layout.dialog_profile_edit, null)
        val title = dialogView.findViewById<TextView>(R.id.profile_edit_title)
        val input = dialogView.findViewById<EditText>(R.id.profile_edit_input)
        val cancelBtn = dialogView.findViewById<TextView>(R.id.profile_edit_cancel_btn)
        val saveBtn = dialogView.findViewById<TextView>(R.id.profile_edit_save_btn)

        title.text = getString(R.string.edit_about_title)
        input.setText(binding.aboutTv.text)
        input.setSelection(input.text.length)

        val dialog = Dialog(requireContext())
        dialog.setContentView(dialogView)

        cancelBtn.setOnClickListener { dialog.dismiss() }
        saveBtn.setOnClickListener {
            // Empty or whitespace-only input is saved as the default about string rather than an
            // empty one.
            val newAbout = input.text?.toString()?.trim().orEmpty().ifEmpty {
                getString(R.string.profile_about_default)
            }
            ServerChatsApi.updateMyProfile(
                about = newAbout,
                onSuccess = { saved ->
                    runUi {
                        // The view shows what the server saved, not the typed text; a blank saved
                        // value falls back to the default.
                        this@ProfileFragment.binding?.aboutTv?.text = saved.about.ifBlank { getString(R.string.profile_about_default) }
                    }
                },
                onError = { msg ->
                    Log.e(TAG, "About update failed: $msg")
                    runUi {
                        if (isAdded) {
                            Toast.makeText(requireContext(), getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            )
            // The dialog closes as soon as the request is sent. A failure shows up only as a
            // toast, and the view keeps its old text.
            dialog.dismiss()
        }

        dialog.show()
        VibeDialogStyler.style(dialog)
    }

    private fun showSettingsDialog() {
        if (!isAdded) return
        startActivity(Intent(requireContext(), SettingsActivity::class.java))
    }

    /**
     * Builds the label from versionName and the long version code; for example "1.2" and 15 are
     * passed into the version_format string. A missing versionName becomes "", and any exception
     * yields an empty label.
     */
    private fun getVersionLabel(): String {
        if (!isAdded) return ""
        return try {
            val packageInfo = requireContext().packageManager.getPackageInfo(
                requireContext().packageName,
                0
            )
            val versionName = packageInfo.versionName ?: ""
            // PackageInfoCompat returns the long version code on every API level, including those
            // before getLongVersionCode existed.
            val versionCode = PackageInfoCompat.getLongVersionCode(packageInfo)
            getString(R.string.version_format, versionName, versionCode)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Follows the same flow as the about dialog, with a length check added before sending.
     */
    private fun showEditUsernameDialog() {
        if (!isAdded) return
        if (!ServerSessionStore.isLoggedIn(requireContext())) return
        val binding = binding ?: return

        val dialogView = layoutInflater.inflate(R.layout.dialog_profile_edit, null)
        val title = dialogView.findViewById<TextView>(R.id.profile_edit_title)
        val input = dialogView.findViewById<EditText>(R.id.profile_edit_input)
        val cancelBtn = dialogView.findViewById<TextView>(R.id.profile_edit_cancel_btn)
        val saveBtn = dialogView.findViewById<TextView>(R.id.profile_edit_save_btn)

        title.text = getString(R.string.edit_username_title)
        input.setText(binding.usernameTv.text)
        input.setSelection(input.text.length)

        val dialog = Dialog(requireContext())
        dialog.setContentView(dialogView)

        cancelBtn.setOnClickListener { dialog.dismiss() }
        saveBtn.setOnClickListener {
            val newUsername = input.text?.toString()?.trim().orEmpty()
            // The length is counted after trimming, so "  ab " becomes "ab" and is rejected. The
            // dialog stays open and no request is sent.
            if (newUsername.length < 3) {
                Toast.makeText(requireContext(), getString(R.string.username_too_short_error), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            ServerChatsApi.updateMyProfile(
                username = newUsername,
                onSuccess = { saved ->
                    runUi {
                        // Shows the username the server returned, which may differ from the typed
                        // value.
                        this@ProfileFragment.binding?.usernameTv?.text = saved.username
                    }
                },
                onError = { msg ->
                    Log.e(TAG, "Username update failed: $msg")
                    runUi {
                        if (isAdded) {
                            Toast.makeText(requireContext(), getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            )
            dialog.dismiss()
        }

        dialog.show()
        VibeDialogStyler.style(dialog)
    }

    /**
     * Unregisters the download receiver and clears binding. An exception from unregistering is
     * swallowed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        downloadReceiver?.let {
            try {
                requireContext().unregisterReceiver(it)
            } catch (e: Exception) {
                // Already unregistered or fragment detached
            }
        }
        downloadReceiver = null
        // Nulling binding makes any later runUi block or Glide listener skip its view updates.
        binding = null
    }

    private fun downloadTestApk() {
        if (!isAdded) return
        // The fixed source URL is passed through ChatHttpClients.route before DownloadManager
        // receives it.
        val apkUrl = "https://203.0.113.10/test/app-test.apk"
        // installApk rebuilds the same path from this literal name, so the two must stay
        // identical.
        val fileName = "vibechat-test.apk"

        Toast.makeText(requireContext(), getString(R.string.downloading_apk), Toast.LENGTH_SHORT).show()
        // An earlier file at this name would make DownloadManager save under another name, and the
        // stale one would be installed.
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName).delete()

        // The server setting, when set, points the download at this machine instead.
        val request = DownloadManager.Request(Uri.parse(ChatHttpClients.route(apkUrl.toHttpUrl()).toString())).apply {
            setTitle("VibeChat Test APK")
            setDescription("Скачивание тестовой версии приложения")
            // The system notification stays visible after the download completes.
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            setMimeType("application/vnd.android.package-archive")
        }

        val downloadManager = requireContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // downloadId is set before the receiver exists, so the receiver can only match this
        // download.
        downloadId = downloadManager.enqueue(request)
        // Only the latest download's receiver stays registered, so one install prompt follows it.
        downloadReceiver?.let { requireContext().unregisterReceiver(it) }

        // ACTION_DOWNLOAD_COMPLETE fires for every DownloadManager download, so the id check keeps
        // other apps' and older downloads from triggering an install.
        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) ?: -1
                if (id == downloadId) {
                    runUi {
                        if (isAdded) {
                            Toast.makeText(requireContext(), getString(R.string.apk_download_complete), Toast.LENGTH_SHORT).show()
                            installApk()
                        }
                    }
                }
            }
        }

        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED; older versions use
        // the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(
                downloadReceiver,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            @Suppress("DEPRECATION")
            requireContext().registerReceiver(
                downloadReceiver,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            )
        }
    }

    /**
     * Rebuilds the download path, shows a failure toast if the file is missing, and otherwise
     * hands it to the system installer through a content Uri.
     */
    private fun installApk() {
        if (!isAdded) return
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "vibechat-test.apk")
        if (!file.exists()) {
            Toast.makeText(requireContext(), getString(R.string.apk_download_failed), Toast.LENGTH_SHORT).show()
            return
        }

        // The authority must match a FileProvider declared for this app whose paths cover the
        // Downloads file; otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            requireContext(),
            "${requireContext().packageName}.fileprovider",
            file
        )

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Without the read grant, the installer could not open the content Uri.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The new-task flag lets the installer start from a context outside a normal activity
            // task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // Errors such as having no activity for the install intent are logged and reported with
        // the same failure toast.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start APK install", e)
            Toast.makeText(requireContext(), getString(R.string.apk_download_failed), Toast.LENGTH_SHORT).show()
        }
    }

}
