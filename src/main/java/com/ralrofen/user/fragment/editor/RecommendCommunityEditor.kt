/*
 * Drives the profile editor section for content recommended to the community, and shows it only
 * when the has_recommend_community boolean resource is true. attach and update both build the
 * section text through initContent from userInfo.thingsRecommendToCommunity. After refreshing,
 * update also shows a dialog that offers to open the companion post screen. postContent writes
 * edited text into userInfo, refreshes the view and sends it with updateMoreInfo; on success the
 * user is stored in UserManager. initPhotos and previewPhoto build a horizontal gallery of the
 * attachments, which opens either the first video or the photo browser.
 */
package com.ralrofen.user.fragment.editor

import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.EditProfileContentDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goPlayVideo
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.MoreInfoGalleryAdapter
import com.ralrofen.user.fragment.editor.base.getEditor

/**
 * 更多信息和编辑页面-向社区推荐的内容
 */
class RecommendCommunityEditor(root: Fragment) : BaseEditor(root) {

    companion object {
        /**
         * Preference key whose flag defaults to true and is set to false the first time the
         * section is tapped in attach.
         */
        const val SP_RECOMMEND_COMMUNITY_NEW_TAG = "SP_RECOMMEND_COMMUNITY_NEW_TAG"
    }

    private val layoutRecommend by bind<View>(R.id.layout_recommend_community)
    private val tvRecommendCommunity by bind<ExpandableTextView>(R.id.tv_recommend_community_content)
    private val tvRecommendCommunityTitle by bind<TextView>(R.id.tv_recommend_community_title)
    private val rvPhotos: RecyclerView by bind(R.id.rv_recommend_community_photos)

    /**
     * Photo URLs given to the gallery adapter; initPhotos appends to this list and does not clear
     * it.
     */
    private val photos = mutableListOf<String>()
    private var photoAdapter: MoreInfoGalleryAdapter? = null

    override fun attach() {
        // When the resource is false, the layout is only hidden: no click handler, text or title
        // is set.
        if (boolean(com.ralrofen.common.R.bool.has_recommend_community)) {
            layoutRecommend.visible()
            layoutRecommend.click {
                go("/tabAppCenter/edit_recommend_community")
                // The write happens only while the stored value is still true, so later taps skip
                // it; a missing key counts as true.
                if (SharedPreferenceUtil.get(SP_RECOMMEND_COMMUNITY_NEW_TAG, true))
                    SharedPreferenceUtil.put(SP_RECOMMEND_COMMUNITY_NEW_TAG, false)
            }
            initContent()

            // The title is a format string filled with the app's short name; editContent builds
            // the same text for its dialog title.
            tvRecommendCommunityTitle.text = string(
                com.ralrofen.common.R.string.label_recommend_community_s,
                string(com.ralrofen.common.R.string.app_short_name)
            )
        } else
            layoutRecommend.gone()
    }

    /**
     * update repeats the resource check from attach, and when it is on, shows the dialog each time
     * it runs, after the text refresh.
     */
    override fun update() {
        super.update()
        if (boolean(com.ralrofen.common.R.bool.has_recommend_community)) {
            initContent()
            // The description and type are read into locals, so the dialog lambdas use these
            // values even if userInfo changes later.
            val content = userInfo.thingsRecommendToCommunity.eventDesc
            val eventType = userInfo.thingsRecommendToCommunity.eventType
            val goQuestionPostMsg =
                string(com.ralrofen.common.R.string.label_recommend_community_type_post, content)
            // Confirm (labelled continue) opens the companion post screen with the event type
            // and description filled in. Cancel runs no action.
            CustomAlertDialog(requireContext(), content = goQuestionPostMsg,
                canceledOutSide = false,
                rightText = string(com.ralrofen.common.R.string.label_continue),
                leftText = string(com.ralrofen.common.R.string.maybe_later),
                rightAction = {
                    go("/moment/addCompanion") {
                        withString("KEY_SELECT_COMPANION_TYPE", eventType)
                        withString("KEY_SELECT_COMPANION_DESC", content)
                    }
                },
                leftAction = {}).show()
        }
    }

