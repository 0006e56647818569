/*
 * Runs a screen where the user picks a topic, writes an idea of 50 to 4000 trimmed characters,
 * optionally adds a web URL and up to three photos, and sends it; a ViewPager2 below shows three
 * idea lists. Topic types load from the server in getValueTypes, and if that fails the screen
 * closes. Sending compresses and uploads any local photos, then posts the idea with the returned
 * attachment ids, resets the form and refreshes the first list. The photos list always ends with a
 * placeholder entry, and the photo adapter is fed from that same list. A reply tapped in a list
 * fragment stores replyId and onPostListener, and postComment consumes them.
 */
package com.ralrofen.module_center.idea

import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.ralrofen.common.SoftKeyBoardListener
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.ValuableIdeaTypes
import com.ralrofen.common.dialog.BottomSingleChooseDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.widget.DownArrowItem
import com.ralrofen.common.widget.SolveEditTextScrollClash
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.isSpace
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R

import java.io.File

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ValuableIdeaActivity : BaseActivity() {
    /**
     * MINIMUM_CHARS and MAXIMUM_CHARS bound the trimmed idea length, and MAX_SELECT_PHOTOS is the
     * grid's column count and the photo cap. Each typeNames index becomes a list fragment's status
     * and its page position.
     */
    companion object {
        const val MAXIMUM_CHARS = 4000
        const val MAX_SELECT_PHOTOS = 3
        const val MINIMUM_CHARS = 50
        val typeNames = listOf("pending ideas", "approved ideas", "rejected ideas")
    }

    private val loadingView: LinearLayout by bind(R.id.lnlLoading)
    private val ivBack: View by bind(R.id.iv_back)
    private val daTopic: DownArrowItem by bind(R.id.vi_topic)
    private val edIdea: EditText by bind(R.id.ed_idea)
    private val editUrl: EditText by bind(R.id.edit_url)
    private val urlTips: TextView by bind(R.id.url_tips)
    private val topicTips: TextView by bind(R.id.tv_topic_tips)
    private val tvCount: TextView by bind(R.id.tv_count)
    private val tvCountTip: TextView by bind(R.id.tv_count_tip)
    private val tvSend: View by bind(R.id.tv_send)
    private val tvAttachments: TextView by bind(R.id.tv_attachments)
    private val rvPhotos: RecyclerView by bind(R.id.rv_photos)
    private val vpContent: ViewPager2 by bind(R.id.vpContent)
    private val clReply: View by bind(R.id.cl_reply)
    private val ivAvatar: ImageView by bind(R.id.iv_avatar)
    private val etComment: EditText by bind(R.id.et_comment)
    private val tvPost: TextView by bind(R.id.tv_post)
    private val scrollView: NestedScrollView by bind(R.id.scrollView)
    private val ivTempView: View by bind(R.id.ivTempView)
    private val ideaName: TextView by bind(R.id.idea_name)
    private val llMain: LinearLayoutCompat by bind(R.id.ll_main_layout)
    private val tvTop: TextView by bind(R.id.tv_top)
    override fun getLayoutId(): Int = R.layout.activity_valuable_idea

    // The last entry is always the "add photo" placeholder
    private val photos = mutableListOf<String>("photo_placeHolder")
    /**
     * Built lazily so the callbacks can reach photos. Adapter positions line up with photos
     * because both are changed together. The trailing placeholder acts as the add button.
     */
    private val photoAdapter: VIPhotosAdapter by lazy {
        VIPhotosAdapter(MAX_SELECT_PHOTOS, true).apply {
            setAddItemClick {
                jumpAddPhoto()
            }
            setItemClick { index ->
                val preList = photos.subList(0, photos.lastIndex)
                    .map { PhotoEntity(image = it) }
                    .toMutableList() as ArrayList<PhotoEntity>
                go("/common/photoBrowser") {
                    withString("photos", JsonUtil.toJson(preList))
                    // A negative index is clamped to 0 so the browser opens on the first photo.
                    withInt("index", if (index < 0) 0 else index)
                    withString("user_entity", JsonUtil.toJson(UserManager.getInstance().user))
                    withBoolean("is_preview", true)
                }
            }
            // The adapter row and the photos entry are removed at the same index only after the
            // user confirms. For example, [a, b, c, placeholder] minus b leaves size 3, which
            // shows 2 of 3 attachments.
            setDeleteClick { _, index ->
                CustomAlertDialog(
                    this@ValuableIdeaActivity,
                    content = string(R.string.label_delete_photo_tip),
                    leftText = string(com.ralrofen.common.R.string.label_cancel),
                    rightText = string(com.ralrofen.common.R.string.label_yes),
                    rightAction = {
                        removeAt(index)
                        photos.removeAt(index)
                        tvAttachments.text = string(R.string.str_attachments, photos.size - 1, MAX_SELECT_PHOTOS)
                    }
                ).show()
            }
        }
    }

    /**
     * Holds one fragment per typeNames entry, filled in initView. The pager adapter hands out
     * these same instances.
     */
    private val fragments = mutableListOf<ValuableIdeaListFragment>()

    private val typeList = mutableListOf<ValuableIdeaTypes>()
    /**
     * -1 means no topic is chosen. Otherwise it indexes typeList and is one of the conditions in
     * checkSendEnable.
     */
    private var selectedTopic = -1

    /**
     * initListener runs before initData, so initData's setText("") already passes through the idea
     * TextWatcher and draws the initial counter and send state.
     */
    override fun initView() {
        registerEventBus()
        daTopic.setTitleFont(com.ralrofen.libs.R.font.mm_hind_semi_bold)
        rvPhotos.apply {
            layoutManager = GridLayoutManager(this@ValuableIdeaActivity, MAX_SELECT_PHOTOS)
            adapter = photoAdapter
            addGridItemDecoration(5.dp2Px(), 5.dp2Px())
        }
        // Posted so the scroll view has been laid out. The pager is then given the full visible
        // height.
        scrollView.post {
            vpContent.layoutParams = vpContent.layoutParams.apply {
                height = scrollView.height
            }
        }
        val userName = UserManager.getInstance().user?.username?.uppercase() ?: ""
        ideaName.text = userName
        editUrl.keepOriginTextSize(15f)

        initListener()
        initData()
        // After a rotation or restore the fragment manager has made the pages again (the adapter
        // tags them "f" + position); those are kept, and every page gets the reply callback.
        fragments.addAll(typeNames.indices.map { status ->
            ((supportFragmentManager.findFragmentByTag("f$status") as? ValuableIdeaListFragment) ?: ValuableIdeaListFragment(status)).apply {
                onReplyClick = { id, onPost ->
                    replyId = id
                    onPostListener = onPost
                }
            }
        })
        // Pages are never created here. createFragment returns the prepared instances, so the
        // count is always typeNames.size.
        vpContent.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = fragments.size
            override fun createFragment(position: Int) = fragments[position]
        }

        // Clearing focus also fires edIdea's focus listener, which updates its background.
        llMain.click {
            hiddenInputMethod(edIdea)
            edIdea.clearFocus()
        }
    }

    /**
     * Shows the loading view until getValueTypes answers, and fills the photo grid with just the
     * placeholder, so the label starts at 0 of 3.
     */
    private fun initData() {
        loadingView.visible(true)
        edIdea.setText("")
        photoAdapter.setList(photos)
        tvAttachments.text = string(R.string.str_attachments, photos.size - 1, MAX_SELECT_PHOTOS)
        val user = UserManager.getInstance().user
        ivAvatar.load(user?.avatar, "option_circle")
        getValueTypes()
    }

    /**
     * On success the types replace typeList and the editor appears. On error the message is
     * toasted and the activity finishes, because no topic could be chosen.
     */
    private fun getValueTypes() {
        ApiService.api.getValuableIdeaTypes()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this,
                onSuccess = { types ->
                    typeList.clear()
                    typeList.addAll(types)
                    edIdea.visible()
                    loadingView.gone()
                }, onError = { e ->
                    ToastUtils.textToast(e.message)
                    edIdea.visible()
                    loadingView.gone()
                    finish()
                }))
    }

    private var charsCount = 0
    /**
     * Everything is measured on the trimmed text. Empty text uses the theme color and hides the
     * tip. For example, 30 characters show the tip and turn the count red, and 50 or more use the
     * theme color and hide the tip. The counter reads as the count followed by "/ " and the
     * formatted maximum.
     */
    private fun updateEdIdeaLimitTextColor(content: String) {
        tvCountTip.visible(content.trim().isNotEmpty() && !(content.trim().length >= MINIMUM_CHARS))
        val textColor = if (content.trim().isEmpty() || content.trim().length >= MINIMUM_CHARS) {
            color(com.ralrofen.common.R.color.text_theme)
        } else {
            color(com.ralrofen.common.R.color.warn_red_color)
        }
        tvCount.buildSpannableString {
            addText(
                text = content.trim().length.formatter()
            ) {
                config(textColor, false, false)
            }
            addText(text = "/ " + MAXIMUM_CHARS.formatter())
        }
    }

    private fun initListener() {
        ivBack.click { onBackPressed() }
        // Tapping the top strip scrolls back to the top
        tvTop.setText(CharArray(30) { ' ' }.concatToString())
        tvTop.click {
            scrollView.scrollTo(0, 0)
        }
        daTopic.click {
            showChooseTopicDialog()
        }
        // Every edit refreshes the counter and recomputes whether sending is allowed.
        edIdea.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                charsCount = s?.toString()?.trim()?.length ?: 0
                if (s != null) {
                    updateEdIdeaLimitTextColor(s.toString())
                }
                checkSendEnable()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // When focus is lost with fewer than 50 characters of untrimmed text, the not-met
        // background is shown. Focus or enough text gives the normal background.
        edIdea.setOnFocusChangeListener { _, hasFocus ->
            edIdea.setBackgroundResource(
                if (!hasFocus && edIdea.text.toString().length < 50) {
                    com.ralrofen.common.R.drawable.shape_edittext_not_state
                } else {
                    com.ralrofen.common.R.drawable.bg_add_valuable_idea_bg
                }
            )
        }
        editUrl.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                urlTips.visible((s == null || s.isNotEmpty()) && !URLUtil.isNetworkUrl(s.toString()))
                checkSendEnable()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Replaces any filters set in the layout with the length filter based on MAXIMUM_CHARS
        // plus the emoji filter.
        edIdea.filters = arrayOf(
            LengthInputFilter(MAXIMUM_CHARS),
            EmojiInputFilter()
        )
        edIdea.setOnTouchListener(SolveEditTextScrollClash(edIdea))
        tvSend.click {
            uploadPhotoAndUpdate()
        }

        // Post is enabled only when the trimmed comment is non-empty. Its color follows that
        // state.
        etComment.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                tvPost.isEnabled = s?.trim()?.isNotEmpty() == true
                if (tvPost.isEnabled) {
                    tvPost.setTextColor(color(com.ralrofen.common.R.color.text_theme))
                } else {
                    tvPost.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        etComment.filters = arrayOf(
            LengthInputFilter(500),
            EmojiInputFilter()
        )
        tvPost.click {
            postComment()
        }

        // registerKeyBoard runs first, then initSoftKeyBordListener stores its own listener in the
        // same softKeyBoardListener field. That later listener is the one onDestroy releases.
        registerKeyBoard()
        initSoftKeyBordListener()
    }

    /**
     * When the keyboard is shown, older Android versions also get an extra scroll so the input
     * stays visible. ivTempView is hidden while the keyboard is up and restored when it hides.
     */
    private fun initSoftKeyBordListener() {
        softKeyBoardListener = SoftKeyBoardListener(this,
            keyBoardShow = {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) { // 8.1 Api=27
                    scrollView.scrollBy(0, 150.dp.toInt())
                }
                ivTempView.gone()
            },
            keyBoardHide = {
                ivTempView.visible()
            }
        )
    }

    private fun checkSendEnable() {
        val url = editUrl.text.trim().toString()
        tvSend.isEnabled = edIdea.text.trim().length >= MINIMUM_CHARS
                && selectedTopic >= 0
                && (url.isEmpty() || URLUtil.isNetworkUrl(url))
    }

    /**
     * replyId and onPostListener are set together by a fragment's onReplyClick and cleared after
     * each post attempt completes.
     */
    private var replyId: String? = null
    private var onPostListener: ((String, String) -> Unit)? = null
    private fun postComment() {
        val api = ApiService.api
        // Returns without a request when no reply target is set. The new comment's text and the
        // server's commentId are handed back to the fragment that asked for the reply.
        api.postValuableIdeaComment(cid = replyId ?: return, content = etComment.text?.toString() ?: return)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this,
                onSuccess = {
                    val commentId = it["commentId"].toString()
                    onPostListener?.invoke(etComment.text.toString(), commentId)
                },
                onComplete = {
                    replyId = null
                    onPostListener = null
                }))
    }

    private var softKeyBoardListener: SoftKeyBoardListener? = null

    /**
     * When the keyboard hides, the comment field loses focus and the reply bar is hidden.
     */
    private fun registerKeyBoard() {
        softKeyBoardListener = SoftKeyBoardListener(this,
            keyBoardShow = {},
            keyBoardHide = {
                etComment.clearFocus()
                clReply.gone()
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        softKeyBoardListener?.destroy()
    }

    /**
     * The request asks for at most 3 minus the current photo count. photos.lastIndex equals that
     * count because the placeholder is last; for example, one photo allows two more. Photo type
     * 900 marks the result event as belonging to this screen.
     */
    private fun jumpAddPhoto() {
        PermissionHelper.requestByPhoto(this) {
            val size = 3 - photos.lastIndex
            go("/common/addPhoto") {
                withBoolean("support_mutable", true)
                withInt("photo_type", 900)
                withInt("max_selected_size", size)
                withBoolean("show_bottom_tip", false)
                withString("title", string(com.ralrofen.common.R.string.label_no_best_add_photos))
            }
        }
    }

    // 统一多选返回
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectedMutablePhotoEvent) {
        if (event.photoType == 900) {
            event.photos.forEach {
                if (photos.contains(it.truePath)) {
                    ToastUtils.textToast(com.ralrofen.common.R.string.moment_photo_has_exist)
                } else {
                    photos.add(photos.lastIndex, it.truePath ?: return@forEach)
                }
            }
            tvAttachments.text = string(R.string.str_attachments, photos.size - 1, MAX_SELECT_PHOTOS)
            photoAdapter.setList(photos)
        }
    }

    /**
     * Only real files are uploaded. An invalid non-blank URL stops the send with a toast. Without
     * files the idea is posted directly; otherwise the photos are compressed, sent as multipart
     * parts, and the returned attachments go to sendIdea. On upload error the loading view is
     * dismissed.
     */
    private fun uploadPhotoAndUpdate() {
        val needUploadPhotos = photos.filter { it != "photo_placeHolder" && File(it).isFile }
        val url = editUrl.text.trim().toString()
        if (!url.isSpace() && !URLUtil.isNetworkUrl(url)) {
            ToastUtils.textToast(com.ralrofen.common.R.string.url_error)
            return
        }
        if (photos.isEmpty() || needUploadPhotos.isEmpty()) {
            sendIdea(null)
        } else {
            showLoading()
            CompressorPhoto().startByBody(this, needUploadPhotos) {
                ApiService.api.uploadFile(it.build().parts.toMutableList())
                    .compose(RxUtil.ioMain())
                    .subscribe(HttpResultSubscriber(this,
                        onSuccess = { attaches ->
                            sendIdea(attaches)
                        },
                        onError = { e ->
                            ToastUtils.textToast(e.message)
                            dismissLoading()
                        }))
            }
        }
    }

    /**
     * The loading view is shown here only for the path without photos, because the upload path
     * already showed it.
     */
    private fun sendIdea(photoEntity: List<PhotoEntity>?) {
        val photoIds = arrayListOf<Any?>()
        if (photoEntity.isNullOrEmpty()) {
            showLoading()
        } else {
            photoIds.addAll(photoEntity.map { it.attachId })
        }
        // getOrNull turns the -1 no-topic value into an early return.
        val type = typeList.getOrNull(selectedTopic)?.id ?: return // category
        val content = edIdea.text?.toString() ?: return // body
        // Attachment ids are joined with commas; for example, ids 12 and 15 give "12,15".
        val attachments = photoIds.joinToString(",") // strAttaches
        val url = editUrl.text.trim().toString() // url
        // On success the topic, text and photos are reset, leaving only the placeholder, and a
        // success dialog is shown. The completion handler dismisses loading and refreshes the
        // first page's list.
        ApiService.api.postValuableIdea(type = type, content = content, attachId = attachments, urlValue = url)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this,
                onSuccess = {
                    daTopic.setArrowTitle("")
                    selectedTopic = -1
                    edIdea.text.clear()
                    edIdea.clearFocus()
                    photos.clear()
                    photos.add("photo_placeHolder")
                    photoAdapter.setList(photos)
                    tvAttachments.text = string(R.string.str_attachments, photos.size - 1, MAX_SELECT_PHOTOS)
                    showSuccessDialog()
                },
                onError = {
                    ToastUtils.textToast(it.message)
                },
                onComplete = {
                    dismissLoading()
                    fragments.getOrNull(0)?.refresh()
                }))
    }

    /**
     * The dialog lists the type descriptions. Choosing one sets the arrow title, stores the index,
     * rechecks the send state and updates the topic hint. An index with no matching type leaves
     * everything unchanged.
     */
    private fun showChooseTopicDialog() {
        BottomSingleChooseDialog(this,
            data = typeList.mapNotNull { it.descr }.toMutableList(),
            selected = selectedTopic,
            titleText = "topic type",
            onFinish = {
                daTopic.setArrowTitle(typeList.getOrNull(it)?.descr ?: return@BottomSingleChooseDialog)
                selectedTopic = it
                checkSendEnable()
                topicTips.visible(selectedTopic < 0)
            }
        ).show()
        if (!BottomSingleChooseDialog(this,
                data = typeList.mapNotNull { it.descr }.toMutableList(),
                selected = selectedTopic,
                titleText = "topic type",
                onFinish = {
                    daTopic.setArrowTitle(typeList.getOrNull(it)?.descr ?: return@BottomSingleChooseDialog)
                    selectedTopic = it
                    checkSendEnable()
                }
            ).isShowing && selectedTopic < 0
        ) {
            topicTips.visible()
        } else {
            topicTips.gone()
        }
    }

    /**
     * The event always continues to normal dispatch. etComment and tvPost are passed to
     * hideInputWhenTouchOtherView first.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        hideInputWhenTouchOtherView(ev, arrayListOf(etComment, tvPost))
        return super.dispatchTouchEvent(ev)
    }

    /**
     * There is no left button, and a tap outside the dialog can close it. Continue finishes the
     * activity.
     */
    private fun showSuccessDialog() {
        CustomAlertDialog(
            this,
            title = string(com.ralrofen.common.R.string.feedback_success_title),
            content = string(com.ralrofen.common.R.string.value_idea_post_success_tip),
            rightText = string(com.ralrofen.common.R.string.label_continue).uppercase(),
            leftText = "",
            canceledOutSide = true,
            rightBtnColor = com.ralrofen.common.R.color.text_theme,
            rightAction = {
                finish()
            }
        ).show()
    }

    /**
     * The activity closes right away only when the text is blank, no topic is chosen, only the
     * placeholder is in photos and the URL is blank. Any entered data brings up the discard
     * prompt.
     */
    override fun onBackPressed() {
        if (edIdea.text.trim().length <= 0
            && selectedTopic < 0
            && photos.size <= 1
            && editUrl.text.trim().isEmpty()
        ) { // 消息输入框没有文字、也没有添加图片就直接退出
            finish()
        } else {
            showSaveDialog()
        }
    }

    /**
     * Discard finishes the activity. Cancel leaves the form as it is.
     */
    private fun showSaveDialog() {
        CustomAlertDialog(
            this,
            content = "DISCARD YOUR CHANGES?",
            leftText = "CANCEL",
            rightText = "DISCARD",
            rightAction = {
                finish()
            }
        ).show()
    }
}
