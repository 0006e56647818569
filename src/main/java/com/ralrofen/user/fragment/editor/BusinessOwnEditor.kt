/*
 * Renders the business-own profile section. attach wires the click target, a horizontal photo
 * strip and the premium tag, then fills content, photos and tag from userInfo; update(any)
 * refreshes the same three after calling super. Clicking the section opens the editor activity for
 * gold users and the upgrade flow for everyone else. Tapping a photo opens the shared photo
 * browser over the full business album.
 */
package com.ralrofen.user.fragment.editor

import android.content.Intent
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.activity.EditBusinessOwnActivity
import com.ralrofen.user.adapter.MoreInfoGalleryAdapter
import com.ralrofen.user.fragment.editor.base.BaseEditor2
import com.ralrofen.user.fragment.editor.base.bind

class BusinessOwnEditor(fragment: Fragment) : BaseEditor2(fragment) {

    private val tvBusinessOwnContent by bind<ExpandableTextView>(this, R.id.tv_business_own_content)
    private val rvPhotos by bind<RecyclerView>(this, R.id.rv_business_own_photos)
    private val tvTagPremium by bind<TextView>(this, R.id.tv_business_own_premium)

    private var photoAdapter: MoreInfoGalleryAdapter? = null

    override fun viewStub() = R.id.stub_business_own

    override fun enable(): Boolean {
        return com.ralrofen.common.R.bool.has_business_own.boolean__4()
    }

    override fun attach() {
        editorView.click {
            // A null user counts as not gold and is sent to the upgrade flow.
            if (UserManager.getInstance().user?.isGold == true) {
                Intent(requireContext(), EditBusinessOwnActivity::class.java).let { requireContext().startActivity(it) }
            } else {
                goUpgrade(from = "Profile_Business_I_Own")
            }
        }
        photoAdapter = MoreInfoGalleryAdapter(MoreInfoGalleryAdapter.NOT_ACTION).apply {
            setItemClick {
                previewPhoto(it, userInfo.myBusinessAlbum ?: emptyList())
            }
        }
        rvPhotos.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        rvPhotos.adapter = photoAdapter
        // Skipping the decoration when one already exists keeps repeated attach calls from
        // stacking 16dp gaps between items.
        if (rvPhotos.itemDecorationCount == 0) {
            rvPhotos.addLinearItemDecoration(isHorizontal = true, space = 16.dp2Px(), includeStart = false, includeEnd = false)
        }
        updateContent()
        updatePhotos()
        updateGold()
    }

    private fun updateGold() {
        // Visible whenever isGold is not true, including when there is no user at all.
        tvTagPremium.visible(UserManager.getInstance().user?.isGold != true)
    }

    override fun update(any: Any?) {
        super.update(any)
        // Returns before touching any views when isInitialized is false.
        if (!isInitialized) return
        updateContent()
        updatePhotos()
        updateGold()
    }

    private fun updateContent() {
        // A null myBusiness leaves whatever text the view already shows.
        userInfo.myBusiness?.let {
            tvBusinessOwnContent.originalText = it.content
        }
    }

    private fun updatePhotos() {
        userInfo.myBusinessAlbum.let { photos ->
            rvPhotos.visible(!photos.isNullOrEmpty())
            if (!photos.isNullOrEmpty()) {
                // Only the first photo's url goes to the adapter, so the strip shows a single
                // thumbnail; a null or empty album hides the strip instead.
                photoAdapter?.setList(listOf(photos[0].url))
            }
        }
    }

    private fun previewPhoto(index: Int, photos: List<PhotoEntity>) {
        // The index is clamped, so a negative position such as -1 opens at 0; photos and user are
        // passed as JSON strings.
        go("/common/photoBrowser", params = {
            withString("photos", JsonUtil.toJson(photos))
            withInt("index", if (index < 0) 0 else index)
            withString("user_entity", JsonUtil.toJson(UserManager.getInstance().user))
            withBoolean("is_preview", true)
            withString("OPEN_FROM", "open_from_more_info_edit")
        })
    }
}
