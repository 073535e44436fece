/*
 * Runs one chat thread: it shows messages, sends text, images, GIFs and voice notes, and starts
 * calls. The list shown is serverRows followed by pendingRows. loadMessages fills serverRows from
 * the local cache and the server, loadPendingRows fills pendingRows from the offline queue
 * database, and render merges them and scrolls when needed. While the screen is resumed, a handler
 * reloads both on a timer. Each send path either queues offline and re-reads the pending rows, or
 * posts to the server and reloads. Recording and playback each keep one live MediaRecorder or
 * MediaPlayer in fields.
 */
package com.example.vibechat

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.cloudinary.android.MediaManager
import com.example.vibechat.cache.CachedMessage
import com.example.vibechat.cache.MessagesCacheHelper
import com.example.vibechat.chats.ServerChatsApi
import com.example.vibechat.databinding.ActivityChatBinding
import com.example.vibechat.databinding.DialogGifPickerBinding
import com.example.vibechat.queue.OfflineQueueManager
import com.example.vibechat.queue.PendingMessageEntity
import com.example.vibechat.queue.PendingMessagesDb
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Started with the EXTRA_ keys below; missing extras become empty strings.
 */
class ChatActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_CHAT_ID = "chatId"
        const val EXTRA_CHAT_NAME = "chatName"
        const val EXTRA_CHAT_EMAIL = "chatEmail"
        const val EXTRA_CHAT_PROFILE_IMAGE = "chatProfileImage"

        private const val TAG = "ChatActivity"
        /**
         * Four seconds between background reloads while the screen is resumed.
         */
        private const val REFRESH_INTERVAL_MS = 4000L
        // Queue inserts run on OfflineQueueManager's executor, so the pending list is re-read a
        // moment later.
        private const val PENDING_REFRESH_DELAY_MS = 300L
    }

    private lateinit var binding: ActivityChatBinding
    private lateinit var messagesAdapter: ChatMessagesAdapter
    private val refreshHandler = Handler(Looper.getMainLooper())
    private var refreshRunnable: Runnable? = null

    private var chatId = ""
    private var chatName = ""
    private var chatEmail = ""
    private var chatProfileImage = ""

    /**
     * serverRows and pendingRows are replaced whole by their loaders. renderedRows is what the
     * adapter last received, kept to skip identical resubmits.
     */
    private var serverRows: List<ChatMessageRow> = emptyList()
    private var pendingRows: List<ChatMessageRow> = emptyList()
    private var renderedRows: List<ChatMessageRow> = emptyList()
    // Once the server answered, cached rows no longer replace what is shown.
    private var hasServerMessages = false
    /**
     * Set by sends and by growth of the list; render scrolls once and then clears it.
     */
    private var forceScroll = false

    private var recorder: MediaRecorder? = null
    private var recordingFile: File? = null
    private var recordingStartedAt = 0L
    /**
     * The single voice player. playingUrl names its source, so a second tap on the same message
     * stops it.
     */
    private var player: MediaPlayer? = null
    private var playingUrl: String? = null

    /**
     * The picker returns null when the user backs out, and then nothing is sent.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) sendImage(uri)
    }

    /**
     * A granted permission goes straight into recording, so the user need not tap again.
     */
    private val requestRecordAudio = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            startRecording()
        } else {
            Toast.makeText(this, R.string.chat_screen_record_permission_denied, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)

        chatId = intent.getStringExtra(EXTRA_CHAT_ID).orEmpty()
        chatName = intent.getStringExtra(EXTRA_CHAT_NAME).orEmpty()
        chatEmail = intent.getStringExtra(EXTRA_CHAT_EMAIL).orEmpty()
        chatProfileImage = intent.getStringExtra(EXTRA_CHAT_PROFILE_IMAGE).orEmpty()

        binding.chatNameTv.text = chatName.ifBlank { chatEmail }
        if (chatProfileImage.isNotBlank()) {
            Glide.with(this)
                .load(chatProfileImage)
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .into(binding.chatAvatarIv)
        } else {
            binding.chatAvatarIv.setImageResource(R.drawable.default_avatar)
        }

        messagesAdapter = ChatMessagesAdapter { url -> toggleVoicePlayback(url) }
        // stackFromEnd keeps short threads at the bottom, near the input.
        binding.messagesRv.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        binding.messagesRv.adapter = messagesAdapter

        binding.backBtn.setOnClickListener { finish() }
        binding.callBtn.setOnClickListener { startCall() }
        binding.sendBtn.setOnClickListener { sendText() }
        // The keyboard's send key works like the button; other actions fall through to default
        // handling.
        binding.messageEt.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendText()
                true
            } else {
                false
            }
        }
        binding.imageBtn.setOnClickListener { pickImage.launch("image/*") }
        binding.voiceBtn.setOnClickListener { onVoiceClicked() }
        binding.gifBtn.setOnClickListener { showGifPicker() }
    }

    override fun onResume() {
        super.onResume()
        // Loaded on every resume, so a return from another screen shows fresh messages at once
        // instead of after the first tick.
        loadMessages()
        startRefreshLoop()
    }

    override fun onPause() {
        super.onPause()
        stopRefreshLoop()
        // Leaving the screen while recording throws the recording away.
        cancelRecording()
    }

    override fun onDestroy() {
        // Playback stops only here, so a voice note keeps playing while the screen is paused.
        stopRefreshLoop()
        stopVoicePlayback()
        super.onDestroy()
    }

    // ---- Messages ----

    private fun loadMessages() {
        // Read on each call and trimmed, because ownership is matched against it on every load.
        val myEmail = ServerSessionStore.getEmail(this).trim()
        lifecycleScope.launch {
            // Errors are only logged, so a failed reload leaves the current rows on screen.
            MessagesCacheHelper.loadMessages(
                context = applicationContext,
                chatId = chatId,
                onCacheLoaded = { cached ->
                    runOnUiThread {
                        if (isDestroyed || hasServerMessages) return@runOnUiThread
                        // The cache returns newest first.
                        serverRows = cached.reversed().map { it.toRow() }
                        render()
                    }
                },
                onServerLoaded = { items ->
                    runOnUiThread {
                        if (isDestroyed) return@runOnUiThread
                        hasServerMessages = true
                        serverRows = items.map { it.toRow(myEmail) }
                        render()
                    }
                },
                onError = { e -> Log.d(TAG, "loadMessages failed: ${e.message}") }
            )
        }
        // Pending rows are re-read on every load, so the periodic refresh also picks up queue
        // changes.
        loadPendingRows()
    }

    private fun loadPendingRows() {
        val owner = ServerSessionStore.getEmail(this).trim()
        lifecycleScope.launch {
            // The queue database is read off the main thread, and the result is applied back on
            // it.
            val rows = withContext(Dispatchers.IO) {
                PendingMessagesDb.get(applicationContext).pendingMessageDao().getByOwnerAndChat(owner, chatId)
            }
            pendingRows = rows.map { it.toRow() }
            render()
        }
    }

    private fun refreshPendingLater() {
        // Example: a text queued at t=0 is read back at t=300 ms, and the list then scrolls to it.
        refreshHandler.postDelayed({
            if (isDestroyed) return@postDelayed
            forceScroll = true
            loadPendingRows()
        }, PENDING_REFRESH_DELAY_MS)
    }

    private fun render() {
        // Pending rows always follow server rows, so queued messages sit at the bottom.
        val rows = serverRows + pendingRows
        // Equal lists skip the adapter, so a refresh tick with nothing new causes no resubmit and
        // no scroll.
        if (rows != renderedRows) {
            // Example: 12 rows shown and 13 arrive, so the list scrolls. If 13 are shown and 12
            // arrive, it does not scroll unless forced.
            val grew = rows.size > renderedRows.size
            renderedRows = rows
            messagesAdapter.submit(rows)
            if (grew) forceScroll = true
        }
        if (forceScroll) scrollToBottom()
        forceScroll = false
    }

    private fun scrollToBottom() {
        val count = messagesAdapter.itemCount
        // An empty list has no position to scroll to.
        if (count > 0) binding.messagesRv.scrollToPosition(count - 1)
    }

    private fun startRefreshLoop() {
        // This guard stops a repeated resume from starting a second loop.
        if (refreshRunnable != null) return
        refreshRunnable = object : Runnable {
            override fun run() {
                if (isDestroyed) return
                loadMessages()
                // Reposts itself. The first tick comes one interval after resume, because onResume
                // has already loaded.
                refreshHandler.postDelayed(this, REFRESH_INTERVAL_MS)
            }
        }
        refreshHandler.postDelayed(refreshRunnable!!, REFRESH_INTERVAL_MS)
    }

    private fun stopRefreshLoop() {
        val task = refreshRunnable ?: return
        refreshHandler.removeCallbacks(task)
        refreshRunnable = null
    }

    /**
     * isOwn compares the sender with the trimmed session email, ignoring case.
     */
    private fun ServerChatsApi.ServerMessageItem.toRow(myEmail: String) = ChatMessageRow(
        id = id,
        type = messageType,
        text = text.orEmpty(),
        attachmentUrl = attachmentUrl,
        voiceDuration = voiceDuration,
        isOwn = ownerEmail.equals(myEmail, ignoreCase = true)
    )

    // The cache keeps no voice duration.
    private fun CachedMessage.toRow() = ChatMessageRow(
        id = messageId,
        type = messageType,
        text = text.orEmpty(),
        attachmentUrl = attachmentUrl,
        voiceDuration = 0L,
        isOwn = isOwn
    )

    /**
     * Pending rows point at the local URI so the item can show before upload. A status of "FAILED"
     * marks a row failed; any other status leaves it just pending.
     */
    private fun PendingMessageEntity.toRow() = ChatMessageRow(
        id = localId,
        type = type,
        text = text.orEmpty(),
        attachmentUrl = localUri,
        voiceDuration = voiceDuration,
        isOwn = true,
        isPending = true,
        isFailed = status == "FAILED"
    )

    // ---- Sending ----

    private fun sendText() {
        // Whitespace-only input is dropped.
        val text = binding.messageEt.text?.toString()?.trim().orEmpty()
        if (text.isEmpty()) return
        // Offline, the text goes to the queue, the field is cleared at once and the pending list
        // is re-read shortly after.
        if (!ChatNetworkUtils.isNetworkAvailable(this)) {
            OfflineQueueManager.enqueueText(applicationContext, chatId, text)
            binding.messageEt.setText("")
            Toast.makeText(this, R.string.chat_screen_queued_offline, Toast.LENGTH_SHORT).show()
            refreshPendingLater()
            return
        }
        // Disabled until the server answers so a double tap cannot send twice. The field is
        // cleared only on success, keeping failed text for another try.
        binding.sendBtn.isEnabled = false
        sendToServer(text = text) { ok ->
            binding.sendBtn.isEnabled = true
            if (ok) binding.messageEt.setText("")
        }
    }

    /**
     * Sends one message; [onDone] runs on the UI thread with the outcome, then the list reloads.
     */
    private fun sendToServer(
        text: String = "",
        imageUrl: String? = null,
        voiceUrl: String? = null,
        voiceDuration: Long = 0L,
        gifUrl: String? = null,
        onDone: (Boolean) -> Unit = {},
    ) {
        // The message date is stamped on the device at send time.
        ServerChatsApi.sendMessage(
            chatId = chatId,
            text = text,
            date = ChatDateTimeUtils.nowMessageDate(),
            imageUrl = imageUrl,
            voiceUrl = voiceUrl,
            voiceDuration = voiceDuration,
            gifUrl = gifUrl,
            onSuccess = { _ ->
                runOnUiThread {
                    if (isDestroyed) return@runOnUiThread
                    // onDone runs before the reload so the caller's controls update first;
                    // forceScroll then brings the new message into view.
                    onDone(true)
                    forceScroll = true
                    loadMessages()
                }
            },
            onError = { error ->
                runOnUiThread {
                    if (isDestroyed) return@runOnUiThread
                    onDone(false)
                    // The server's error text is shown inside the failure message.
                    Toast.makeText(this, getString(R.string.chat_screen_send_failed, error), Toast.LENGTH_SHORT).show()
                }
            }
        )
    }

    private fun sendImage(uri: Uri) {
        // Offline, the image's URI string goes to the queue instead of being uploaded.
        if (!ChatNetworkUtils.isNetworkAvailable(this)) {
            OfflineQueueManager.enqueueImage(applicationContext, chatId, uri.toString())
            Toast.makeText(this, R.string.chat_screen_queued_offline, Toast.LENGTH_SHORT).show()
            refreshPendingLater()
            return
        }
        // Online, the image is first uploaded through Cloudinary's MediaManager, and only the
        // returned secure URL is sent as the message.
        MediaManager.get().upload(uri)
            .callback(
                ChatUploadCallbacks.create(
                    { _ ->
                        runOnUiThread {
                            Toast.makeText(this, R.string.chat_screen_sending_image, Toast.LENGTH_SHORT).show()
                        }
                    },
                    { _, result ->
                        val url = result?.get(ChatGifConstants.KEY_SECURE_URL)?.toString()
                        runOnUiThread {
                            if (url != null) {
                                sendToServer(imageUrl = url)
                            } else {
                                Toast.makeText(this, R.string.chat_screen_image_failed, Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                    { _, _ ->
                        runOnUiThread {
                            Toast.makeText(this, R.string.chat_screen_image_failed, Toast.LENGTH_SHORT).show()
                        }
                    }
                )
            )
            .dispatch()
    }

    // ---- Voice ----

    private fun onVoiceClicked() {
        // A second tap while recording stops and sends.
        if (recorder != null) {
            stopRecordingAndSend()
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestRecordAudio.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        startRecording()
    }

    private fun startRecording() {
        if (recorder != null) return
        // The timestamped name in cacheDir gives each recording its own file.
        val file = File(cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        // From Android 12 (S) the constructor takes a context, and the no-argument one is
        // deprecated there.
        val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(this)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        // MediaRecorder needs this order (source, format, encoder settings, output file, prepare,
        // start) and throws if it is broken.
        try {
            mediaRecorder.setAudioSource(ChatRecorderConstants.AUDIO_SOURCE)
            mediaRecorder.setOutputFormat(ChatRecorderConstants.OUTPUT_FORMAT)
            mediaRecorder.setAudioEncoder(ChatRecorderConstants.AUDIO_ENCODER)
            mediaRecorder.setAudioEncodingBitRate(ChatRecorderConstants.AUDIO_ENCODING_BIT_RATE)
            mediaRecorder.setAudioSamplingRate(ChatRecorderConstants.AUDIO_SAMPLING_RATE)
            mediaRecorder.setOutputFile(file.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
        } catch (e: Exception) {
            Log.e(TAG, "startRecording failed", e)
            mediaRecorder.release()
            file.delete()
            Toast.makeText(this, R.string.chat_screen_record_failed, Toast.LENGTH_SHORT).show()
            return
        }
        // Fields are set only after start succeeded, so a non-null recorder always means a live
        // recording.
        recorder = mediaRecorder
        recordingFile = file
        recordingStartedAt = SystemClock.elapsedRealtime()
        binding.voiceBtn.setText(R.string.chat_screen_voice_stop)
        Toast.makeText(this, R.string.chat_screen_recording, Toast.LENGTH_SHORT).show()
    }

    /** Stops the recorder; returns the file when the recording is usable. */
    private fun finishRecorder(): File? {
        val mediaRecorder = recorder ?: return null
        val file = recordingFile
        // Fields are cleared before stop, so the screen leaves the recording state even if stop
        // throws.
        recorder = null
        recordingFile = null
        binding.voiceBtn.setText(R.string.chat_screen_voice_record)
        val stopped = try {
            // stop throws a RuntimeException when no audio was captured, for example after a very
            // quick second tap. The file is then unusable and is deleted.
            mediaRecorder.stop()
            true
        } catch (e: RuntimeException) {
            Log.e(TAG, "stopRecording failed", e)
            false
        }
        // Released in both outcomes so the microphone is freed.
        mediaRecorder.release()
        if (!stopped) {
            file?.delete()
            return null
        }
        return file
    }

    private fun cancelRecording() {
        if (recorder == null) return
        // Deletes the file when stop succeeded; a failed stop has already deleted it.
        finishRecorder()?.delete()
    }

    private fun stopRecordingAndSend() {
        // Measured before stopping. Example: started at 50,000 ms and stopped at 53,400 ms gives a
        // 3,400 ms note.
        val durationMs = SystemClock.elapsedRealtime() - recordingStartedAt
        val file = finishRecorder()
        if (file == null) {
            Toast.makeText(this, R.string.chat_screen_record_failed, Toast.LENGTH_SHORT).show()
            return
        }
        // The upload flow receives the file, the duration, callbacks for scrolling, reloading and
        // cleanup, and the function it uses to post the message.
        ChatVoiceUploadFlow.upload(
            activity = this,
            fileUri = Uri.fromFile(file),
            duration = durationMs,
            chatId = chatId,
            onForceScroll = Runnable {
                forceScroll = true
                scrollToBottom()
            },
            onRefresh = Runnable { loadMessages() },
            // The queue has its own copy and the upload is finished by the time this runs.
            onCleanup = Runnable { file.delete() },
            sendMessage = ChatVoiceUploadFlow.SendMessageFunc { targetChatId, message, date, imageUrl, voiceUrl, voiceDuration, gifUrl ->
                val localId = UUID.randomUUID().toString()
                ServerChatsApi.sendMessage(
                    chatId = targetChatId,
                    text = message,
                    date = date,
                    imageUrl = imageUrl,
                    voiceUrl = voiceUrl,
                    voiceDuration = voiceDuration,
                    gifUrl = gifUrl,
                    onSuccess = { _ ->
                        runOnUiThread {
                            if (isDestroyed) return@runOnUiThread
                            forceScroll = true
                            loadMessages()
                        }
                    },
                    onError = { error ->
                        runOnUiThread {
                            if (isDestroyed) return@runOnUiThread
                            Toast.makeText(this, getString(R.string.chat_screen_send_failed, error), Toast.LENGTH_SHORT).show()
                        }
                    }
                )
                localId
            }
        )
    }

    /** Plays a voice message; pressing the one that is playing stops it. */
    private fun toggleVoicePlayback(url: String) {
        if (url == playingUrl) {
            stopVoicePlayback()
            return
        }
        // Any other note that is playing is stopped first, so only one player exists.
        stopVoicePlayback()
        val mediaPlayer = MediaPlayer()
        try {
            mediaPlayer.setDataSource(url)
            // prepareAsync does not block, so playback begins from the prepared callback.
            mediaPlayer.setOnPreparedListener { it.start() }
            // The identity check stops a stale player's callback from stopping a newer one.
            mediaPlayer.setOnCompletionListener { if (it === player) stopVoicePlayback() }
            mediaPlayer.setOnErrorListener { mp, _, _ ->
                if (mp === player) stopVoicePlayback()
                Toast.makeText(this, R.string.chat_screen_play_failed, Toast.LENGTH_SHORT).show()
                // Returning true marks the error as handled, so no completion callback follows.
                true
            }
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            Log.e(TAG, "playback failed", e)
            mediaPlayer.release()
            Toast.makeText(this, R.string.chat_screen_play_failed, Toast.LENGTH_SHORT).show()
            return
        }
        // Fields are set only after prepareAsync was accepted; a throwing setDataSource leaves
        // them unchanged.
        player = mediaPlayer
        playingUrl = url
        messagesAdapter.setPlayingUrl(url)
    }

    private fun stopVoicePlayback() {
        player?.release()
        player = null
        // The adapter is notified only when a note was actually playing.
        if (playingUrl != null) {
            playingUrl = null
            messagesAdapter.setPlayingUrl(null)
        }
    }

    // ---- Call ----

    private fun startCall() {
        val myEmail = ServerSessionStore.getEmail(this).trim()
        // Disabled while the session is created, so a double tap does not start two calls.
        binding.callBtn.isEnabled = false
        ServerCallApi.startCall(
            chatId = chatId,
            callerEmail = myEmail,
            calleeEmail = chatEmail,
            callerName = ServerSessionStore.getUsername(this) ?: myEmail,
            callerImage = "",
            onSuccess = { session ->
                runOnUiThread {
                    if (isDestroyed) return@runOnUiThread
                    binding.callBtn.isEnabled = true
                    // The other person's name and image go in the callerName and callerImage
                    // extras, since CallActivity shows those as the other party.
                    startActivity(
                        Intent(this, CallActivity::class.java).apply {
                            putExtra("chatId", chatId)
                            putExtra("sessionId", session.id)
                            putExtra("callerName", chatName)
                            putExtra("callerImage", chatProfileImage)
                            putExtra("otherEmail", chatEmail)
                            putExtra("isCaller", true)
                        }
                    )
                }
            },
            onError = { error ->
                runOnUiThread {
                    if (isDestroyed) return@runOnUiThread
                    binding.callBtn.isEnabled = true
                    Toast.makeText(this, getString(R.string.chat_screen_call_failed, error), Toast.LENGTH_SHORT).show()
                }
            }
        )
    }

    // ---- GIF ----

    private fun showGifPicker() {
        val dialogBinding = DialogGifPickerBinding.inflate(layoutInflater)
        val dialog = AlertDialog.Builder(this).setView(dialogBinding.root).create()
        // Picking a GIF closes the dialog and sends its URL as a message.
        val gifAdapter = GifAdapter { url ->
            dialog.dismiss()
            sendToServer(gifUrl = url)
        }
        dialogBinding.gifResultsRv.layoutManager = GridLayoutManager(this, 3)
        dialogBinding.gifResultsRv.adapter = gifAdapter

        var query = ""
        // query, limit and generation live in this call, so each opened dialog has its own search
        // state.
        var limit = ChatGifConstants.GIF_INITIAL_LIMIT_PER_PROVIDER
        // Only the newest search may fill the grid.
        var generation = 0

        fun runSearch() {
            if (query.isBlank()) return
            // Example: search A gets generation 1, then B gets 2. A's late answer sees 1 ≠ 2 and
            // is dropped.
            val requestGeneration = ++generation
            // More stays disabled while a search runs. The answer re-enables it only if there were
            // results and the limit can still grow.
            dialogBinding.gifMoreBtn.isEnabled = false
            dialogBinding.gifStatusTv.visibility = View.VISIBLE
            dialogBinding.gifStatusTv.setText(R.string.chat_gif_searching)
            ChatGifSearch.search(query, limit) { urls ->
                runOnUiThread {
                    if (requestGeneration != generation || isDestroyed) return@runOnUiThread
                    gifAdapter.submit(urls)
                    if (urls.isEmpty()) {
                        dialogBinding.gifStatusTv.setText(R.string.chat_gif_empty)
                    } else {
                        dialogBinding.gifStatusTv.visibility = View.GONE
                    }
                    dialogBinding.gifMoreBtn.isEnabled =
                        urls.isNotEmpty() && limit < ChatGifConstants.GIF_MAX_LIMIT_PER_PROVIDER
                }
            }
        }

        fun startNewSearch() {
            query = dialogBinding.gifSearchEt.text?.toString()?.trim().orEmpty()
            // A new query restarts at the first page size.
            limit = ChatGifConstants.GIF_INITIAL_LIMIT_PER_PROVIDER
            runSearch()
        }

        dialogBinding.gifSearchBtn.setOnClickListener { startNewSearch() }
        dialogBinding.gifSearchEt.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                startNewSearch()
                true
            } else {
                false
            }
        }
        dialogBinding.gifMoreBtn.setOnClickListener {
            if (limit < ChatGifConstants.GIF_MAX_LIMIT_PER_PROVIDER) {
                // More re-runs the same query with a larger limit, replacing the grid with the
                // bigger list instead of appending to it.
                limit = ChatGifSearch.nextLimit(limit)
                runSearch()
            }
        }
        dialog.show()
    }

    /**
     * Grid adapter for the dialog; submit replaces the whole list and rebinds every cell.
     */
    private class GifAdapter(
        private val onPick: (String) -> Unit,
    ) : RecyclerView.Adapter<GifAdapter.Holder>() {

        class Holder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

        private val urls = mutableListOf<String>()

        fun submit(newUrls: List<String>) {
            urls.clear()
            urls.addAll(newUrls)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = urls.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            // Cells are 100 dp tall with 2 dp padding; at density 2.0 that is 200 px and 4 px.
            val size = (parent.resources.displayMetrics.density * 100).toInt()
            val padding = (parent.resources.displayMetrics.density * 2).toInt()
            val imageView = ImageView(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size)
                scaleType = ImageView.ScaleType.CENTER_CROP
                setPadding(padding, padding, padding, padding)
            }
            return Holder(imageView)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val url = urls[position]
            Glide.with(holder.imageView).load(url).into(holder.imageView)
            // The listener is set on every bind so a recycled cell sends its current URL.
            holder.imageView.setOnClickListener { onPick(url) }
        }
    }
}
