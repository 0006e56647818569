// The adapter's data setter is internal to BRVAH.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.ralrofen.user.fragment.editor

import android.view.ViewStub
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.GalleryAdapter

/**
 * Builds the volunteer-work section of profile editing from userInfo.storyOfCharity, with its text
 * and a photo grid, and sends taps to either the edit screen or a photo browser.
 */
class VolunteerEditor(root: Fragment) : BaseEditor(root) {
    private val viewStub by bind<ViewStub>(R.id.layout_volunteer_work)
    private val clMyVolunteerWork by bind<ConstraintLayout>(R.id.clMyVolunteerWork)
    private val volunteerContent by bind<ExpandableTextView>(R.id.volunteer_content)
    private val volunteerPhotos by bind<RecyclerView>(R.id.volunteer_photos)
    /**
     * oldPhotoList and oldContent mirror the story's photos and text; they feed both the adapter
     * and the extras passed to the edit screen.
     */
    private var oldPhotoList: ArrayList<AssetEntity> = arrayListOf()
    private var oldContent: String = ""
    private var photosAdapter: GalleryAdapter? = null
    override fun attach() {
        // When the need_volunteer_work flag is false, the stub is never inflated and photosAdapter
        // stays null.
        if (boolean__4(CommonR.bool.need_volunteer_work)) {
            viewStub.inflate()
            clMyVolunteerWork.click {
                goVolunteerWork()
            }
            // With no story, only the click handler is set, and no adapter is created.
            if (userInfo.storyOfCharity != null) {
                if (userInfo.storyOfCharity.attachments.isNotEmpty()) {
                    volunteerPhotos.visible()
                }
                volunteerPhotos.visible()
                oldContent = userInfo.storyOfCharity.content
                volunteerContent.originalText =
                    oldContent.replaceBlankLeaveOne("\n")
                photosAdapter = GalleryAdapter(6, false).apply {
                    userInfo.storyOfCharity.attachments.forEach {
                        oldPhotoList.add(AssetEntity(it.id.toLong(), it.url))
                    }
                    // setNewInstance keeps oldPhotoList itself as the adapter's data list, so
                    // later changes to oldPhotoList change what the adapter holds.
                    setNewInstance(oldPhotoList)
                    setItemClick {
                    }
                    // A tap on a photo opens the browser at that photo's position within the
                    // story's attachments.
                    setOnItemClickListener { _, _, position ->
                        previewPhoto(position, userInfo, userInfo.storyOfCharity.attachments)
                    }
                }
                volunteerPhotos.adapter = photosAdapter
                // Photos are laid out in three columns, with 10dp gaps between items and no
                // spacing on the outer edges.
                volunteerPhotos.layoutManager = GridLayoutManager(volunteerPhotos.context, 3)
                volunteerPhotos.addGridItemDecoration(10.dp2Px(), 10.dp2Px(), includeEdge = false)

            }
        }
    }

    /**
     * Refills the same oldPhotoList from the current attachments and refreshes the adapter and
     * text; when attach built no adapter, only the cached list and text change.
     */
    override fun update() {
        super.update()
        oldPhotoList.clear()
        userInfo.storyOfCharity.attachments.forEach {
            oldPhotoList.add(AssetEntity(it.id.toLong(), it.url))
        }
        photosAdapter?.setList(oldPhotoList)
        oldContent = userInfo.storyOfCharity.content
        volunteerContent.originalText = oldContent
    }

    private fun goVolunteerWork() {
        go("/user/editMyVolunteerWork") {
            // The edit screen receives the cached photos and text under these keys.
            withParcelableArrayList("VOLUNTEER_PHOTO_LIST", oldPhotoList)
            withString("VOLUNTEER_CONTENT", oldContent)
        }
        AnalysisHelper.logEvent("Edit_Profile_Charity_Click")
    }

    /**
     * Each attachment is turned into a PhotoEntity holding its url and id, and the list goes to
     * the browser as a JSON string.
     */
    private fun previewPhoto(position: Int, userEntity: UserEntity, attachments: List<AttachmentEntity>) {
        val photoEntities = arrayListOf<PhotoEntity>()
        attachments.forEach {
            photoEntities.add(
                PhotoEntity(
                    url = it.url,
                    id = it.id,
                )
            )
        }
        go("/common/photoBrowser") {
            withString("photos", JsonUtil.toJson(photoEntities))
            // A negative position is clamped, so -1 opens the browser at index 0.
            withInt("index", if (position < 0) 0 else position)
            // The user is also serialized to JSON, and the browser is opened in preview mode with
            // this screen given as its origin.
            withString("user_entity", JsonUtil.toJson(userEntity))
            withBoolean("is_preview", true)
            withString("OPEN_FROM", "open_from_more_info_edit")
        }
    }
}
