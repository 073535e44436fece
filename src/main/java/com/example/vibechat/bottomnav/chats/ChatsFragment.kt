/*
 * Shows the signed-in user's chat list, filtered by archive state and a search query, with pinned
 * chats first, then newest first. ChatsCacheHelper.loadChats delivers chats through three
 * callbacks: two carry chat lists and one carries a failure. The list callbacks replace the shared
 * allChats list, and renderChats builds the visible list and a new adapter from it. While the
 * fragment is resumed, a main-thread handler repeats the load every 4 seconds; onPause and
 * onDestroyView stop it. A status banner reports connection state, and lastConnectionStatus
 * carries that state between callbacks.
 */
package com.example.vibechat.bottomnav.chats

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.example.vibechat.AdminChatActivity
import com.example.vibechat.AppStyleHelper
import com.example.vibechat.ChatInsetsUiUtils
import com.example.vibechat.R
import com.example.vibechat.ServerSessionStore
import com.example.vibechat.VibePressEffectUtils
import com.example.vibechat.cache.ChatsCacheHelper
import com.example.vibechat.chats.Chat
import com.example.vibechat.chats.ChatStateStore
import com.example.vibechat.chats.ChatsAdapter
import com.example.vibechat.databinding.FragmentChatsBinding
import kotlinx.coroutines.launch
import java.time.Instant
import java.util.Locale

class ChatsFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; every callback checks it before
     * touching views.
     */
    private var binding: FragmentChatsBinding? = null
    private var showArchived = false
    /**
     * Master list from the latest load plus archived local chats kept by the merge; renderChats
     * only filters and sorts a copy of it.
     */
    private val allChats = mutableListOf<Chat>()
    /**
     * Stored already normalized, so it is matched against normalized chat names.
     */
    private var searchQuery: String = ""
    private val refreshHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null while a refresh is scheduled, which keeps startChatsRefreshLoop from scheduling a
     * second loop.
     */
    private var refreshRunnable: Runnable? = null
    /**
     * Empty means the banner is hidden or was cleared; otherwise it is one of the status keys
     * handled in updateConnectionStatus.
     */
    private var lastConnectionStatus = ""
    /**
     * Stays true until a server-list or error callback runs, so a non-empty first list only shows
     * "waiting" before that.
     */
    private var isFirstLoad = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentChatsBinding.inflate(inflater, container, false)
        binding = b
        AppStyleHelper.applyChatsStyle(requireContext(), b)
        ChatInsetsUiUtils.applyTopSystemInset(b.root)

        b.archivedToggleTv.setOnClickListener {
            showArchived = !showArchived
            renderChats()
        }
        b.contactAdminTv.setOnClickListener {
            openSupportChat()
        }
        b.chatsSearchEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each keystroke normalizes the text and re-renders immediately, with no debounce.
                searchQuery = normalize(s?.toString().orEmpty())
                renderChats()
            }

            override fun afterTextChanged(s: Editable?) = Unit
        })

        // onResume also calls the loader, so a freshly created view triggers two loads.
        loadChats()
        VibePressEffectUtils.install(b.root)
        return b.root
    }

    override fun onResume() {
        super.onResume()
        val b = binding ?: return
        if (!isAdded) return
        AppStyleHelper.applyChatsStyle(requireContext(), b)
        loadChatsFromServerOrFallback()
        startChatsRefreshLoop()
    }

    override fun onPause() {
        super.onPause()
        stopChatsRefreshLoop()
    }

    private fun loadChats() {
        loadChatsFromServerOrFallback()
    }

    private fun loadChatsFromServerOrFallback() {
        // The work runs in the fragment's lifecycleScope, not the view's, so callbacks can arrive
        // after the view is gone; each one checks isAdded and binding first.
        lifecycleScope.launch {
            ChatsCacheHelper.loadChats(
                requireContext(),
                { chats ->
                    if (!isAdded || binding == null) return@loadChats
                    // Posting to the UI thread keeps allChats and the views on the main thread,
                    // whatever thread the callback runs on.
                    requireActivity().runOnUiThread {
                        val ownerKey = currentStateOwnerKey()
                        val merged = mergeServerChatsWithArchivedLocal(chats, ownerKey)
                        allChats.clear()
                        allChats.addAll(merged)
                        renderChats()
                        if (isFirstLoad && chats.isNotEmpty()) {
                            updateConnectionStatus("waiting")
                        }
                    }
                },
                { chats ->
                    if (!isAdded || binding == null) return@loadChats
                    requireActivity().runOnUiThread {
                        val ownerKey = currentStateOwnerKey()
                        // With no stored email the reconciliation is skipped, and the merge then
                        // returns the server list unchanged.
                        if (ownerKey.isNotBlank()) {
                            chats.forEach { chat ->
                                ChatStateStore.reconcileDeletedServerChat(
                                    requireContext(),
                                    ownerKey,
                                    chat.chat_id(),
                                    chat.last_message_date()
                                )
                            }
                        }
                        // Reconciliation runs first, so renderChats sees updated deleted-chat
                        // state when it decides what to hide.
                        val merged = mergeServerChatsWithArchivedLocal(chats, ownerKey)
                        allChats.clear()
                        allChats.addAll(merged)
                        renderChats()
                        
                        // Если были офлайн, в ожидании сети или это первая загрузка, показываем "В сети"
                        if (lastConnectionStatus == "offline" || lastConnectionStatus == "waiting" || isFirstLoad) {
                            updateConnectionStatus("online")
                            // Скрываем через 2 секунды
                            Handler(Looper.getMainLooper()).postDelayed({
                                binding?.offlineIndicator?.visibility = View.GONE
                                lastConnectionStatus = ""
                            }, 2000)
                        } else {
                            // Просто скрываем сразу, если уже были онлайн
                            binding?.offlineIndicator?.visibility = View.GONE
                            lastConnectionStatus = ""
                        }
                        // After the first server or error result, a later first-callback list no
                        // longer shows the "waiting" banner.
                        isFirstLoad = false
                    }
                },
                { e ->
                    if (!isAdded || binding == null) return@loadChats
                    requireActivity().runOnUiThread {
                        // Skipping a repeat "offline" update avoids re-setting the banner on every
                        // failed 4-second refresh.
                        if (lastConnectionStatus != "offline") {
                            updateConnectionStatus("offline")
                        }
                        // On failure the chats already shown stay in place; an empty list is
                        // rendered so the archive toggle text is still set.
                        if (allChats.isEmpty()) {
                            renderChats()
                        }
                        isFirstLoad = false
                    }
                }
            )
        }
    }

    /**
     * Keeps server-backed chats the user archived even when the new server list omits them.
     * Example: server [A, B] and current [B, C, D], with C archived and D not, gives [A, B, C].
     */
    private fun mergeServerChatsWithArchivedLocal(
        serverChats: List<Chat>,
        ownerKey: String
    ): List<Chat> {
        if (ownerKey.isBlank()) return serverChats
        // Capacity covers the worst case where every local chat is kept.
        val merged = ArrayList<Chat>(serverChats.size + allChats.size)
        val seen = HashSet<String>()
        serverChats.forEach {
            merged += it
            seen += it.chat_id()
        }
        allChats.forEach { local ->
            val id = local.chat_id()
            // Blank ids, ids already present and local-only chats are never carried over.
            if (id.isNotBlank() && id !in seen && local.is_server_backed()) {
                val isArchived = ChatStateStore.isArchived(requireContext(), ownerKey, id)
                if (isArchived) {
                    merged += local
                    seen += id
                }
            }
        }
        return merged
    }

    /**
     * Filters allChats into the visible list, sorts it, updates the archive toggle label and
     * installs a fresh adapter.
     */
    private fun renderChats() {
        if (!isAdded) return
        val b = binding ?: return
        val ownerKey = currentStateOwnerKey()
        // Without an email nothing is rendered, so the previous list stays on screen.
        if (ownerKey.isBlank()) return
        val visible = mutableListOf<Chat>()
        var archivedCount = 0
        // Chats hidden as deleted are skipped before counting, so archivedCount includes every
        // other archived chat whether or not it matches the search or the current tab.
        allChats.forEach { chat ->
            if (chat.is_server_backed() &&
                ChatStateStore.shouldHideDeletedServerChat(
                    requireContext(),
                    ownerKey,
                    chat.chat_id(),
                    chat.last_message_date()
                )
            ) {
                return@forEach
            }
            val isArchived = ChatStateStore.isArchived(requireContext(), ownerKey, chat.chat_id())
            if (isArchived) archivedCount++
            if (showArchived != isArchived) return@forEach
            if (searchQuery.isNotEmpty() && !normalize(chat.chat_name()).contains(searchQuery)) return@forEach
            visible.add(chat)
        }
        // Order: pinned first, then newest last message, then name ignoring case. Pin state is
        // read from ChatStateStore on every comparison.
        visible.sortWith(Comparator { left, right ->
            val leftPinned = ChatStateStore.isPinned(requireContext(), ownerKey, left.chat_id())
            val rightPinned = ChatStateStore.isPinned(requireContext(), ownerKey, right.chat_id())
            if (leftPinned != rightPinned) {
                return@Comparator if (leftPinned) -1 else 1
            }

            val dateCompare = compareChatDatesDesc(left.last_message_date(), right.last_message_date())
            if (dateCompare != 0) {
                return@Comparator dateCompare
            }

            left.chat_name().compareTo(right.chat_name(), ignoreCase = true)
        })
        b.archivedToggleTv.text = if (showArchived) {
            getString(R.string.hide_archived, archivedCount)
        } else {
            getString(R.string.show_archived, archivedCount)
        }
        if (b.chatsRv.layoutManager == null) {
            b.chatsRv.layoutManager = LinearLayoutManager(context)
        }
        // A new adapter is created each time, and its callback lets the adapter ask for a full
        // re-render.
        b.chatsRv.adapter = ChatsAdapter(visible) { renderChats() }
    }

    /**
     * Trims, lowercases and collapses whitespace runs, so "  Hello   World " becomes "hello
     * world"; null gives an empty string.
     */
    private fun normalize(value: String?): String {
        return value
            ?.trim()
            ?.lowercase(Locale.getDefault())
            ?.replace(Regex("\\s+"), " ")
            .orEmpty()
    }

    /**
     * Newer dates sort first. "2024-05-02T10:00:00Z" against "2024-05-01T10:00:00Z" returns -1.
     */
    private fun compareChatDatesDesc(first: String, second: String): Int {
        val firstTs = parseChatDate(first)
        val secondTs = parseChatDate(second)
        return when {
            firstTs == secondTs -> 0
            firstTs > secondTs -> -1
            else -> 1
        }
    }

    private fun parseChatDate(raw: String): Long {
        // Blank or unparseable dates become Long.MIN_VALUE, so they sort last and tie with each
        // other, leaving the name to decide.
        if (raw.isBlank()) return Long.MIN_VALUE
        return try {
            Instant.parse(raw).toEpochMilli()
        } catch (_: Exception) {
            Long.MIN_VALUE
        }
    }

    /**
     * The session email is the key for all per-user archive, pin and deletion state; it is empty
     * once the fragment is detached.
     */
    private fun currentStateOwnerKey(): String {
        if (!isAdded || context == null) return ""
        return ServerSessionStore.getEmail(requireContext()).trim()
    }

    /**
     * Opens the admin chat for the current email with the "general" topic; with no email it only
     * shows an error toast.
     */
    private fun openSupportChat() {
        val email = ServerSessionStore.getEmail(requireContext()).trim()
        if (email.isBlank()) {
            Toast.makeText(requireContext(), R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(
            Intent(requireContext(), AdminChatActivity::class.java)
                .putExtra("extra_email", email)
                .putExtra("extra_topic", "general")
        )
    }

    private fun startChatsRefreshLoop() {
        if (refreshRunnable != null) return
        refreshRunnable = object : Runnable {
            override fun run() {
                // Once detached or without a view, the loop ends without rescheduling.
                if (!isAdded || binding == null) return
                loadChatsFromServerOrFallback()
                // Rescheduling after the load is started gives a fixed 4-second cadence, whether
                // or not the previous load has finished.
                refreshHandler.postDelayed(this, 4000)
            }
        }
        // The first tick waits 4 seconds because onResume has just loaded.
        refreshHandler.postDelayed(refreshRunnable!!, 4000)
    }

    private fun stopChatsRefreshLoop() {
        val task = refreshRunnable ?: return
        refreshHandler.removeCallbacks(task)
        refreshRunnable = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the loop before dropping the binding, so no tick runs against a missing view.
        stopChatsRefreshLoop()
        binding = null
    }

    /**
     * Shows the banner with text, icon and color for the given status key.
     */
    private fun updateConnectionStatus(status: String) {
        val b = binding ?: return
        if (!isAdded) return
        
        b.offlineIndicator.visibility = View.VISIBLE
        
        val (text, icon, bgColor) = when (status) {
            "offline" -> Triple("Нет соединения", "📴", 0xFFE74C3C.toInt())
            "online" -> Triple("В сети", "✅", 0xFF64DB7E.toInt())
            "updating" -> Triple("Обновление...", "🔄", 0xFF3498DB.toInt())
            "waiting" -> Triple("Ожидание сети...", "⏳", 0xFFF39C12.toInt())
            else -> return
        }
        lastConnectionStatus = status

        b.statusTextTv.text = text
        b.statusIconTv.text = icon
        val drawable = b.offlineIndicator.background
        // The color is applied only when the banner's background is a GradientDrawable.
        if (drawable is GradientDrawable) {
            drawable.setColor(bgColor)
        }

    }
}
