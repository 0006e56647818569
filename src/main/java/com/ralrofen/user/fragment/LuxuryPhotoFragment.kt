/*
 * Manages the user's luxury photo album on top of BaseManagePhotoFragment by overriding its hooks:
 * the list source, layout, tip visibility and page type. It also builds an empty view whose
 * wording depends on the user's income and income verification state. The upload button on that
 * view opens the add-photo flow, and the bottom text routes to the show-off page. When a
 * ChangeLuxuryPhotoToPublicEvent arrives on the main thread, the album is refreshed and redrawn,
 * the add field is re-enabled and the tips are recomputed.
 */
package com.ralrofen.user.fragment

import android.view.View
import android.widget.TextView
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.event.ChangeLuxuryPhotoToPublicEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.view.CustomUnderlineTextView
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean__2
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.editRegisteredFlag
import com.ralrofen.libs.extend.int__3
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LuxuryPhotoFragment : BaseManagePhotoFragment() {

    private val tvTip: TextView by bind(R.id.tv_tip)
    /**
     * Bound to R.id.tv_bottom; it is wired in initView to open the show-off page and is shown only
     * when there are two or more photos.
     */
    private val tvMatchOrClash: TextView by bind(R.id.tv_bottom)

    override val layoutResId: Int get() {
        return R.layout.fragment_luxury_photo
    }

    /**
     * Uses getUser()!!, so this throws if no user is loaded, whereas initView tolerates a null
     * user.
     */
    override fun setOriginalList(): MutableList<PhotoEntity> {
        return UserManager.instance.getUser()!!.luxuryAlbum
    }

    override fun initView(root: View) {
        super.initView(root)
        val emptyView = UIHelper.inflate(requireContext(), R.layout.layout_luxury_empty_view)
        // With no current user, no empty view is set and the bottom text gets no click handler.
        UserManager.instance.getUser()?.let { user ->
            val emptyContentTip = emptyView.findViewById<TextView>(R.id.tv_empty_content)
            emptyContentTip.buildSpannableString {
                // Picks exactly one message: an income below the minimum_income_certified integer
                // wins first; otherwise an unverified income gives the upload tip; otherwise a
                // verified user gets the generic upload text.
                if (user.income < int__3(com.ralrofen.common.R.integer.minimum_income_certified)) {
                    addText(string(com.ralrofen.common.R.string.label_include_luxury_item), true)
                } else if (!user.incomeVerified()) {
                    addText(string(com.ralrofen.common.R.string.label_upload_more_luxury_tip), false)
                } else {
                    addText(string(R.string.label_upload_more_luxury), false)
                }
            }

            val emptyClickTip = emptyView.findViewById<CustomUnderlineTextView>(R.id.tv_luxury_content_click)
            // A null verifiedAnnualIncome counts as a status other than 1, so an unverified user
            // with no record sees this extra content.
            if (!user.incomeVerified() && user.verifiedAnnualIncome?.status != 1) {
                emptyView.findViewById<View>(R.id.tv_luxury_content).visible()
                emptyView.findViewById<TextView>(R.id.tv_luxury_content).buildSpannableString {
                    addText(string(com.ralrofen.common.R.string.label_upload_more_luxury_tip2), true)
                    if (!user.incomeVerified()) {
                        // The verifications link appears when the flag resource is false, when
                        // income meets the certified minimum, or when income equals 9L.
                        if (!boolean__2(com.ralrofen.common.R.bool.income_not_show_least_300000)
                            || user.income >= int__3(com.ralrofen.common.R.integer.minimum_income_certified)
                            || user.income == 9L
                        ) {
                            emptyView.findViewById<TextView>(R.id.tv_luxury_content).visible()
                            showUploadMoreLuxury(emptyClickTip)
                        }
                    }
                }
            }
            val btUpload: View = emptyView.findViewById(R.id.bt_upload)
            btUpload.click { jumpAddPhoto() }
            // The empty view is built before being handed to the adapter, so its text and click
            // handlers are already in place.
            manageAdapter.setEmptyView(emptyView)
            tvMatchOrClash.click {
                go("/tabAppCenter/showOffYourPics")
            }
        }
    }

    /**
     * Makes the underlined tip visible, sets its text and routes taps to the verifications page.
     */
    private fun showUploadMoreLuxury(emptyClickTip: CustomUnderlineTextView) {
        emptyClickTip.visible()
        emptyClickTip.editRegisteredFlag(string(com.ralrofen.common.R.string.label_upload_more_luxury_tip3))
        emptyClickTip.click {
            go("/user/verifications")
        }
    }

    /**
     * A single photo shows the tip but hides the bottom link, because the link needs
     * photoList.size > 1.
     */
    override fun showTipCall() {
        tvTip.visibility = if (photoList.size > 0) View.VISIBLE else View.GONE
        tvMatchOrClash.visibility = if (photoList.size > 1) View.VISIBLE else View.GONE
    }

    override fun needCartoon(): Boolean {
        return false
    }


    override fun photoPageType(): Int {
        return 5
    }

    @Subscribe(
        threadMode = ThreadMode.MAIN
    )
    /**
     * refreshPhoto runs first so that the redraw and the photo counts used by showTipCall reflect
     * the updated album.
     */
    fun changeLuxuryPhotoToPublicEvent(event: ChangeLuxuryPhotoToPublicEvent) {
        refreshPhoto()
        val adapter = manageAdapter
        // Whatever its prior state, showAddField ends up true before the adapter is redrawn.
        if (!adapter.showAddField) {
            adapter.showAddField = true
        }
        adapter.notifyDataSetChanged()
        showTipCall()
    }

}