    private fun initPhotos() {
        // The gallery is visible only when there are attachments, but the adapter is still built
        // for an empty list.
        rvPhotos.visible(userInfo.thingsRecommendToCommunity.attachments.isNotEmpty())
        photos.addAll(userInfo.thingsRecommendToCommunity.attachments.map { it.url })
        // isVideo depends on videoAttachments, while the listed URLs come from attachments.
        photoAdapter = MoreInfoGalleryAdapter(
            maxPhotoCount = MoreInfoGalleryAdapter.NOT_ACTION,
            isVideo = userInfo.thingsRecommendToCommunity.videoAttachments.isNotEmpty()
        )
            .apply {
                setList(photos)
            }
            .apply {
                // Whenever any video attachment exists, a tap plays the first video whatever index
                // was tapped; otherwise the photo browser opens at that index.
                setItemClick { index ->
                    if (userInfo.thingsRecommendToCommunity.videoAttachments.isNotEmpty()) {
                        goPlayVideo(
                            videoUrl = userInfo.thingsRecommendToCommunity.videoAttachments[0].url,
                        )
                    } else {
                        previewPhoto(index, userInfo.thingsRecommendToCommunity.attachments)
                    }
                }
            }

        rvPhotos.apply {
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
            adapter = photoAdapter
            addLinearItemDecoration(true, 16.dp2Px(), false, false)
        }
    }

    /**
     * Each attachment becomes a PhotoEntity with only its URL, and the list and current user are
     * passed to the browser as JSON strings.
     */
    private fun previewPhoto(index: Int, attachments: List<AttachmentEntity>) {
        val photos = arrayListOf<PhotoEntity>()
        attachments.forEach {
            photos.add(PhotoEntity(url = it.url))
        }

        go("/common/photoBrowser") {
            withString("photos", JsonUtil.toJson(photos))
            // A negative index is clamped to 0, so -1 opens the first photo.
            withInt("index", if (index < 0) 0 else index)
            withString("user_entity", JsonUtil.toJson(UserManager.getInstance().user))
            withBoolean("is_preview", true)
            withString("OPEN_FROM", "open_from_more_info_edit")
        }
    }

    private fun initContent() {
        val thingsRecommendToCommunity = userInfo.thingsRecommendToCommunity
        // With a non-empty eventType, the text is "#" plus eventDesc, a newline, then the content
        // after deleteSugar: eventDesc "Hiking" gives "#Hiking\n" before the cleaned content. With
        // an empty eventType, only the cleaned content is shown.
        tvRecommendCommunity.originalText = run {
            if (thingsRecommendToCommunity.eventType.isNotEmpty())
                "#" + "${thingsRecommendToCommunity.eventDesc}" + "\n" + StringUtils.deleteSugar(
                    thingsRecommendToCommunity.content
                ) else StringUtils.deleteSugar(thingsRecommendToCommunity.content)
        }
        // The hint depends only on the raw content, so an event line with empty content still has
        // the hint set.
        if (thingsRecommendToCommunity.content.isEmpty()) {
            tvRecommendCommunity.hint = string(com.ralrofen.common.R.string.label_recommend_community_hint)
        } else {
            tvRecommendCommunity.hint = ""
        }

    }

    private fun editContent() {
        // Stops playback in the music editor of the same root, when getEditor finds one, before
        // the dialog opens.
        getEditor(SpotifyMusicEditor::class.java)?.stopMusic()

        AnalysisHelper.logEvent("recommendCommunity_profile_click_android")
        val title = string(
            com.ralrofen.common.R.string.label_recommend_community_s,
            string(com.ralrofen.common.R.string.app_short_name)
        )
        // Cancel and save both send the dialog's text to postContent; the dialog gets limits of 50
        // and 2000.
        EditProfileContentDialog(
            context = requireContext(),
            title = title,
            limitLength = 2000,
            minLimitLength = 50,
            content = userInfo.thingsRecommendToCommunity.content,
            contentHint = string(com.ralrofen.common.R.string.label_recommend_community_hint),
            onCancelCallback = {
                postContent(it)
            },
            onSaveCallback = {
                postContent(it)
            }).show()
    }

    private fun postContent(content: String) {
        // userInfo is changed before the empty check, so an empty string clears the local content
        // without sending any request.
        userInfo.thingsRecommendToCommunity.content = content
        if (userInfo.thingsRecommendToCommunity.content.isNotEmpty()) {
            initContent()
            // The body names the category and puts the text under a bracketed content key.
            val map = mapOf(
                "categoryName" to "thingsRecommendToCommunity",
                "moreInfoData[content]" to content
            )
            ApiService.api.updateMoreInfo(map)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(requireOwner(), {
                    // Only on success is userInfo stored in UserManager and saved; on error,
                    // userInfo keeps the edit and a toast shows the message.
                    UserManager.getInstance().user = userInfo
                    UserManager.getInstance().saveUser()
                }, {
                    ToastUtils.textToast(it.message)
                }))
        }
    }
}
