/*
 * Shows how complete the user's profile is, as a percentage ring and a list of four sections with
 * their progress. One profile-score request fills the filled/total counters and the total score,
 * then colours the ring, animates it and rebuilds the list, in that order. A second request only
 * sets the flag that is passed along when the info section is opened. Tapping a row routes to the
 * editing screen for that section. EventBus events re-run the requests, start the photo upload
 * service, or drive the upload popup; registration starts in initView and ends in onDestroy.
 */
package com.ralrofen.user.activity

import android.animation.ValueAnimator
import android.content.Intent
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.event.ChooseHobbiesSuccessEvent
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.event.UpdateProfileScoreEvent
import com.ralrofen.common.event.UploadPhotoStatusEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.CircleProgressView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.adapter.ProfileCompletionAdapter
import com.ralrofen.user.entity.ProfileCompletionEntity
import com.ralrofen.user.service.UploadPhotoService
import com.ralrofen.user.view.UploadingPopup
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 个人资料完成度
 * 未填写完成的个人信息项显示进度（如 3/6），填写完成的显示“完成”
 * 未填写完成项排在前面，填写完成项排在后面
 */
class ProfileCompletionActivity : BaseActivity() {
    private val cpvProgress by bind<CircleProgressView>(R.id.cpv_percentage)
    private val tvPercentage by bind<TextView>(R.id.tv_profile_percentage_num)
    private val rvList by bind<RecyclerView>(R.id.rv_list)
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)

    /**
     * Section keys stored as the type of each list row and matched in the row click handler to
     * choose the destination screen.
     */
    private val photoScore = "photo_score"
    private val basicScore = "basic_score"
    private val textScore = "text_score"
    private val myInfoScore = "my_info_score"

    /**
     * Each section has a filled/total pair; a section counts as complete only when the two are
     * equal, e.g. 3 and 6 shows progress text while 6 and 6 shows the complete text.
     */
    private var photosCompletion = 0         // 照片完成项数
    private var photosTotalCompletion = 0    // 照片总完成项数
    private var myBasicCompletion = 0        // 个人信息基本资料完成项数
    private var myBasicTotalCompletion = 0   // 个人信息基本资料总完成项数
    private var profileAnswersCompletion = 0 // 问答完成项数
    private var profileAnswersTotalCompletion = 0 // 问答总完成项数
    private var myInfoCompletion = 0         // 个人信息完成项数
    private var myInfoTotalCompletion = 0    // 个人信息总完成项数
    /**
     * Drives the ring, the percentage text and the colour threshold; already clamped to 100 when
     * read from the response.
     */
    private var myProfileTotalScore = 0         // 个人资料总分
    /**
     * Stays false until getCustomizedTags succeeds, and is passed as the customized_tags extra
     * when the info section is opened.
     */
    private var hasCustomizedTags = false

    private lateinit var profileAdapter: ProfileCompletionAdapter

    override fun getLayoutId(): Int = R.layout.activity_profile_completion

    /**
     * The event bus is registered before the requests start; the ring starts at 0 out of 100, so
     * the score is shown directly as a percentage.
     */
    override fun initView() {
        registerEventBus()
        tvPercentage.keepOriginTextSize(18f)
        toolbar.left(CommonR.drawable.icon_back).click { finish() }
        toolbar.center(string(CommonR.string.profile_completion))

        cpvProgress.setMaxProgress(100f)
        cpvProgress.setCurrentProgress(0f)

        getUserProfileScore()
        getCustomizedTags()

        profileAdapter = ProfileCompletionAdapter().apply {
            setOnItemPositionClick {
                val profileCompletion = data[it]
                val type = profileCompletion.type
                when (type) {
                    photoScore -> {
                        val privateAlbumNum = int(CommonR.integer.private_album_num)
                        val user = UserManager.instance.user
                        if(privateAlbumNum - user?.photos?.size!! < 4) {
                            int(CommonR.integer.private_album_num) - UserManager.instance.user?.photos?.size!!
                        }
                        // The photo row opens the photo manager only through the photo permission
                        // request.
                        PermissionHelper.requestByPhoto(this@ProfileCompletionActivity) {
                            go("/user/managePhoto")
                        }
                    }
                    // Each edit-profile route gets boolean extras that tell the editor which
                    // section to open; the answers row sets two flags.
                    basicScore -> go("/user/editProfile") { withBoolean("my_basics", true) }
                    textScore -> go("/user/editProfile") {
                        withBoolean("my_personality", true)
                        withBoolean("choose_first_date_ideas", true)
                    }
                    myInfoScore -> go("/user/editProfile") {
                        withBoolean("my_info", true)
                        withBoolean("customized_tags", hasCustomizedTags)
                    }
                }
            }
        }
        rvList.apply {
            layoutManager = LinearLayoutManager(this@ProfileCompletionActivity)
            adapter = profileAdapter
            addLinearItemDecoration(space = 16.dp2Px())
        }
    }

    /**
     * Shows the loading view until the response arrives, and is called again on each score event,
     * so the animation restarts from 0 each time. On error the content view is shown with a toast
     * and the counters keep their previous values.
     */
    private fun getUserProfileScore() {
        dataLoading.showLoading()
        ApiService.api.getProfileScore()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess =  {
                dataLoading.showContentView()
                it?.run {
                    // Inside run the response is the nearer receiver, so photoScore and the other
                    // keys here name the response's fields, not this activity's string keys.
                    photosCompletion = photoScore.filled_in_count
                    photosTotalCompletion = photoScore.total_count
                    myBasicCompletion = basicScore.filled_in_count
                    myBasicTotalCompletion = basicScore.total_count
                    profileAnswersCompletion = textScore.filled_in_count
                    profileAnswersTotalCompletion = textScore.total_count
                    myInfoCompletion = myInfoScore.filled_in_count
                    myInfoTotalCompletion = myInfoScore.total_count
                    // A total of 101 is shown as 100 and any other value is used unchanged, e.g.
                    // 101 gives 100 and 85 stays 85.
                    myProfileTotalScore = if (totalScore.user == 101) 100 else totalScore.user
                    initScoreColor()
                    startProgressAnim()
                    initProfileList()
                }
            }, onError = {
                dataLoading.showContentView()
                ToastUtils.textToast(it.message)
            }))
    }

    private fun getCustomizedTags() {
        val ins = ApiService.api
        val user = UserManager.instance.user
        // Falls back to user id 0 when no user is logged in.
        val parseInt = user?.userId?.toInt() ?: 0
        // Only a success handler is given, so after a failed request hasCustomizedTags keeps its
        // previous value.
        ins.getCustomizedHobby(parseInt).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(onSuccess = {
            hasCustomizedTags = it!!.isNotEmpty()
        }))
    }

    private fun startProgressAnim() {
        // Animates from 0 to the score over 1000 ms; each frame moves the ring and writes the
        // truncated value, e.g. for a score of 75 a mid-frame value of 37.5 shows 37.
        val valueAnimator = ValueAnimator.ofFloat(0f, myProfileTotalScore.toFloat())
        valueAnimator.duration = 1000
        valueAnimator.addUpdateListener {
            val animatedValue = it.animatedValue as Float
            cpvProgress.setCurrentProgress(animatedValue)
            tvPercentage.text = string(CommonR.string.profile_percentage, animatedValue.toInt())
        }
        valueAnimator.start()
    }

    /**
     * The text and the ring share one threshold: a score of 89 uses color_profile_score for both,
     * while 90 or more uses edit_profile_content_color for both.
     */
    private fun initScoreColor() {
        tvPercentage.setTextColor(
            if (myProfileTotalScore < 90)
                color(R.color.color_profile_score)
            else
                color(R.color.edit_profile_content_color))
        cpvProgress.setOuterColor(
            if (myProfileTotalScore < 90)
                ContextCompat.getColor(this, R.color.color_profile_score)
            else
                ContextCompat.getColor(this, R.color.edit_profile_content_color)
        )
    }

    private fun initProfileList() {
        val data = createListData()
        profileAdapter.setList(data)
    }

    /**
     * Builds one row per section with icon, title, tips, status text, type key and sort value.
     * Example: photos incomplete (1), basics complete (102), answers incomplete (3), info complete
     * (104) sorts as photos, answers, basics, info.
     */
    private fun createListData(): MutableList<ProfileCompletionEntity> {
        val mutableList = mutableListOf<ProfileCompletionEntity>()
        mutableList.apply {
            add(ProfileCompletionEntity(
                R.drawable.icon_photos,
                string(CommonR.string.profile_photos),
                string(CommonR.string.profile_photos_tips),
                if (photosCompletion == photosTotalCompletion)
                    string(CommonR.string.profile_complete)
                else
                    string(CommonR.string.profile_completion_progress, photosCompletion, photosTotalCompletion),
                photoScore,
                if (photosCompletion == photosTotalCompletion) 101 else 1)
            )
        }
        mutableList.apply {
            add(ProfileCompletionEntity(
                R.drawable.icon_basics,
                string(CommonR.string.profile_basics),
                string(CommonR.string.profile_basics_tips),
                if (myBasicCompletion == myBasicTotalCompletion)
                    string(CommonR.string.profile_complete)
                else
                    string(CommonR.string.profile_completion_progress, myBasicCompletion, myBasicTotalCompletion),
                basicScore,
                if (myBasicCompletion == myBasicTotalCompletion) 102 else 2
            ))
        }
        mutableList.apply {
            add(ProfileCompletionEntity(
                R.drawable.icon_answer,
                string(CommonR.string.profile_answers),
                string(CommonR.string.profile_answers_tips),
                if (profileAnswersCompletion == profileAnswersTotalCompletion)
                    string(CommonR.string.profile_complete)
                else
                    string(CommonR.string.profile_completion_progress, profileAnswersCompletion, profileAnswersTotalCompletion),
                textScore,
                if (profileAnswersCompletion == profileAnswersTotalCompletion) 103 else 3
            ))
        }
        mutableList.apply {
            add(ProfileCompletionEntity(
                R.drawable.icon_info,
                string(CommonR.string.profile_info),
                string(CommonR.string.profile_info_tips),
                if (myInfoCompletion == myInfoTotalCompletion)
                    string(CommonR.string.profile_complete)
                else
                    string(CommonR.string.profile_completion_progress, myInfoCompletion, myInfoTotalCompletion),
                myInfoScore,
                if (myInfoCompletion == myInfoTotalCompletion) 104 else 4
            ))
        }
        // 已完成项的排序值加了 100，排序后未完成项在前
        mutableList.sortBy { it.sort }

        return mutableList
    }

    // 从本页添加照片后开始上传
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSelectedMutableEvent(event: SelectedMutablePhotoEvent) {
        // Reacts only to photo type 1 selected from this screen; selections from other screens or
        // of other types are ignored.
        if (event.photoType != 1 || event.openFrom != "add_photo_from_profile_complete") { return }

        // The selected photos are sent to the upload service as a JSON string; statePopup and
        // showError are sent as false, and a caption is added only when it is non-empty.
        val service = Intent(this, UploadPhotoService::class.java)
        service.putExtra("photoList", Gson().toJson(event.photos))
        service.putExtra("type", event.photoType)
        service.putExtra("open_from", event.openFrom)
        service.putExtra("statePopup", false)
        service.putExtra("showError", false)
        if (!event.about.isNullOrEmpty()) {
            service.putExtra("PHOTO_CAPTION", event.about)
        }
        startService(service)
    }

    //更新分数
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateProfileScoreEvent) {
        // Re-fetches the score so that the ring, the colours and the row order all reflect the
        // change.
        getUserProfileScore()
    }

    // 更新分数和自定义标签
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChooseHobbyEvent(event: ChooseHobbiesSuccessEvent) {
        // Hobby changes can affect both the score and the customized-tags flag, so both requests
        // are repeated.
        getUserProfileScore()
        getCustomizedTags()
    }

    // 上传照片消息
    private var uploadingPopup: UploadingPopup? = null

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadPhotoStatusEvent(event: UploadPhotoStatusEvent) {
        // One popup is created lazily and reused across status events; cancelling it clears the
        // reference, so the next event builds a new popup.
        if (uploadingPopup == null) {
            uploadingPopup = UploadingPopup(this@ProfileCompletionActivity)
        }
        uploadingPopup?.setFailed(event.isFailed, event.needShowErrorPopup)
        // The cancel listener is set again on every event; each setting does the same thing,
        // clearing the stored popup.
        uploadingPopup?.setOnCancelListener(object : UploadingPopup.CancelListener {
            override fun onCancel() {
                uploadingPopup = null
            }
        })
        // Shows the popup with the current photo index out of the total number being uploaded.
        uploadingPopup?.show(event.currentIndex, event.totalNum)
    }

    override fun onDestroy() {
        // Unregisters before super.onDestroy so that no subscriber method runs on the finished
        // activity.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
