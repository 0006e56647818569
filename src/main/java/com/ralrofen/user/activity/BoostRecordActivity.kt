/*
 * Shows the signed-in user's boost status and history. initView first reads the profile id and
 * display name from the launching intent and styles the bars. It then sets up four parts: the
 * remaining-boost count from BoostManager's live data, the next-grant notice from getBoostDate,
 * the record list hosted in BoostRecordFragment, and the avatar taken from UserManager. The boost
 * button runs an avatar check before handing off to BoostManager. The EventBus registration made
 * in initView is paired with the unregister in onDestroy, which lets photo-upload events redraw
 * the avatar while the screen is alive.
 */
package com.ralrofen.user.activity

import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.event.PhotoUploadSuccessEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.BoostManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.dialog.BoostAvatarDialog
import com.ralrofen.user.fragment.BoostRecordFragment
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BoostRecordActivity: BaseActivity() {

    private val tvBoostRecordTipOne by bind<TextView>(R.id.tvBoostRecordTipOne)
    private val boostNow by bind<TextView>(R.id.boostNow)
    private val tvBoostLeft by bind<TextView>(R.id.tv_boost_left)
    private val boostRecordAvatar by bind<ImageView>(R.id.boost_record_avatar)

    /**
     * Defaults to 0 when the intent carries no "boost_record_profile_id" extra; it must be read
     * before initRecordList, which passes it on.
     */
    private var profileId = 0
    /**
     * This is a snapshot taken once in initView; later avatar reloads reuse this object rather
     * than asking UserManager again.
     */
    private var userInfo: UserEntity? = null

    override fun getLayoutId() = R.layout.activity_boost_record

    override fun initView() {
        UltimateBarX.with(this)
            .light(false)
            .color(color(com.ralrofen.common.R.color.color_2E3030))
            .applyStatusBar()
        EventBusHelper.register(this)
        profileId = intent.getIntExtra("boost_record_profile_id", 0)
        userInfo = UserManager.getInstance().user
        findViewById<TextView>(R.id.tv_username).text = intent.getStringExtra("boost_record_user_name") ?: ""
        toolbar.apply {
            setBackgroundColor(color(com.ralrofen.common.R.color.color_2E3030))
            left(com.ralrofen.common.R.drawable.icon_boost_record_left_back).click {
                finish()
            }
            center(string(com.ralrofen.common.R.string.my_boosts), com.ralrofen.common.R.color.white)
        }
        initBoost()
        loadAvatar()
        initRecordList()
        initBoostDate()
        AnalysisHelper.logEvent("My_My_Boost_Page_View")
    }

    /**
     * The notice shows only when nextDays is above 0. Values above 1 pick the plural string, so 3
     * gives the plural text filled with 3. A value of 1 picks the singular string. A value of 0
     * also sets the singular text, but the view is hidden.
     */
    private fun initBoostDate() {
        ApiService.api.getBoostDate()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                tvBoostRecordTipOne.visible(it.nextDays > 0)
                if (it.nextDays > 1) {
                    tvBoostRecordTipOne.text = string(R.string.next_get_boost_date_plural, it.nextDays)
                } else {
                    tvBoostRecordTipOne.text = string(R.string.next_get_boost_date_singular, it.nextDays)
                }
            }))
    }


    private fun initRecordList() {
        // 获取 FragmentManager 和开启事务
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // 创建 Fragment 实例
        val fragment = BoostRecordFragment()
        // 添加参数到 Fragment（仅当 Fragment 已有参数时）
        fragment.arguments?.putInt("boost_record_profile_id", profileId)
        // 将 Fragment 添加到容器中
        transaction.replace(R.id.boost_record_fragment, fragment)
        // 提交事务
        transaction.commitNowAllowingStateLoss()
    }


    private fun initBoost() {
        // Observing with this activity as owner ties updates to its lifecycle. Gold status is
        // re-read from UserManager on every emission, so the "left" label follows the current
        // user. The boost button shows only while at least one boost remains.
        BoostManager.getInstance().boostLiveData.observe(this, Observer {
            val isGold = UserManager.getInstance().user?.isGold == true
            tvBoostLeft.visible(isGold)
            boostNow.visible(it.boostsRemainCount > 0)
            if (isGold) {
                // The count picks the phrasing: 0 and 1 have their own strings, and any other
                // count, for example 5, uses the general plural string.
                when (it.boostsRemainCount) {
                    0 -> tvBoostLeft.text = string(R.string.record_boost_left_zero_time, it.boostsRemainCount)
                    1 -> tvBoostLeft.text = string(R.string.record_boost_left_one_time, it.boostsRemainCount)
                    else -> tvBoostLeft.text = string(R.string.record_boost_left_times, it.boostsRemainCount)
                }
            }
        })

        boostNow.click {
            // 先去检查用户是否设置了头像
            val user = UserManager.getInstance().user!!
            // With no photos, the dialog offers two paths: its first callback sends the user to
            // edit their profile, and its second starts the boost anyway. With photos, the boost
            // starts directly.
            if (user.photos.isEmpty()) {
                BoostAvatarDialog(this, {
                    uploadAvatar()
                }, {
                    startBoost()
                }).show()
            } else {
                startBoost()
            }
        }
    }

    private fun startBoost() {
        showLoading()
        // The loading indicator shown above is cleared by the first callback, and the second
        // callback closes this screen. The analytics event is logged right after the call is made,
        // whatever its outcome.
        BoostManager.getInstance().startBoost(this, this, {
            dismissLoading()
        }, {
            finish()
        })
        AnalysisHelper.logEvent("My_My_Boost_Use_Touch", mapOf("from" to "BoostRecordActivity"))
    }

    private fun uploadAvatar() {
        go("/user/editProfile")
    }

    private fun loadAvatar() {
        // The first photo, with its crop info, is preferred, and the avatar field is the fallback
        // when the photo list is empty; both are drawn as circles.
        userInfo?.let {
            if (it.photos.isEmpty()) {
                boostRecordAvatar.load(it.avatar, "option_circle", isCircle = true)
            } else {
                boostRecordAvatar.load(it.photos[0].url,option = "option_circle", isCircle = true, cropInfo = it.photos[0].cropInfo)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoUploadSuccessEvent(event: PhotoUploadSuccessEvent) {
        loadAvatar()
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
