/*
 * Lists a photo's comments through BaseListFragment and adds posting and deleting. initView reads
 * the profile id, attach id and photo JSON from the arguments before super.initView, so the first
 * createRequest already has them. After a post or a delete, the fragment posts an event with the
 * new comment count and the photo's album id, or -1 without a photo.
 */
package com.ralrofen.user.fragment

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.ProfilePhotoCommentEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.DeleteProfilePhotoCommentEvent
import com.ralrofen.common.event.NewProfilePhotoCommentEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import io.reactivex.Flowable

/**
 * 照片评论: the comments on one photo (key_profile_id, key_attach_id) under the photo itself
 * (key_photo). Others post comments; the photo's owner may delete any comment, a writer their own.
 */
class PhotoCommentFragment : BaseListFragment<ProfilePhotoCommentEntity>() {

    private val ivPhoto by bind<ImageView>(R.id.ivPhoto)
    private val tvPost by bind<TextView>(R.id.tv_post)
    private val etComment by bind<EditText>(R.id.et_comment)
    private val llPost by bind<View>(R.id.ll_post)

    override val layoutResId = R.layout.fragment_photo_comment
    private var profId = 0
    private var attachId = ""
    private var photo: PhotoEntity? = null

    /**
     * True when the viewer owns the photo: the profile id as a string equals the stored user's id.
     * False when there is no stored user.
     */
    private val isSelf get() = profId.toString() == UserManager.instance.user?.userId

    override fun initListView() {}

    /**
     * Each row's delete shows for the photo's owner or for the comment's writer. Tapping a row
     * opens the writer's profile unless it is the viewer's own comment.
     */
    override fun createAdapter(): BaseQuickAdapter<ProfilePhotoCommentEntity, BaseViewHolder> =
        object : BaseQuickAdapter<ProfilePhotoCommentEntity, BaseViewHolder>(R.layout.item_profile_photo_comment) {
            override fun convert(holder: BaseViewHolder, item: ProfilePhotoCommentEntity) {
                holder.getView<ImageView>(R.id.ivHeader).load(item.avatar, isCircle = true)
                holder.setText(R.id.tvUserName, item.username)
                holder.setText(R.id.tv_content, item.commentContent)
                holder.getView<View>(R.id.iv_delete).apply {
                    visible(isSelf || item.isSelf())
                    // The index is looked up when tapped and handed to deleteComment, which reads
                    // the item only after confirmation.
                    click { deleteComment(getItemPosition(item)) }
                }
                holder.itemView.click { if (!item.isSelf()) goProfile(item.userId, from = "Profile_Comment") }
            }
        }

    /**
     * The API's result is cast to the list type the base class expects; the cast is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun createRequest() = ApiService.api.getProfilePhotoComments(profId, attachId, pageNum)
            as Flowable<HttpResult<List<ProfilePhotoCommentEntity>>>

    override fun initView(root: View) {
        // Missing arguments leave profId 0 and attachId empty; the request is then made with those
        // values.
        profId = arguments?.getInt("key_profile_id", 0) ?: 0
        attachId = arguments?.getString("key_attach_id") ?: ""
        photo = JsonUtil.fromJson(arguments?.getString("key_photo"), PhotoEntity::class.java)
        // super.initView runs only after the arguments are read, since the base setup may issue
        // the first request.
        super.initView(root)
        ivPhoto.load(photo?.image, cropInfo = photo?.cropInfo)
        // The photo's owner gets no post bar, so only other users add comments.
        if (isSelf) llPost.gone()
        tvPost.click {
            val comment = etComment.text.toString()
            // Blank input such as "   " sends nothing.
            if (comment.isBlank()) return@click
            ApiService.api.addProfilePhotoComment(profId, attachId, comment)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    etComment.setText("")
                    // After a post the list is asked for page 1 again, so the new comment appears
                    // with the rest.
                    httpRequest(1)
                    // The count is taken before the reload returns: with 2 comments shown it posts
                    // 3.
                    EventBusHelper.post(NewProfilePhotoCommentEvent(profId.toString(), attachId, adapter.data.size + 1, photo?.albumId ?: -1))
                }, { ToastUtils.textToast(it.message) }))
        }
    }

    private fun deleteComment(position: Int) {
        // position was fixed when the delete icon was tapped; the item at that index is read when
        // the user confirms.
        CustomAlertDialog(requireContext(),
            content = getString(com.ralrofen.common.R.string.delete_blog_moment_comments_tips),
            leftText = getString(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = getString(com.ralrofen.common.R.string.label_YES),
            rightAction = {
                ApiService.api.deleteProfilePhotoComment(adapter.getItem(position).commentId)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(this, {
                        // The row is removed locally; the list is not reloaded after a delete.
                        adapter.removeAt(position)
                        // The count is taken after the removal, so 3 shown comments post 2.
                        EventBusHelper.post(DeleteProfilePhotoCommentEvent(profId.toString(), attachId, adapter.data.size, photo?.albumId ?: -1))
                    }, { ToastUtils.textToast(it.message) }))
            }
        ).show()
    }
}
