/*
 * Displays one image URL full screen with Glide and closes on any tap, on the image or on its
 * background.
 */
package com.example.vibechat

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.example.vibechat.databinding.ActivityFullScreenImageBinding

/**
 * Shows the "imageUrl" extra over the whole screen; a tap closes it.
 */
class FullScreenImageActivity : AppCompatActivity() {

    private lateinit var binding: ActivityFullScreenImageBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFullScreenImageBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val imageUrl = intent.getStringExtra("imageUrl").orEmpty()
        // orEmpty turns a missing extra into "", so an absent URL and a blank URL both finish at
        // once, before Glide is asked to load anything.
        if (imageUrl.isBlank()) {
            finish()
            return
        }
        Glide.with(this).load(imageUrl).into(binding.fullScreenImageIv)

        binding.root.setOnClickListener { finish() }
        binding.fullScreenImageIv.setOnClickListener { finish() }
    }
}
