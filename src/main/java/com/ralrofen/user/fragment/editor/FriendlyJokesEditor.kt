/*
 * Shows the friendly-jokes section of the profile editor: a title with the joke count, the joke
 * text or a hint, and a horizontal gallery of attachment thumbnails. attach registers the section
 * with the fragment's scroll helper, fills it and sends clicks to jumpEditContent. update refills
 * everything and builds a new gallery adapter each time. Gallery taps either play a video or open
 * the photo browser through previewPhoto.
 */
package com.ralrofen.user.fragment.editor

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goPlayVideo
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.MoreInfoGalleryAdapter
import com.ralrofen.user.fragment.EditProfileFragment
import com.ralrofen.user.fragment.editor.base.BaseEditor2
import com.ralrofen.user.fragment.editor.base.bind

class FriendlyJokesEditor(private val root: Fragment) : BaseEditor2(root) {

    private val clFriendlyJokes by bind<ConstraintLayout>(R.id.clFriendlyJokes)
    private val tvFriendlyJokesContent by bind<ExpandableTextView>(R.id.tvFriendlyJokesContent)
    private val tvFriendlyJokesTitle by bind<TextView>(R.id.tvFriendlyJokesTitle)
    private val rvPhotos by bind<RecyclerView>(R.id.rv_joke_photos)

    private var photoAdapter: MoreInfoGalleryAdapter? = null
    private val photos = mutableListOf<String>()

    override fun enable() = boolean(com.ralrofen.common.R.bool.has_friendly_joke)

    override fun viewStub(): Int = R.id.stub_friendly_jokes

    override fun attach() {
        // The cast smart-casts root so that profileScrollHelper can be read on the next line; it
        // throws ClassCastException when the host is any other fragment.
        root as EditProfileFragment
        root.profileScrollHelper?.addView("choose_jokes" to clFriendlyJokes)
        initJokeInfo()
        clFriendlyJokes.click { jumpEditContent() }
    }

    private fun initJokeInfo() {
        // A count of 0 adds nothing, while a count of 5 gives the title suffix " (5)".
        val num = if (userInfo.friendlyJokeCnt == 0) "" else " (${userInfo.friendlyJokeCnt})"
        tvFriendlyJokesTitle.text = string(com.ralrofen.common.R.string.edit_profile_friendly_jokes) + num
        initPhotos()
        // Real joke text and the placeholder hint use different colors, so the hint reads as
        // unfilled.
        if (userInfo.friendlyJoke.isNotEmpty()) {
            tvFriendlyJokesContent.setTextColor(color(root.requireContext(), com.ralrofen.common.R.color.edit_profile_content_color))
            tvFriendlyJokesContent.originalText = userInfo.friendlyJoke
        } else {
            tvFriendlyJokesContent.setTextColor(color(root.requireContext(), com.ralrofen.common.R.color.text_sub_theme))
            tvFriendlyJokesContent.originalText = string(com.ralrofen.common.R.string.edit_profile_friendly_jokes_hint)
        }
    }

    override fun update(any: Any?) {
        super.update(any)
        initJokeInfo()
    }

    private fun jumpEditContent() {
        // With a joke already saved, the list screen opens for this profile's id and name;
        // otherwise the edit screen opens directly.
        if (userInfo.friendlyJoke.isNotEmpty())
            go("/tabAppCenter/user_friendly_jokes", requireContext()) {
                withInt("key_profile_id", userInfo.userId.toInt())
                withString("key_title_name", userInfo.username)
            }
        else
            go("/tabAppCenter/edit_friendly_jokes")
    }

    private fun initPhotos() {
        // photos is a field reused on every call, so it is emptied first; otherwise thumbnails
        // from earlier updates would pile up.
        photos.clear()
        // Visibility checks only that the attachment object exists, so an empty attachment list
        // still shows the gallery.
        rvPhotos.visible(userInfo.jokesAttachment != null)

        val hasVideo = userInfo.jokesAttachment?.attachments?.firstOrNull { it.video != null } != null

        // Video attachments add their video URL instead of the attachment URL.
        userInfo.jokesAttachment?.attachments?.forEach {
            if (it.video == null)
                photos.add(it.url)
            else
                photos.add(it.video!!.url)
        }

        photoAdapter = MoreInfoGalleryAdapter(MoreInfoGalleryAdapter.NOT_ACTION, false, hasVideo).apply {
            setList(photos)
            setItemClick { position ->
                if (hasVideo) {
                    val url = userInfo.jokesAttachment?.attachments?.get(0)?.video?.url ?: ""
                    goPlayVideo(videoUrl = url)
                } else {
                    previewPhoto(
                        index = position,
                        attachments = userInfo.jokesAttachment?.attachments ?: emptyList()
                    )
                }
            }
        }
        rvPhotos.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        rvPhotos.adapter = photoAdapter
        // The decoration is added only once because initPhotos runs on every update; it puts 16dp
        // between items with no outer spacing.
        if (rvPhotos.itemDecorationCount == 0)
            rvPhotos.addLinearItemDecoration(true, 16.dp2Px(), includeStart = false, includeEnd = false)
    }

    /**
     * Wraps each attachment URL in a PhotoEntity and passes the list as JSON along with the
     * current user, clamping a negative index such as -1 to 0.
     */
    private fun previewPhoto(index: Int, attachments: List<AttachmentEntity>) {
        val photoList = mutableListOf<PhotoEntity>()
        attachments.forEach {
            photoList.add(PhotoEntity(url = it.url))
        }
        go("/common/photoBrowser") {
            withString("photos", JsonUtil.toJson(photoList))
            withInt("index", if (index < 0) 0 else index)
            withString("user_entity", JsonUtil.toJson(UserManager.instance.user))
            withBoolean("is_preview", true)
            withString("OPEN_FROM", "open_from_more_info_edit")
        }
    }
}
