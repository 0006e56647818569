/*
 * Shows a paged list of ideas filtered by one status. Each row has the author, a date, expandable
 * text with an optional type tag, a horizontal snapping photo pager with a page counter, and a
 * nested list of comments. BaseListFragment drives loading through createRequest and pageNum, and
 * refresh restarts at page 1. Replying goes through the host-set onReplyClick, whose callback puts
 * the new comment at the top and rebinds the row. Deleting calls the server first and removes the
 * comment locally only on success. The photo page each idea shows is kept in its
 * attachScrollPosition, so it survives view recycling.
 */
package com.ralrofen.module_center.idea

import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.entity.ValuableIdeaAttachEntity
import com.ralrofen.common.data.entity.ValuableIdeaCommentEntity
import com.ralrofen.common.data.entity.ValuableIdeaEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.widget.ExpandableView
import com.ralrofen.common.widget.preview.AddPicturePreviewDialog
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.module_center.R
import io.reactivex.Flowable

class ValuableIdeaListFragment() : BaseListFragment<ValuableIdeaEntity>() {
    // The status is kept in the arguments, so the fragment is made again with it after a rotation
    // or restore; the host sets onReplyClick on every page, made or restored.
    constructor(status: Int) : this() {
        arguments = bundleOf("status" to status)
    }

    /**
     * Read lazily from the arguments on first use. getInt gives 0 when the key is absent.
     */
    private val status by lazy { requireArguments().getInt("status") }
    /**
     * Gets the idea id and a callback that the host must call with the new comment's content and
     * id. The default does nothing, so the comment icon has no effect until the host sets this.
     */
    var onReplyClick: (String, (commentContent: String, commentId: String) -> Unit) -> Unit = { _, _ -> }

    override val layoutResId: Int = R.layout.layout_recycler_view_list

    override fun initListView() {
    }

