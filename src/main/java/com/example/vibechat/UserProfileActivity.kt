/*
 * Fills a profile header from intent extras alone, with no request of its own beyond Glide
 * fetching the avatar image.
 */
package com.example.vibechat

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.example.vibechat.databinding.ActivityUserProfileBinding

/** Read-only profile of another user, opened from the admin user search. */
class UserProfileActivity : AppCompatActivity() {

    private lateinit var binding: ActivityUserProfileBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUserProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val email = intent.getStringExtra("userEmail").orEmpty()
        val username = intent.getStringExtra("username").orEmpty()
        val profileImage = intent.getStringExtra("profileImage").orEmpty()
        // Defaults to 0 when the extra is absent, and that value selects the URL-keyed cache entry
        // below.
        val updatedAt = intent.getLongExtra("profileImageUpdatedAt", 0L)

        binding.backBtn.setOnClickListener { finish() }
        // A blank username falls back to the text before "@" in the email, so "sam@host" shows
        // "sam". An email without "@" is shown whole.
        binding.profileNameTv.text = username.ifBlank { email.substringBefore("@") }
        binding.profileEmailTv.text = email

        // Without an update time, the URL itself is the cache key, so a cached picture is reused
        // until the URL changes.
        if (profileImage.isNotBlank()) {
            // The update time keys the cached picture, so a changed avatar is loaded again.
            Glide.with(this)
                .load(profileImage)
                .signature(ObjectKey(if (updatedAt > 0) updatedAt else profileImage))
                .placeholder(R.drawable.baseline_person_24)
                .error(R.drawable.baseline_person_24)
                .into(binding.profileAvatarIv)
        } else {
            // With no URL, the default person icon is set directly and Glide is not involved.
            binding.profileAvatarIv.setImageResource(R.drawable.baseline_person_24)
        }
    }
}
