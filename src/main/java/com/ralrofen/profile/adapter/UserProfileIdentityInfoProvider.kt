/*
 * Binds the identity header of a profile list to the adapter's current user: name, age and
 * location line, headline, online state, badge icons and a travel location. convert drives
 * everything, and each helper writes only into views of the given holder. Two layout modes, picked
 * by a resource flag, run a measure-and-rewrap pass after the row has been laid out, moving the
 * icon row below the name when it would not fit. The travel location is shortened on an IO
 * coroutine and written back only if the view's tag still holds the token from the same bind.
 */
package com.ralrofen.profile.adapter

import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.flexbox.FlexboxLayout
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.db.LocationDao
import com.ralrofen.common.db.LocationDatabase
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.util.userNeedShowVerifyIncomeIcon
import com.ralrofen.common.util.userNeedShowVerifyMIcon
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.profile.IdentityIconsLayout
import com.ralrofen.profile.R
import com.ralrofen.profile.dialog.UserVerifiedDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.ralrofen.common.R as CommonR

/**
 * Row provider for the identity item; isPreview lifts the hidden-profile and blocked-me checks in
 * bindOnlineView.
 */
class UserProfileIdentityInfoProvider (
    var pageFrom: String? = null,
    var isPreview: Boolean = false,
    var isFromRequest: Boolean = false
) : BaseItemProvider<Any>() {
    override val itemViewType: Int = UserProfileBaseAdapter.TYPE_IDENTITY.toInt()
    override val layoutId = R.layout.item_profile_identity_info
    /**
     * Created lazily, so the database is opened only when a travel location is first shortened.
     */
    private val locationDao: LocationDao by lazy { LocationDatabase.getInstance().locationDao() }

    override fun convert(helper: BaseViewHolder, item: Any) {
        // The user comes from the owning adapter, not from item, so this provider works only
        // inside a UserProfileBaseAdapter.
        val user = (getAdapter() as UserProfileBaseAdapter).user
        helper.getView<TextView>(R.id.user_name).text = user.username
        val tvAgeLocation: TextView = helper.getView(R.id.profile_age_location)
        tvAgeLocation.text = UserHelper.getAddress2Age2Gender(
            user.location.toDotAddress(),
            user.age,
            user.gender
        )
        // Hidden when UserHelper gives back empty text, so an empty address, age and gender pair
        // leaves no blank line.
        tvAgeLocation.visible(tvAgeLocation.text.isNotEmpty())


        var viewStubTextFlag = helper.getView<ViewStub>(R.id.mmTextIconFlagStub);
        //设置页面指示图标样式，默认指示图标平铺在姓名之后，如果特殊指示图标过多，则会影响到UI
        // - true: 特殊图标平铺在姓名后，紧跟Online Now和非特殊指示图标
        // - false: 平铺在姓名后并换行置于年龄|州所在行之后
        if (boolean__4(CommonR.bool.profile_text_icon_new_design)) {
            // The listener runs once per holder, at inflation: it anchors the icons after the flag
            // flexbox and sets the provider-wide flag that makes later binds rerun the wrap check.
            viewStubTextFlag.setOnInflateListener { _, _ ->
                isViewStubInflate = true
                val layoutParams = helper.getView<IdentityIconsLayout>(R.id.icons_layout).layoutParams
                (layoutParams as ConstraintLayout.LayoutParams).startToEnd = R.id.flUserFlags
                // Posted so the measured widths read by changeViewSubOverLine come from a finished
                // layout pass.
                helper.itemView.post {
                    changeViewSubOverLine(helper)
                }
            }
            // A ViewStub leaves its parent once inflated, so a reused holder skips a second
            // inflate.
            if(viewStubTextFlag.parent != null){
                // 根据开关初始化文本指示样式
                viewStubTextFlag.inflate()
            }
        } else {
            // Posted for the same reason: changeOverLine compares measured widths, which are zero
            // before layout.
            helper.itemView.post {
                changeOverLine(helper)
            }
        }

        val tvUserSign = helper.getView<ExpandableTextView>(R.id.profile_user_sign)
        tvUserSign.setOriginalText(
            "\"" +
                    StringUtils.deleteSugar(user.headline)
                        .replaceBlankLeaveOne("\n")
                        .uppercase() + "\""
        )
        // Visibility follows the raw headline, so a headline that the cleanup reduces to nothing
        // still shows as a pair of quotes.
        tvUserSign.visible(user.headline.isNotEmpty())

        helper.getView<ImageView>(R.id.profile_iv_photo_verify).click {
            if (boolean__4(CommonR.bool.profile_show_verify_dialog)) {
                UserVerifiedDialog(context,user).show()
            }
        }

        bindOnlineView(helper, user)
        bindTipShowView(user, helper)

        val tvMyTravelLocation = helper.getView<TextView>(R.id.tvMyTravelLocation)
        // The row is hidden when home and current location match on countCode, countryId and
        // cityId, when there is no current address, or when the user hides it.
        if ((user.location.countCode == user.curLocation.countCode
                    &&user.location.countryId == user.curLocation.countryId
                    &&user.location.cityId== user.curLocation.cityId)
            || user.curLocation.curAddress.isEmpty()
            || user.hideCurrentLocation()) {
            // Clearing the tag makes any lookup still running from an earlier bind of this view
            // drop its result.
            tvMyTravelLocation.setTag(R.id.tvMyTravelLocation, null)
            tvMyTravelLocation.visible(false)
        } else {
            displayTravelLocation(user, tvMyTravelLocation)
        }

        helper.getView<View>(R.id.lgbtMonthLogo).click(block = ::lgbtClick)

        // Set by the inflate listener, so every bind after the first inflation reruns the wrap
        // check for the new user's widths.
        if (isViewStubInflate){
            helper.itemView.post {
                changeViewSubOverLine(helper)
            }
        }

        // Shown only when the resource flag is on and relocationPreference is exactly 1.
        helper.getView<View>(R.id.tv_willing_to_fly).visible(boolean__4(CommonR.bool.need_relocate) && user.relocationPreference == 1L)

    }

    private fun lgbtClick(view: View) {
        // Nothing happens when no user is logged in; the branch depends on the viewer's own logo
        // state, not on the profile shown.
        UserManager.getInstance().user?.let {
            if (!it.lightLgbtLogo()){
                go("/user/pride/month") {
                    withString("KEY_OPEN_FROM", "KEY_OPEN_FROM_PROFILE")
                }
            } else {
                // The popup is shifted 47dp left of the anchor.
                PopupWindow(
                    UIHelper.inflate(
                        context,
                        CommonR.layout.layout_lgbt_tip_pop_window
                    ), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).run{
                    // Lets a tap outside the popup dismiss it.
                    isOutsideTouchable = true
                    showAsDropDown(view, (-47).dp2Px(), 0)
                }
            }
        }
    }

    private fun bindTipShowView(
        user: UserEntity,
        helper: BaseViewHolder
    ) {

        val mIsGold = user.isGold
        // The gold tag and the premium-plus logo exclude each other: gold shows only for
        // non-premium-plus users, and staff (isStaff == 1) get neither.
        var mShowNewIcon = mIsGold && user.isStaff != 1 && !user.isPremiumPlus()
        bindViewVisible(
            helper,
            mShowNewIcon,
            R.id.user_tag
        )

        var isShowPremiumPlusLogo = user.isStaff != 1 &&  user.isPremiumPlus()
        bindViewVisible(
            helper,
            isShowPremiumPlusLogo,
            R.id.ivPremiumPlus
        )

        val selfTag = UserManager.getInstance().user
        // Income badges are allowed when the viewer is gold, when the profile owner has
        // displayCertifiedIncomeIcon set to 1, or when the viewer is looking at their own profile.
        val showIcon =
            //{自己是付费用户 (有特殊标识图标)} or { 对方在首页关闭显示认证收益标识 }
            (selfTag?.isGold ?: false || user.displayCertifiedIncomeIcon == 1) ||
                    //{用户是自己（进入到自己的主页） } 总可以显示逻辑
                    user.userId == UserManager.getInstance().user?.userId
        // The M badge takes precedence: income shows only when the M badge is not needed. Both
        // share tv_income_verify, so the view is visible if either holds.
        val showIncomeIcon =
            user.incomeVerified().userNeedShowVerifyIncomeIcon(user.gender) &&
                    !user.multiMillionaireVerified().userNeedShowVerifyMIcon(user.gender) && showIcon
        val showMIcon =
            user.multiMillionaireVerified().userNeedShowVerifyMIcon(user.gender) && showIcon
        bindViewVisible(
            helper,
            showIncomeIcon || showMIcon,
            R.id.tv_income_verify
        )

        bindViewVisible(
            helper,
            user.isVerified,
            R.id.profile_iv_photo_verify
        )

        bindViewVisible(
            helper,
            user.isStaff == 1,
            R.id.tagClientAdvisor
        )

        bindViewVisible(
            helper,
            user.lightLgbtLogo(),
            R.id.lgbtMonthLogo
        )

        bindViewVisible(
            helper,
            false,
            R.id.ivApproveIdea
        )

        // Needs both advanced verification and the has_quality_single resource flag.
        bindViewVisible(
            helper,
            user.isVerifiedAdvanced() && boolean__4(CommonR.bool.has_quality_single),
            R.id.ivQualitySingle
        )

    }

    private fun changeOverLine(helper: BaseViewHolder) {
        val tvName = helper.getView<TextView>(R.id.user_name)
        val nameTvWidth = tvName.measuredWidth
        val iconsLayout = helper.getView<IdentityIconsLayout>(R.id.icons_layout)
        val layoutParams = iconsLayout.layoutParams
        val tvMyTravelLocation = helper.getView<TextView>(R.id.tvMyTravelLocation)
        // Worked example: screen 1080 px at density 3 gives 1080 − 120 = 960; a 500 px name plus
        // 480 px of icons is 980, which is at least 960, so the icons wrap.
        val needShowWidth = ScreenUtil.getScreenWidth() - 40.dp.toInt()
        // 特殊Icon比较多，需要换行UI显示
        if (nameTvWidth + iconsLayout.measuredWidth >= needShowWidth) {
            (layoutParams as ConstraintLayout.LayoutParams).apply {
                // The old same-row constraints are unset before the new ones are added.
                topToTop = ConstraintSet.UNSET
                // The icons row moves to its own full-width line under the age and location text,
                // starting at the parent's start.
                startToEnd = ConstraintSet.UNSET
                startToStart = ConstraintSet.PARENT_ID
                bottomToBottom = ConstraintSet.UNSET
                topToBottom = R.id.profile_age_location
                width = ViewGroup.LayoutParams.MATCH_PARENT
            }

            // Reassigning the changed params makes the view request a new layout.
            iconsLayout.layoutParams = layoutParams
            val tvMyTravelLocationParams = tvMyTravelLocation.layoutParams
            (tvMyTravelLocationParams as ConstraintLayout.LayoutParams).apply {
                // Keeps the travel location below the icons once they occupy their own row.
                topToBottom = R.id.icons_layout
            }
            tvMyTravelLocation.layoutParams = tvMyTravelLocationParams
        }
    }

    private fun changeViewSubOverLine(helper: BaseViewHolder) {
        // 特殊Icon比较多，需要换行UI显示
        val tvName = helper.getView<TextView>(R.id.user_name)
        val iconTextContainer = helper.getView<IdentityIconsLayout>(R.id.icons_layout)
        val flUserFlag = helper.getView<FlexboxLayout>(R.id.flUserFlags)
        val nameTvWidth = tvName.measuredWidth
        val tvMyTravelLocation = helper.getView<TextView>(R.id.profile_age_location)
        val realGoodIcon = helper.getView<ImageView>(R.id.ivQualitySingle)
        val realGoodIconWidh = realGoodIcon.measuredWidth
        // The quality icon's width is taken off the space first, so the threshold is the screen
        // width minus 40dp and that icon.
        val needShowWidth = ScreenUtil.getScreenWidth() - 40.dp.toInt() - realGoodIconWidh

        val tvMyTravelLocationParams = tvMyTravelLocation.layoutParams
        tvMyTravelLocation.layoutParams = tvMyTravelLocationParams


        // 需要换行UI显示
        if (nameTvWidth + iconTextContainer.measuredWidth + flUserFlag.measuredWidth >= needShowWidth) {
            (flUserFlag.layoutParams as ConstraintLayout.LayoutParams).apply {
                topToTop = ConstraintSet.UNSET
                startToEnd = ConstraintSet.UNSET
                startToStart = ConstraintSet.PARENT_ID
                bottomToBottom = ConstraintSet.UNSET
                // The flags flexbox becomes a full-width row under the name, 4dp below it.
                topToBottom = R.id.user_name
                width = ViewGroup.LayoutParams.MATCH_PARENT
                topMargin = 4.dp2Px()
            }

            // 地址距离上方图标间距10dp
            (tvMyTravelLocation.layoutParams as ConstraintLayout.LayoutParams).apply {
                // The age and location line then sits 10dp below the flags row.
                topToBottom = R.id.flUserFlags
                topMargin = 10.dp2Px()
            }
            // Reassigning the same params requests a layout so the changed constraints apply.
            flUserFlag.layoutParams = flUserFlag.layoutParams

            // name 和iconTextContainer 同在第二行同排显示，默认情况，如果Icon图标过多，name仍然需要展示
            (iconTextContainer.layoutParams as ConstraintLayout.LayoutParams).apply {
                // On a wrap, the icon container follows the name directly instead of the flags.
                startToEnd = R.id.user_name
            }
            iconTextContainer.layoutParams = iconTextContainer.layoutParams

            (tvName.layoutParams as ConstraintLayout.LayoutParams).apply {
                startToStart = ConstraintSet.PARENT_ID
                endToStart = R.id.icons_layout
                // A MATCH_CONSTRAINT width lets the name shrink between the parent start and the
                // icons instead of pushing the icons off screen. Together with bias 0 and a packed
                // chain, it stays left-aligned.
                width = ConstraintSet.MATCH_CONSTRAINT
                horizontalBias = 0f
                horizontalChainStyle = ConstraintSet.CHAIN_PACKED
            }
        } else {
            (tvMyTravelLocation.layoutParams as ConstraintLayout.LayoutParams).apply {
                // Without a wrap, the age and location line goes under the flags or under the
                // name, depending on the flexbox's isInLayout state.
                topToBottom = if (flUserFlag.isInLayout) R.id.flUserFlags else R.id.user_name
            }
            (iconTextContainer.layoutParams as ConstraintLayout.LayoutParams).apply {
                startToEnd = R.id.flUserFlags
            }
            (tvName.layoutParams as ConstraintLayout.LayoutParams).apply {
                startToStart = ConstraintSet.PARENT_ID
                endToStart = ConstraintSet.UNSET
                // Restores a wrap-content name so it no longer shares a chain with the icons.
                width = ConstraintSet.WRAP_CONTENT
            }
        }
        tvMyTravelLocation.layoutParams = tvMyTravelLocationParams

        //质量好评icon
        if (boolean__4(CommonR.bool.has_quality_single)){

            // The click is set only when the resource flag enables the quality icon, which is also
            // the only case where bindTipShowView can show it.
            realGoodIcon.click {
                go("/user/verifications")
            }
        }
    }

    private fun bindViewVisible(
        helper: BaseViewHolder,
        judgingTag:Boolean,
        viewId:Int){

        // Visible when judgingTag is true, otherwise hidden through the visible extension.
        helper.getView<View>(viewId).visible(judgingTag)
    }

    private fun bindOnlineView(helper: BaseViewHolder,userEntity: UserEntity) {
        val ogTagView = helper.getView<View>(R.id.tag_online)
        val tvStateView = helper.getView<TextView>(R.id.tv_online)
        // Since && binds tighter than ||, the checks are: hidden profile (not in preview), blocked
        // me (not in preview), or blocked with an empty or "-1" user id.
        if (userEntity.isHideProfile && !isPreview ||
            userEntity.isBlockedMe() && !isPreview ||
            userEntity.isBlocked() && userEntity.userInfoIsEmpty()
        ) {
            tvStateView.gone()
            ogTagView.gone()
            return
        }
        when {
            // Online takes precedence over recently online; each state sets its own dot background
            // and label.
            userEntity.isOnline() -> {
                ogTagView.visible()
                tvStateView.visible()
                ogTagView.background = drawable(context, CommonR.drawable.shape_online)
                tvStateView.text = string(CommonR.string.online_now)
            }
            userEntity.isOnLineRecently() -> {
                ogTagView.visible()
                tvStateView.visible()
                ogTagView.background = drawable(context, CommonR.drawable.shape_online_recent)
                tvStateView.text = string(CommonR.string.online_recently)
            }
            else -> {
                ogTagView.gone()
                tvStateView.gone()
                // The text is cleared so a reused holder never shows a stale state label.
                tvStateView.text = null
            }
        }
    }

    private fun UserEntity.userInfoIsEmpty(): Boolean {
        // Treats an empty id or the id "-1" as having no user data.
        return userId.isEmpty() || userId == "-1"
    }


    /**
     * Shared by every holder this provider binds, not tracked per row; it only ever turns true.
     */
    private var isViewStubInflate = false;


    private fun displayTravelLocation(user: UserEntity, view: TextView) {
        val address = user.curLocation.curAddress
        val list = address.split(",")
        // The last comma-separated part is taken as the country name; an address without commas is
        // used whole.
        val countryName = list.last().trim()
        // A fresh object identifies this bind; the main-thread step compares by reference, so only
        // the newest request for the view writes text.
        val token = Any()
        view.setTag(R.id.tvMyTravelLocation, token)
        // The database lookups run on the IO dispatcher; only the final view update switches to
        // Main.
        CoroutineScope(Dispatchers.IO).launch {
            val stringBuilder = StringBuilder()
            val oneCountryInfo = locationDao.getCountryByName(countryName)
            var curAddress: String = user.curLocation.curAddress
            if (oneCountryInfo != null) {
                // 组装国家
                stringBuilder.append(oneCountryInfo.abbr)
                // 组装州/地区
                if (list.size > 1) {
                    // The second-to-last part is taken as the state; its stored abbreviation
                    // replaces it when found, otherwise the trimmed name stays.
                    var stateName = list[list.size - 2].trim()
                    var oneStateInfo = locationDao.getStateByCountryIdAndName(oneCountryInfo.id, stateName)
                    if (oneStateInfo != null) {
                        stateName = oneStateInfo.abbr
                    }
                    stringBuilder.insert(0, "$stateName, ")

                    // 只有些情况会有城市
                    if (list.size > 2) {
                        // Worked example: "Austin, Texas, United States" with stored abbreviations
                        // TX and US gives "Austin, TX, US"; only list[0] is used as the city, so
                        // any middle parts of a longer address are dropped.
                        var cityName = list[0].trim()
                        stringBuilder.insert(0, "$cityName, ")
                    }
                }
                // If the country is not found, or the result is empty, the raw address is shown
                // unchanged.
                if (stringBuilder.isNotEmpty()) {
                    curAddress = stringBuilder.toString()
                }
            }
            withContext(Dispatchers.Main) {
                // Skips the update when the view has been rebound or cleared since this lookup
                // started.
                if (view.getTag(R.id.tvMyTravelLocation) !== token) return@withContext
                view.visible()
                view.text = curAddress
            }
        }

    }

}
