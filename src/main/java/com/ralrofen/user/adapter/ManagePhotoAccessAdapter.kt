/*
 * Binds one access-request row: a circular avatar, the name in upper case, the age after a comma,
 * and a dot-joined location line. Each row has three tap targets. Each tap looks up the row's
 * index with getItemPosition when it is tapped and passes that index to the matching callback, so
 * the caller works on the adapter's list by position. A callback left null makes its tap do
 * nothing.
 */
package com.ralrofen.user.adapter

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Priority
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ManagePhotoUserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R
import java.util.Locale

/**
 * 相册访问请求列表: each row can be deleted (deleteMode), blocked or reported; cutIntrView hides
 * the location line.
 */
class ManagePhotoAccessAdapter(
    layoutResId: Int,
    private val deleteMode: Boolean = false,
    private val cutIntrView: Boolean = false,
    private val goTo: ((Int) -> Unit)? = null,
    private val showBlockDialog: ((Int) -> Unit)? = null,
    private val showDeleteDialog: ((Int) -> Unit)? = null
) : BaseQuickAdapter<ManagePhotoUserEntity, BaseViewHolder>(layoutResId) {

    override fun convert(helper: BaseViewHolder, item: ManagePhotoUserEntity) {
        helper.getView<ImageView>(R.id.ivHeader).load(item.avatar, isCircle = true, priority = Priority.HIGH)
        // Locale.ROOT keeps the upper-casing the same whatever the device language, so a Turkish
        // locale does not turn "i" into a dotted capital.
        helper.setText(R.id.tvUserName, item.username.uppercase(Locale.ROOT))
        helper.setText(R.id.tv_user_age, ", ${item.age}")
        helper.setText(R.id.tv_region_info, item.location.toDotAddress())
        // The location text is still set when cutIntrView is true; setGone only takes the line out
        // of the layout.
        helper.setGone(R.id.tv_region_info, cutIntrView)
        helper.getView<View>(R.id.ivDelete).apply {
            visible(deleteMode)
            // The index is read at tap time, not at bind time. After an earlier row is removed,
            // this row then reports its current index rather than the one it was bound with.
            click { showDeleteDialog?.invoke(getItemPosition(item)) }
        }
        helper.getView<View>(R.id.ivMore).click { showBlockDialog?.invoke(getItemPosition(item)) }
        helper.getView<View>(R.id.tv_report).click { goTo?.invoke(getItemPosition(item)) }
    }
}