    override fun createAdapter(): BaseQuickAdapter<ValuableIdeaEntity, BaseViewHolder> {
        return object : BaseQuickAdapter<ValuableIdeaEntity, BaseViewHolder>(R.layout.item_valuable_idea) {

            override fun convert(holder: BaseViewHolder, item: ValuableIdeaEntity) {
                holder.getViewOrNull<ImageView>(R.id.iv_avatar)?.load(item.avatar, "option_circle")
                holder.setText(R.id.tv_name, item.username)

                // created holds seconds as a string and is scaled to milliseconds, for example
                // "1700000000" becomes 1700000000000. A null value gives 0.
                val date = DateUtils.getSimpleDate((item.created?.toLong() ?: 0) * 1000L)
                holder.setText(R.id.tv_date, date)

                // With typeDescr "Tip" and content "text", the result is "#Tip\ntext", passed
                // through replaceBlankLeaveOne("\n"). Without a type, the content is used
                // unchanged and that call is skipped.
                val content = (item.content ?: "").run {
                    if (!item.typeDescr.isNullOrEmpty()) {
                        ("#${item.typeDescr}" + "\n" + this).replaceBlankLeaveOne("\n")
                    } else {
                        this
                    }
                }
                holder.getView<ExpandableView>(R.id.tv_content).setText(content)

                // A new comments adapter and layout manager are built on every bind, so the nested
                // list always reflects item.comments at bind time.
                holder.getViewOrNull<RecyclerView>(R.id.rv_comments)?.let { rv ->
                    val commentsAdapter = CommentsAdapter { adapter, position ->
                        item.comments?.getOrNull(position)?.commentId?.let { commentId ->
                            this@ValuableIdeaListFragment.deleteComment(commentId) {
                                // item.comments and the adapter are changed at the same index, so
                                // later position lookups in the delete callback still line up.
                                item.comments?.removeAt(position)
                                adapter.removeAt(position)
                            }
                        }
                    }.apply {
                        setList(item.comments)
                        addChildClickViewIds(R.id.iv_avatar, R.id.tv_name)
                        // Nested avatar and name taps open the commenter's profile, except for
                        // support accounts.
                        setOnItemChildClickListener { adapter, view, position ->
                            val item = data[position]
                            if (view.id == R.id.iv_avatar || view.id == R.id.tv_name) {
                                if (!isSupport(item.username ?: "")) {
                                    goProfile(userId = item.userId ?: "", from = "valuable_idea")
                                }
                            }
                        }
                    }
                    rv.layoutManager = LinearLayoutManager(requireContext())
                    rv.adapter = commentsAdapter
                } ?: return

                initPhotoView(holder, item)
            }

            // BaseQuickAdapter.data has an internal setter
            @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
            private fun initPhotoView(holder: BaseViewHolder, item: ValuableIdeaEntity) {
                val rvPhotos = holder.getView<RecyclerView>(R.id.rvPhotos)
                val tvPhotoNum = holder.getView<TextView>(R.id.tvPhotoNum)

                // With no attachments, both the pager and the counter are hidden, and no adapter
                // is attached.
                if (item.attachments.isEmpty()) {
                    rvPhotos.gone()
                    tvPhotoNum.gone()
                    return
                }

                // A saved page can be past the end if the attachment list has shrunk. For example,
                // a saved 3 with 2 attachments resets to 0.
                if (item.attachScrollPosition >= item.attachments.size) {
                    item.attachScrollPosition = 0
                }

                // The counter is 1-based: page 0 of 3 shows "1/3". It is shown only when there is
                // more than one photo.
                tvPhotoNum.text = "${item.attachScrollPosition + 1}/${item.attachments.size}"
                rvPhotos.visible()
                if (item.attachments.size > 1) {
                    tvPhotoNum.visible()
                } else {
                    tvPhotoNum.gone()
                }

                rvPhotos.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                // Views are recycled, so listeners from an earlier bind are removed. The fling
                // listener must be null, because PagerSnapHelper.attachToRecyclerView throws when
                // one is already set.
                rvPhotos.clearOnScrollListeners()
                rvPhotos.onFlingListener = null
                PagerSnapHelper().attachToRecyclerView(rvPhotos)
                val ideaPhotoPagerAdapter = IdeaPhotoPagerAdapter().apply {
                    // Gets its own copy of the attachment list, made by toMutableList.
                    setNewInstance(item.attachments.toMutableList())
                    notifyDataSetChanged()
                    // A tap opens a preview of every photo URL, starting at the tapped index.
                    setOnItemClickListener { adapter, view, position ->
                        val urls = data.map { it.url }
                        AddPicturePreviewDialog(context, urls, position).show()
                    }
                }
                rvPhotos.adapter = ideaPhotoPagerAdapter
                rvPhotos.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        // Acts only once scrolling has settled, after the snap completes.
                        if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                        // Returns -1 when no page is fully visible, and that case is ignored.
                        val position = layoutManager.findFirstCompletelyVisibleItemPosition()
                        if (position < 0) return
                        // the bound idea is kept in the tag so the page survives rebinding
                        val idea = recyclerView.tag as? ValuableIdeaEntity ?: return
                        idea.attachScrollPosition = position
                        tvPhotoNum.text = "${position + 1}/${idea.attachments.size}"
                    }
                })
                // Restores the saved page before tagging, so the listener writes into the idea now
                // bound to this view.
                rvPhotos.scrollToPosition(item.attachScrollPosition)
                rvPhotos.tag = item
            }

        }.apply {
            // Row-level taps cover the author's avatar and name and the comment icon.
            addChildClickViewIds(R.id.iv_avatar, R.id.tv_name, R.id.iv_comment)
            setOnItemChildClickListener { adapter, view, position ->
                val item = data[position]
                when (view.id) {
                    R.id.iv_avatar, R.id.tv_name -> {
                        if (!isSupport(item.username ?: "")) {
                            goProfile(userId = item.userId ?: "", from = "valuable_idea")
                        }
                    }
                    R.id.iv_comment -> {
                        // Without an ideaId, the comment tap is ignored.
                        val ideaId = item.ideaId ?: return@setOnItemChildClickListener
                        // The current user is read at tap time and used as the author of the
                        // locally added comment.
                        val user = UserManager.getInstance().getUser()
                        this@ValuableIdeaListFragment.onReplyClick(ideaId) { commentContent, commentId ->
                            item.comments?.apply {
                                // The new comment goes first, with the current time in seconds as
                                // created, matching the format read above. If comments is null,
                                // nothing is added but the row is still rebound.
                                add(
                                    0, ValuableIdeaCommentEntity(
                                        avatar = user?.avatar,
                                        commentId = commentId,
                                        content = commentContent,
                                        created = (System.currentTimeMillis() / 1000).toString(),
                                        userId = user?.userId,
                                        username = user?.username
                                    )
                                )
                            }
                            // Rebinding reruns convert, which rebuilds the nested comment list
                            // from item.comments.
                            adapter.notifyItemChanged(position)
                        }
                    }
                }
            }
        }
    }

    /**
     * The request runs on the IO scheduler, delivers on the main thread and shows loading while
     * pending. onSuccess runs only from the subscriber's success callback, so a failed delete
     * leaves the list untouched.
     */
    private fun deleteComment(commentId: String, onSuccess: () -> Unit) {
        ApiService.api.deleteValuableIdeaComment(commentId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                onSuccess()
            }))
    }

    override fun customEmptyView(
        rootView: View,
        titleStr: String,
        block: () -> Unit,
        buttonStr: String,
        contentStr: String,
        iconDrawable: Drawable?,
        button2Str: String,
        button2Fun: (() -> Unit)?,
        animJsonPath: String?
    ) {
        // Only the title is replaced, with text naming this status through typeNames[status]. All
        // other arguments pass through unchanged.
        super.customEmptyView(
            rootView,
            string(R.string.str_valuable_idea_empty_text, ValuableIdeaActivity.typeNames[status]),
            block,
            buttonStr,
            contentStr,
            iconDrawable,
            button2Str,
            button2Fun,
            animJsonPath
        )
    }

    /**
     * Shows the loading view as the empty state, re-enables refresh and load-more, then requests
     * page 1.
     */
    fun refresh() {
        adapter.setEmptyView(loadingView)
        setCanRefreshOrLoadMore(true)
        httpRequest(1)
    }

    override fun createRequest(): Flowable<HttpResult<List<ValuableIdeaEntity>>> {
        // pageNum is kept by BaseListFragment and advances as more pages load.
        return ApiService.api.getValuableIdeaList(status, pageNum)
    }

    /**
     * Compares the username against four configured names, ignoring case. A match suppresses
     * profile navigation.
     */
    private fun isSupport(username: String): Boolean {
        return string(com.ralrofen.common.R.string.support_username).equals(username, true)
                || string(com.ralrofen.common.R.string.live_support_username).equals(username, true)
                || string(com.ralrofen.common.R.string.support_millionairematch).equals(username, true)
                || string(com.ralrofen.common.R.string.support_positivesingles).equals(username, true)
    }

    private inner class IdeaPhotoPagerAdapter : BaseQuickAdapter<ValuableIdeaAttachEntity, BaseViewHolder>(R.layout.item_valuable_idea_photo) {

        override fun convert(holder: BaseViewHolder, item: ValuableIdeaAttachEntity) {
            // Shows the default avatar drawable while the photo loads.
            holder.getView<ImageView>(R.id.ivPhoto).load(item.url, "option_normal", placeholder = com.ralrofen.common.R.drawable.default_avatar)
        }

    }

    private inner class CommentsAdapter(private val onClickDelete: (BaseQuickAdapter<ValuableIdeaCommentEntity, BaseViewHolder>, Int) -> Unit) : BaseQuickAdapter<ValuableIdeaCommentEntity, BaseViewHolder>(R.layout.item_valuable_idea_comment) {

        override fun convert(holder: BaseViewHolder, item: ValuableIdeaCommentEntity) {
            holder.getViewOrNull<ImageView>(R.id.iv_avatar)?.load(item.avatar, "option_circle")
            holder.getView<TextView>(R.id.tv_name).text = item.username
            val content = item.content?.replaceBlankLeaveOne("\n") ?: ""
            holder.getView<ExpandableView>(R.id.tv_content).setText(content)
            holder.getViewOrNull<TextView>(R.id.tv_delete)?.apply {
                // The delete link is visible only on comments whose userId matches the current
                // user.
                visible(item.userId == UserManager.getInstance().getUser()!!.userId)
                // Assigning the flags replaces any existing paint flags with underline alone.
                paint.flags = Paint.UNDERLINE_TEXT_FLAG
                click {
                    // The position is read when the link is tapped, so it reflects earlier
                    // removals. A position of -1 finds no comment in the callback, and nothing
                    // happens.
                    onClickDelete(this@CommentsAdapter, holder.bindingAdapterPosition)
                }
            }
        }
    }

}
