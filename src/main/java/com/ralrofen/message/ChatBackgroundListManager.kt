/*
 * Holds one process-wide list of chat background themes fetched from the server and keeps a local
 * JPEG copy of each theme image. requestChatBackground replaces the list, then starts one preload
 * per entry. Preloads share a directory prefix saved in SharedPreferences, so later runs skip
 * images already copied. Callers read the list through type filters, extend it with addFirst, and
 * get a separate fixed list of Lottie themes.
 */
package com.ralrofen.message

import android.content.Context
import android.graphics.drawable.Drawable
import com.blankj.utilcode.util.FileUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.ralrofen.common.data.entity.ChatBackgroundListEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.message.msgenum.MessageChatThemeType
import java.io.File

class ChatBackgroundListManager {

    companion object {
        private val instanceHolder = lazy {
            ChatBackgroundListManager()
        }

        /**
         * Without this JvmName, the generated getter would be called getInstance() and would clash
         * with the function below.
         */
        @get:JvmName("instance")
        val instance: ChatBackgroundListManager
            get() = instanceHolder.value
        fun getInstance() = instance
    }

    /**
     * Each successful request replaces this list outright, while addFirst changes it in place. A
     * reference taken earlier therefore stops following it after the next request.
     */
    var chatBackgroundListEntity: MutableList<ChatBackgroundListEntity> = mutableListOf()

    fun requestChatBackground(context: Context, onFinish: () -> Unit = {}) {
        // RxUtil.ioMain moves the request off the main thread and delivers results back on it.
        // onFinish runs only from onComplete. onError is empty, so a failed request leaves the
        // current list as it was.
        ApiService.getApi().getChatListBackgroundList()
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    onSuccess = {
                        chatBackgroundListEntity = it.toMutableList()
                        chatBackgroundListEntity.forEach { item ->
                            preLoadChatThemeBackground(item, context)
                        }
                    },
                    onError = {
                    },
                    onComplete = {
                        onFinish.invoke()
                    }
                )
            )
    }

    /**
     * Each read filters the list again and returns a new list.
     */
    val customTheme: List<ChatBackgroundListEntity>
        get() = chatBackgroundListEntity.filter { it.type == MessageChatThemeType.CUSTOM.value }

    val originTheme: List<ChatBackgroundListEntity>
        get() = chatBackgroundListEntity.filter { it.type == MessageChatThemeType.SYSTEM.value }

    fun addFirst(element: ChatBackgroundListEntity) {
        // An empty list becomes a one-element list. An element already present (by equals) is not
        // added again. Otherwise the element is inserted at index 0.
        chatBackgroundListEntity = when {
            chatBackgroundListEntity.isEmpty() -> {
                mutableListOf(element)
            }

            chatBackgroundListEntity.contains(element) -> chatBackgroundListEntity
            else -> chatBackgroundListEntity.apply {
                add(0, element)
            }
        }
    }

    private fun preLoadChatThemeBackground(theme: ChatBackgroundListEntity, context: Context) {
        // For attachId 42 the lookup is prefix + "42.jpg". If that file exists, no download
        // starts.
        val prefix = SharedPreferenceUtil.get("key_chat_theme_local_prefix", "")
        if (FileUtils.isFileExists("$prefix${theme.attachId}" + ".jpg")) {
            return
        }
        Glide.with(context)
            .asFile()
            .load(theme.url)
            .into(object : CustomTarget<File>() {
                override fun onResourceReady(
                    resource: File,
                    transition: Transition<in File>?
                ) {
                    // Keep a copy next to the cached file and remember its directory
                    val prefixNew = resource.absolutePath.replace(resource.name, "")
                    // For example, Glide's file /cache/glide/ab12.0 gives the directory
                    // /cache/glide/, so theme 42 is copied to /cache/glide/42.jpg. The prefix is
                    // saved only if the copy succeeds.
                    if (FileUtils.copy(resource, File(prefixNew, "${theme.attachId}" + ".jpg"))) {
                        SharedPreferenceUtil.put("key_chat_theme_local_prefix", value = prefixNew)
                    }
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                }
            })
    }


    private fun rename(from: File, to: File): Boolean {
        // renameTo is tried only when the source and its parent directory both exist.
        return from.parentFile?.exists() == true && from.exists() && from.renameTo(to)
    }


    /**
     * Each attachId is the Lottie type value plus 1, 2 or 3, written as a string. That keeps the
     * three ids distinct, and each id is paired with its own animation JSON path.
     */
    fun createLottieList(): List<ChatBackgroundListEntity> {
        val themeList = ArrayList<ChatBackgroundListEntity>()
        themeList.add(ChatBackgroundListEntity().apply {
            this.attachId = (MessageChatThemeType.LOTTIE.value + 1).toString()
            this.type = MessageChatThemeType.LOTTIE.value
            this.lottieJsonPath = "emoji/bubble.json"
        })
        themeList.add(ChatBackgroundListEntity().apply {
            this.attachId = (MessageChatThemeType.LOTTIE.value + 2).toString()
            this.type = MessageChatThemeType.LOTTIE.value
            this.lottieJsonPath = "emoji/night.json"
        })
        themeList.add(ChatBackgroundListEntity().apply {
            this.attachId = (MessageChatThemeType.LOTTIE.value + 3).toString()
            this.type = MessageChatThemeType.LOTTIE.value
            this.lottieJsonPath = "emoji/pgy.json"
        })
        return themeList
    }


}
