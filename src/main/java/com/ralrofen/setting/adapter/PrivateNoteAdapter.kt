/*
 * Binds each private note entry into a row showing the noted member's avatar, name, location with
 * age and gender, note text and last-updated time. Hidden profiles get a placeholder avatar, a
 * grey name and no location line. Edit and delete taps go to callbacks the owner registers
 * beforehand; taps made before registration do nothing.
 */
package com.ralrofen.setting.adapter

import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.data.entity.PrivateNoteEntity
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.setting.R
import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.R as LibsR

class PrivateNoteAdapter :
    BaseQuickAdapter<PrivateNoteEntity, BaseViewHolder>(R.layout.item_private_note) {

    private var onEditClick: ((PrivateNoteEntity) -> Unit)? = null
    /**
     * The delete callback receives the member's userId, not the note entity.
     */
    private var onDeleteClick: ((String) -> Unit)? = null

    fun setEditClick(onEditClick: (PrivateNoteEntity) -> Unit) {
        this.onEditClick = onEditClick
    }

    fun setDeleteClick(onDeleteClick: (String) -> Unit) {
        this.onDeleteClick = onDeleteClick
    }

    override fun convert(holder: BaseViewHolder, item: PrivateNoteEntity) {
        val ivAvatar: ImageView = holder.getView(R.id.iv_avatar)
        val tvUsername: TextView = holder.getView(R.id.tv_username)
        val tvLocation: TextView = holder.getView(R.id.tv_location)
        val tvNoteContent: TextView = holder.getView(R.id.tv_note_content)
        val tvUpdateTime: TextView = holder.getView(R.id.tv_update_time)
        val ivEdit: ImageView = holder.getView(R.id.iv_edit)
        val ivDelete: ImageView = holder.getView(R.id.iv_delete)

        // Hidden profiles use a drawable resource instead of a URL, one specific avatar URL is
        // swapped for another, and any other value is used as is.
        val avatar = when {
            item.isHideProfile() -> {
                CommonR.drawable.hidden_circle
            }
            item.avatar == "https://pic.app.example/avatar/gender.png" -> {
                "https://pic.app.example/avatar/gender1.png"
            }
            else -> {
                item.avatar
            }
        }
        ivAvatar.load(
            avatar,
            "option_circle",
            placeholder = CommonR.drawable.default_avatar,
            error = CommonR.drawable.default_avatar,
            isAvatar = true
        )

        tvUsername.text = item.username
        // Both branches set the colour, so a recycled view never keeps the previous row's grey.
        if (item.isHideProfile()){
            tvUsername.setTextColor(tvUsername.color(CommonR.color.color_888888))
        }else{
            tvUsername.setTextColor(tvUsername.color(LibsR.color.text_theme))
        }
        tvNoteContent.text = StringUtils.deleteSugar(item.note).replaceBlankLeaveOne("\t")
        // created is read as seconds and widened to Long before multiplying by 1000 into
        // milliseconds; e.g. 1,700,000,000 times 1000 would overflow an Int.
        tvUpdateTime.text = string(
            R.string.last_updated,
            DateUtils.getSimpleDate(item.created.toLong() * 1000))
        tvUpdateTime.keepOriginTextSize(15f)

        // The state abbreviation falls back to the entry's top-level state when the location lacks
        // one.
        val location = LocationEntity(
            city = item.location.city,
            country = item.location.country,
            stateAbbr = item.location.stateAbbr ?: item.state,
            countAbbr = item.location.countAbbr,
            countCode = item.location.countCode
        ).toDotAddress()

        tvLocation.text = UserHelper.getAddress2Age2Gender(location, item.age, item.genderId.toInt())
        // Visibility is reset on every bind, so recycled rows show the location only for visible
        // profiles.
        tvLocation.visible(!item.isHideProfile())
        // Avatar, name and location all open the profile, passing the hidden flag along.
        listOf(ivAvatar, tvUsername, tvLocation).clicks {
            goProfile(
                userId = item.userId,
                from = "Moments",
                hidden = item.isHideProfile(),
                context = context
            )
        }
        ivEdit.click {
            onEditClick?.invoke(item)
        }

        ivDelete.click {
            onDeleteClick?.invoke(item.userId)
        }
    }
}
