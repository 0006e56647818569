/*
 * Manages the user's pet album on top of BaseManagePhotoFragment, using petAlbum as its list. It
 * builds the private empty view with a relabelled upload button and adds a black, non-underlined
 * link to the pet feed in both the empty text and the top tip. It always hides the sub tip and
 * shows the tip and drag hint according to the photo count. The album refreshes and redraws on
 * ChangePetPhotoToPublicEvent. Successful uploads with photoType 12, the same value photoPageType
 * returns, are logged to analytics.
 */
package com.ralrofen.user.fragment

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.event.ChangePetPhotoToPublicEvent
import com.ralrofen.common.event.PhotoUploadSuccessEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 宠物相册
 */
class PetPhotoFragment : BaseManagePhotoFragment() {

    private val tvTipSub by bind<TextView>(R.id.tv_tip_sub)
    /**
     * Shown only when there are at least two photos, per showTipCall.
     */
    private val dragTip by bind<TextView>(R.id.tv_bottom) //drag tips
    private val tvTip by bind<TextView>(R.id.tv_tip)

    override val layoutResId: Int get() {
        return R.layout.fragment_pet_photo
    }

    override fun initView(root: View) {
        super.initView(root)
        // Reuses the private-album empty layout; only the button text is changed for pets.
        val emptyView = UIHelper.inflate(requireContext(), R.layout.layout_private_empty_view)
        val emptyContentTip = emptyView.findViewById<TextView>(R.id.tv_empty_content)
        val btUpload = emptyView.findViewById<Button>(R.id.bt_upload)
        btUpload.text = string(com.ralrofen.common.R.string.btn_content_private_photos)
        btUpload.click { jumpAddPhoto() }
        manageAdapter.setEmptyView(emptyView)
        addPetFeedLink(emptyContentTip)
        // The same link builder runs on the top tip, so both texts route to the pet feed.
        addPetFeedLink(tvTip)
    }

    /**
     * Takes the upload_pet_photos string and makes the range from the start of the fixed phrase to
     * its last index clickable, routing to the pet feed.
     */
    private fun addPetFeedLink(emptyContentTip: TextView) {
        emptyContentTip.buildSpannableString {
            val textResource = string(R.string.upload_pet_photos)
            val petFeed = "Meet Other Pet Lovers Here"
            addTextByIndex(
                textResource,
                textResource.indexOf(petFeed),
                textResource.length - 1,
                false
            ) {
                config(Color.BLACK, useUnderLine = false) {
                    go("/tabAppCenter/petFeed")
                }
            }
        }
    }

    override fun isShowTips(): Boolean {
        return false
    }

    override fun setOriginalList(): MutableList<PhotoEntity> {
        return UserManager.instance.getUser()!!.petAlbum
    }

    /**
     * tvTipSub is hidden on every call, whatever the count; the tip needs one photo and the drag
     * hint two.
     */
    override fun showTipCall() {
        tvTip.visibility = if (photoList.size > 0) View.VISIBLE else View.GONE
        tvTipSub.gone()
        dragTip.visibility = if (photoList.size > 1) View.VISIBLE else View.GONE
    }

    override fun needCartoon(): Boolean {
        return false
    }

    override fun photoPageType(): Int {
        return 12
    }

    @Subscribe(
        threadMode = ThreadMode.MAIN
    )
    /**
     * Same order as the luxury album: refresh, force showAddField true, redraw, then recompute the
     * tips.
     */
    fun changePetPhotoToPublicEvent(event: ChangePetPhotoToPublicEvent) {
        refreshPhoto()
        val adapter = manageAdapter
        if (!adapter.showAddField) {
            adapter.showAddField = true
        }
        adapter.notifyDataSetChanged()
        showTipCall()
    }

    /**
     * Runs the base handling first; the analytics event is sent only for photoType 12, matching
     * photoPageType.
     */
    override fun onPhotoUploadSuccessEvent(event: PhotoUploadSuccessEvent) {
        super.onPhotoUploadSuccessEvent(event)
        if (event.photoType == 12) {
            AnalysisHelper.logEvent("PetAlbum_Pet_Photo_Upload_Success")
        }
    }
}
