/*
 * Shows a user's career stories (work history entries) in a pull-to-refresh list and reloads them
 * from the API on every resume. initView reads the profile user id and preview flag from the
 * arguments, then bindAction wires up the adapter, the empty view, the per-item "more" menu and
 * the refresh listener. requestData fills the adapter and decides whether the add icon shows; the
 * more menu leads either to the editor or to a confirmed delete that removes the entry locally
 * once the call succeeds. Ownership checks compare userId with the logged-in user, and a null or
 * empty userId counts as the user's own profile.
 */
package com.ralrofen.module_center.mycareer

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.VitaeWorkEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.vertical
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.cleanString
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.module_center.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class MyCareerStoriesFragment : BaseFragment() {

    /**
     * When true, the add icon is hidden after every successful load, even on the user's own
     * profile.
     */
    private var isPreview = false
    /**
     * A null or empty value means the logged-in user's own stories; it is passed unchanged to
     * getVitaeInfo.
     */
    private var userId: String? = null
    private val ivAddStory: ImageView by bind(R.id.ivAddStory)
    private val storiesRv: RecyclerView by bind(R.id.storiesRv)
    private val smartRefresh: SmartRefreshLayout by bind(R.id.smartRefresh)
    private val dataLoadingView: DataLoadingView by bind(R.id.dataLoading)
    /**
     * Created in bindAction; nullable, so every later access goes through ?.
     */
    private var adapter: CareerStoriesAdapter? = null

    override val layoutResId: Int = R.layout.fragment_my_career_stories

    override fun initView(root: View) {
        // Read before bindAction, because bindAction copies userId into the adapter once and never
        // updates it.
        userId = arguments?.getString("profile_user_id")
        isPreview = arguments?.getBoolean("Preview", false) ?: false
        bindAction()
    }

    override fun onResume() {
        super.onResume()
        // Runs on each resume, so returning from the editor shows fresh data; the loading state is
        // replaced in requestData's success callback.
        dataLoadingView.showLoading()
        requestData()
    }

    fun goToTop() {
        storiesRv.scrollToPosition(0)
    }

    private fun bindAction() {
        ivAddStory.click {
            goToEdit()
        }

        // currentUserId decides per row whether the more icon appears; it stays fixed after this
        // point.
        adapter = CareerStoriesAdapter().also {
            it.currentUserId = userId
        }

        storiesRv.vertical()
        storiesRv.adapter = adapter

        val emptyView = UIHelper.inflate(requireContext(), R.layout.layout_my_career_stories_empty_view)
        val emptySubTitle = emptyView.findViewById<TextView>(R.id.emptySubTitle)
        val emptyAdd = emptyView.findViewById<TextView>(R.id.emptyAdd)
        // Another user's profile: no add button in the empty view
        if (!userId.isNullOrEmpty() && userId != UserManager.instance.user?.userId) {
            emptySubTitle.text = com.ralrofen.common.R.string.label_other_career_story_empty_tip.string()
            emptyAdd.gone()
        } else {
            emptySubTitle.text = com.ralrofen.common.R.string.label_career_story_description.string()
            emptyAdd.visible()
        }
        // The listener is attached in both branches, but users can only reach it when the button
        // is visible, which means on their own profile.
        emptyAdd.click {
            goToEdit()
        }
        adapter?.setEmptyView(emptyView)
        // The id must be registered here, or the child click listener below never fires for
        // ivMore; the cast assumes the adapter holds only VitaeWorkEntity rows.
        adapter?.addChildClickViewIds(com.ralrofen.common.R.id.ivMore)
        adapter?.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                com.ralrofen.common.R.id.ivMore -> {
                    val item = adapter.data[position] as VitaeWorkEntity
                    bindMoreAction(item)
                }
            }
        }

        // Paging is off, and each pull re-fetches the whole list through requestData.
        smartRefresh.setEnableLoadMore(false)
        smartRefresh.setOnRefreshListener {
            requestData()
        }
    }

    /**
     * Builds the row menu with Edit always present and Delete added conditionally; with a single
     * story, only Edit and Cancel appear.
     */
    private fun bindMoreAction(data: VitaeWorkEntity) {
        val moreDialog = MoreDialog.Builder(requireContext()).apply {
            val item1 = com.ralrofen.common.R.string.label_edit.string().uppercase()
            addItem(MoreDialog.Item(com.ralrofen.common.R.drawable.icon_edit_caption, item1) to {
                goToEdit(data)
            })
            val item2 = com.ralrofen.common.R.string.delete_account_other_btn.string().uppercase()
            val item2dialog = MoreDialog.Item(com.ralrofen.common.R.drawable.icon_delete, item2) to {
                //delete
                showDeleteTipDialog(data)
            }
            // Counts the adapter rows at the moment the menu opens; a null adapter counts as 0, so
            // Delete is left out.
            val listSize = adapter?.data?.size ?: 0
            // The last remaining story cannot be deleted
            if (listSize > 1) {
                addItem(item2dialog)
            }
            cancelButton {

            }
        }
        moreDialog.build().show()
    }


    /**
     * Deletion only starts when the user taps the right-hand "yes" button.
     */
    private fun showDeleteTipDialog(data: VitaeWorkEntity) {
        CustomAlertDialog(
            requireContext(),
            content = com.ralrofen.common.R.string.label_delete_career_stories.string(),
            leftText = com.ralrofen.common.R.string.label_NO.string(),
            rightText = com.ralrofen.common.R.string.label_yes.string(),
            rightAction ={
                deleteVitaeWork(data)
            }
        ).show()
    }

    /**
     * With data null the editor opens for a new story; otherwise the entry is passed as a
     * Serializable extra for editing.
     */
    private fun goToEdit(data: VitaeWorkEntity? = null, hideAnim: Boolean = false) {
        go(
            "/tabAppCenter/edit_my_career_stories",
            requireActivity()
        ){
            // Falls back to the logged-in user's id when no profile id was given, so the editor
            // always gets an owner when a user is logged in.
            val id = userId ?: UserManager.instance.user?.userId
            withString("profile_user_id", id)
            withSerializable("career_item_model", data)
            // hideAnim adds the preview-finish flag and a zero-duration transition.
            if (hideAnim) {
                withBoolean("key_should_finish_preview", true)
                withTransition(0, 0)
            }
        }
    }

    /**
     * On success the list is replaced, and the content view shows in both branches; the add icon
     * is only updated when the list is non-empty, so an empty result leaves its earlier visibility
     * unchanged. onComplete stops the refresh indicator.
     */
    private fun requestData() {
        ApiService.api.getVitaeInfo(userId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                adapter?.setList(it)
                if (it.isEmpty()) {
                    dataLoadingView.showContentView()
                } else {
                    dataLoadingView.showContentView()
                    if (isPreview) {
                        ivAddStory.gone()
                    } else {
                        // The icon is shown only on the user's own profile, using the same rule as
                        // the empty view and the row more icons.
                        ivAddStory.visible(userId.isNullOrEmpty() || userId == UserManager.instance.user?.userId)
                    }
                }
            }, onComplete = {
                smartRefresh.finishRefresh()
            }))
    }

    /**
     * Entries without a server id are ignored, and no request is sent for them.
     */
    private fun deleteVitaeWork(data: VitaeWorkEntity) {
        if (data.id.isNullOrEmpty()) {
            return
        }
        val map = hashMapOf<String, String>()
        // The id is sent as a form field keyed "experience[id]".
        map["experience[id]"] = data.id!!
        ApiService.api.deleteVitae(map).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(this, {
            // Removes the entry from the adapter's own list, then hands that list back to setList
            // so the rows redraw; once the list is empty, the add icon is hidden.
            adapter?.data?.remove(data)
            adapter?.setList(adapter?.data)
            if (adapter?.data.isNullOrEmpty()) {
                ivAddStory.gone()
            }
        }))
    }

    /**
     * Renders each story as labelled rows (title, description, company, period) plus a more icon
     * limited to the owner.
     */
    class CareerStoriesAdapter : BaseQuickAdapter<VitaeWorkEntity, BaseViewHolder>(R.layout.item_my_career_stories_view) {
        var currentUserId: String? = null
        override fun convert(holder: BaseViewHolder, item: VitaeWorkEntity) {
            // Each row is a bold label followed by its value
            holder.getView<TextView>(R.id.jobTitle).apply {
                // Row visibility is set before the text is built; jobTitle and companyName set it
                // again below with a stricter blank check.
                holder.getView<ExpandableTextView>(R.id.jobContent).visible(!item.jobDescription.isNullOrEmpty())
                holder.getView<TextView>(R.id.companyName).visible(!item.companyName.isNullOrEmpty())
                holder.getView<TextView>(R.id.jobTime).visible(item.jobStartDate.isNotEmpty())

                val spannableStringBuilder = SpannableStringBuilder()
                // Label spans begin at offset 0; for "Job Title:" the title span covers 0–10, and
                // after the two tabs the value span starts at len2 = 12.
                val length = spannableStringBuilder.length
                spannableStringBuilder.append("Job Title:")
                spannableStringBuilder.setSpan(
                    TitleFontSpan(this@CareerStoriesAdapter.context.color(com.ralrofen.common.R.color.text_theme)),
                    length,
                    spannableStringBuilder.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                spannableStringBuilder.append("\t\t")

                val len2 = spannableStringBuilder.length
                spannableStringBuilder.append(item.jobName)
                spannableStringBuilder.setSpan(
                    ContentFontSpan(this@CareerStoriesAdapter.context.color(com.ralrofen.common.R.color.text_theme)),
                    len2,
                    spannableStringBuilder.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                // Wrapped in SpannedString so the view gets an immutable copy of the builder's
                // text and spans.
                this.text = SpannedString(spannableStringBuilder)
                // A name of only whitespace, such as "  ", hides the row even though it is not
                // empty.
                this.visible(!item.jobName.isNullOrEmpty() && item.jobName.orEmpty().trim().length > 0)
            }

            holder.getView<ExpandableTextView>(R.id.jobContent).apply {
                val spannableStringBuilder = SpannableStringBuilder()
                val length = spannableStringBuilder.length
                // "Description:" spans 0–12, and the newline pushes the value to the next line, so
                // len2 = 13.
                spannableStringBuilder.append("Description:")
                spannableStringBuilder.setSpan(
                    TitleFontSpan(this@CareerStoriesAdapter.context.color(com.ralrofen.common.R.color.text_theme)),
                    length,
                    spannableStringBuilder.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                spannableStringBuilder.append("\n")
                val len2 = spannableStringBuilder.length
                // The description goes through cleanString before it is shown; the row was already
                // hidden above when the description is null or empty.
                spannableStringBuilder.append(item.jobDescription?.cleanString())
                spannableStringBuilder.setSpan(
                    ContentFontSpan(this@CareerStoriesAdapter.context.color(com.ralrofen.common.R.color.text_theme)),
                    len2,
                    spannableStringBuilder.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                this.setOriginalText(SpannedString(spannableStringBuilder))
            }

            holder.getView<TextView>(R.id.companyName).apply {
                val spannableStringBuilder = SpannableStringBuilder()
                val length = spannableStringBuilder.length
                spannableStringBuilder.append("Company:")
                spannableStringBuilder.setSpan(
                    TitleFontSpan(this@CareerStoriesAdapter.context.color(com.ralrofen.common.R.color.text_theme)),
                    length,
                    spannableStringBuilder.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                spannableStringBuilder.append("\t\t")

                val len2 = spannableStringBuilder.length
                spannableStringBuilder.append(item.companyName)
                spannableStringBuilder.setSpan(
                    ContentFontSpan(this@CareerStoriesAdapter.context.color(com.ralrofen.common.R.color.text_theme)),
                    len2,
                    spannableStringBuilder.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                this.text = SpannedString(spannableStringBuilder)

                // As with the job title, a blank company name hides the row.
                this.visible(!item.companyName.isNullOrEmpty() && item.companyName.orEmpty().trim().length > 0)
            }

            holder.getView<TextView>(R.id.jobTime).apply {
                val spannableStringBuilder = SpannableStringBuilder()
                val length = spannableStringBuilder.length
                spannableStringBuilder.append("Period:")
                spannableStringBuilder.setSpan(
                    TitleFontSpan(this@CareerStoriesAdapter.context.color(com.ralrofen.common.R.color.text_theme)),
                    length,
                    spannableStringBuilder.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                spannableStringBuilder.append("\t\t")

                val len2 = spannableStringBuilder.length
                // Only the year of each date is kept; for example, "2019-05-01" and "2021-03" give
                // "2019 - 2021", and an empty end date gives "2019 - ".
                val str =
                    dealTimeStr(item.jobStartDate) + " - " + dealTimeStr(item.jobEndDate)
                spannableStringBuilder.append(str)
                spannableStringBuilder.setSpan(
                    ContentFontSpan(this@CareerStoriesAdapter.context.color(com.ralrofen.common.R.color.text_theme)),
                    len2,
                    spannableStringBuilder.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                this.text = SpannedString(spannableStringBuilder)
            }
            // The more icon (edit/delete) is shown only when the list belongs to the logged-in
            // user.
            holder.setVisible(
                R.id.ivMore,
                currentUserId.isNullOrEmpty() || currentUserId == UserManager.instance.user?.userId
            )
        }

        /**
         * Dashes become slashes, the string is cut to 7 characters, and the part before the first
         * slash is returned; "2019-05-01" becomes "2019/05" and then "2019". split always yields
         * at least one element, so getOrNull(0) is never null here.
         */
        private fun dealTimeStr(dateStr: String?): String {
            if (dateStr.isNullOrEmpty()) {
                return ""
            }

            var str = dateStr.replace("-", "/")
            if (str.length > 7) {
                str = str.substring(0, 7)
            }
            return str.split("/").getOrNull(0).toString()
        }

        /**
         * Removes the ellipsis and the line limit so the full text shows.
         */
        private fun showMore(textView: TextView) {
            textView.ellipsize = null
            textView.maxLines = Int.MAX_VALUE
        }

        /**
         * Limits the text to maxLineNum lines and ellipsizes it at the end.
         */
        private fun showLess(textView: TextView, maxLineNum: Int) {
            textView.ellipsize = TextUtils.TruncateAt.END
            textView.maxLines = maxLineNum;
        }
    }

    /**
     * Draws text in the given colour with the medium font, the same styling as ContentFontSpan;
     * the font is looked up on each draw-state update through the application context.
     */
    class CustomFontSpan constructor(
        private val mColor: Int
    ) : CharacterStyle(), UpdateAppearance {

        override fun updateDrawState(ds: TextPaint) {
            ds.color = mColor
            ds.typeface = ResourcesCompat.getFont(BaseApplication.gContext, com.ralrofen.libs.R.font.mm_hind_medium)
        }
    }

    /**
     * Used for the row labels: the given colour with the semi-bold font.
     */
    class TitleFontSpan constructor(
        private val mColor: Int
    ) : CharacterStyle(), UpdateAppearance {
        override fun updateDrawState(ds: TextPaint) {
            ds.color = mColor
            ds.typeface = ResourcesCompat.getFont(BaseApplication.gContext, com.ralrofen.libs.R.font.mm_hind_semi_bold)
        }
    }

    /**
     * Used for the row values: the given colour with the medium font.
     */
    class ContentFontSpan constructor(
        private val mColor: Int
    ) : CharacterStyle(), UpdateAppearance {

        override fun updateDrawState(ds: TextPaint) {
            ds.color = mColor
            ds.typeface = ResourcesCompat.getFont(BaseApplication.gContext, com.ralrofen.libs.R.font.mm_hind_medium)
        }
    }
}
