/*
 * Binds help-center posts into list rows and wires each row's taps to navigation, bottom-sheet
 * menus and a like request. convert fills every view from one ItemHelpCenterEntity and hides
 * identity details when the item needs hiding. The signed-in user's own post gets an edit/delete
 * menu, and other posts get block/report entries that call the constructor lambdas. A like tap
 * updates the item and views at once, then like() sends the request and adjusts the same item when
 * the server answers, so the entity is state shared by the click handler and the network
 * callbacks.
 */
package com.ralrofen.module_center.help

import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.ItemHelpCenterEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.HelpCenterManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R

/**
 * The three lambdas let the hosting screen carry out block, report and delete; the adapter only
 * routes menu choices to them.
 */
class HelpCenterAdapter(
    private val goBlock: (ItemHelpCenterEntity) -> Unit,
    private val goReport: (ItemHelpCenterEntity) -> Unit,
    private val deleteHelpCenter: (ItemHelpCenterEntity) -> Unit
) :
    BaseQuickAdapter<ItemHelpCenterEntity, BaseViewHolder>(R.layout.item_help_center) {

    /**
     * Values of item.type that pick the label shown in tv_type; any other value yields an empty
     * label.
     */
    companion object {
        const val TYPE_ASK_FOR_HELP = 1
        const val TYPE_OFFER_HELP = 2
    }


    override fun convert(holder: BaseViewHolder, item: ItemHelpCenterEntity) {
        val ivAvatar = holder.getView<ImageView>(R.id.ic_avatar)
        val tvUsername = holder.getView<TextView>(R.id.tv_username)
        val icGold = holder.getView<ImageView>(R.id.ic_gold)
        val icVerified = holder.getView<ImageView>(R.id.ic_verified)
        val icCertified = holder.getView<ImageView>(R.id.ic_certified)
        val icMore = holder.getView<ImageView>(R.id.ic_more)
        val tvInfo = holder.getView<TextView>(R.id.tv_info)
        val tvContent = holder.getView<ExpandableTextView>(R.id.tv_content)
        val view_like = holder.getView<LikeAnimView>(R.id.iv_like)
        val tvLikeNumber = holder.getView<TextView>(R.id.tv_like_count)
        val viewComment = holder.getView<ImageView>(R.id.iv_comment)
        val tvCommentNumber = holder.getView<TextView>(R.id.tv_comment_count)
        val clInfo = holder.getView<ConstraintLayout>(R.id.clInfo)
        val tvType = holder.getView<TextView>(R.id.tv_type)

        // Counters are sized against the user's font scale: with a scale of 1.5 they get 15 / 1.5
        // = 10, while a scale of 1 or less keeps 15.
        val fontSize = 15f
        if (UserManager.getInstance().userSetFontScale > 1f) {
            tvLikeNumber.textSize = fontSize / UserManager.getInstance().userSetFontScale
            tvCommentNumber.textSize = fontSize / UserManager.getInstance().userSetFontScale
        } else {
            tvLikeNumber.textSize = fontSize
            tvCommentNumber.textSize = fontSize
        }
        // Hidden items show a bundled placeholder drawable instead of their avatar.
        ivAvatar.load(
            if (item.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else item.avatar,
            "option_circle"
        )
        ivAvatar.click(block = {
            goProfile(
                from = "PAGE_FROM_SHOW_OFF_YOUR_PICS",
                userId = item.userId,
                hidden = item.needHidden(),
                context = ivAvatar.context
            )
        })
        // Rows are recycled, so the name block is re-anchored on every bind. When the item is
        // hidden, it is centred on the avatar with bottomToTop cleared, because tv_info is gone in
        // that case. Otherwise it sits above tv_info.
        val clInfoLp = clInfo.layoutParams as ConstraintLayout.LayoutParams
        if (item.needHidden()) {
            clInfoLp.topToTop = R.id.ic_avatar
            clInfoLp.bottomToBottom = R.id.ic_avatar
            clInfoLp.bottomToTop = ConstraintLayout.LayoutParams.UNSET
        } else {
            clInfoLp.topToTop = R.id.ic_avatar
            clInfoLp.bottomToTop = R.id.tv_info
        }
        // Assigning layoutParams back makes the view lay out again with the changed constraints.
        clInfo.layoutParams = clInfoLp
        tvUsername.text = item.username
        if (item.needHidden()) {
            tvUsername.setTextColor(tvUsername.context.color(com.ralrofen.common.R.color.color_888888))
        } else {
            tvUsername.setTextColor(tvUsername.context.color(com.ralrofen.common.R.color.text_theme))
        }
        if (item.member == 1) {
            icGold.gone()
        } else {
            icGold.gone()
        }
        if (item.verifiedIncome == 1) {
            icCertified.gone()
        } else {
            icCertified.gone()
        }
        if (item.verified == 1) {
            icVerified.gone()
        } else {
            icVerified.gone()
        }
        // Posts whose userId equals the signed-in user's id get the edit/delete menu; every other
        // post gets block/report.
        icMore.click {
            if (item.userId != UserManager.getInstance().user?.userId) {
                showBottomDialog(item)
            } else {
                showEditBottomDialog(item)
            }
        }
        tvInfo.text = buildInfo(item)
        if (item.needHidden().not()) {
            tvInfo.visible()
        } else {
            tvInfo.gone()
        }
        // For example, type 1 gives "Type: " plus the ask-for-help string, and an unknown type
        // gives "", so the next line hides tvType.
        val tvTypeStr = when (item.type) {
            TYPE_ASK_FOR_HELP -> {
                "Type: " + string(com.ralrofen.common.R.string.label_ask_for_help)
            }

            TYPE_OFFER_HELP -> {
                "Type: " + string(com.ralrofen.common.R.string.label_offer_help)
            }

            else -> {
                ""
            }
        }
        tvType.visible(tvTypeStr.isNotEmpty())
        tvType.text = tvTypeStr
        // Both the content and the comment icon pass the whole item as JSON to the detail route,
        // so that screen gets the entity as it is at tap time, including local like changes.
        tvContent.setOriginalText(item.help)
        tvContent.click {
            go("/tabAppCenter/help_center_detail") {
                this.withString("Help_center_entity", JsonUtil.toJson(item))
            }
        }
        tvLikeNumber.text = item.likeCnt.toString()
        // Invisible rather than gone keeps the counter's space, so the row does not shift when the
        // count moves between 0 and 1.
        if (item.likeCnt > 0) {
            tvLikeNumber.visible()
        } else {
            tvLikeNumber.invisible()
        }
        //0：未点赞；1：已点赞
        view_like.isSelected = item.voted == 1
        view_like.click {
            // The toggle runs inside needVerify's block, so the view and the item change only when
            // that block is run.
            view_like.context.needVerify {
                // The view and item update before the request is sent. For example, an unliked
                // item with likeCnt 3 becomes selected with voted 1 and likeCnt 4, giving likeType
                // 1; a second tap returns it to 3 with likeType 2.
                view_like.isSelected = !view_like.isSelected
                //1.点赞 2.取消点赞
                val likeType = if (view_like.isSelected) {
                    item.voted = 1
                    item.likeCnt += 1
                    1
                } else {
                    item.voted = 0
                    item.likeCnt -= 1
                    2
                }
                // The text is rewritten only for a positive count; at 0 the old text stays but is
                // invisible.
                if (item.likeCnt > 0) {
                    tvLikeNumber.text = item.likeCnt.toString()
                    tvLikeNumber.visible()
                } else {
                    tvLikeNumber.invisible()
                }
                like(likeType, item)
            }
        }
        tvCommentNumber.text = item.commentCnt.toString()
        if (item.commentCnt > 0) {
            tvCommentNumber.visible()
        } else {
            tvCommentNumber.invisible()
        }
        viewComment.click {
            go("/tabAppCenter/help_center_detail") {
                this.withString("Help_center_entity", JsonUtil.toJson(item))
            }
        }
    }

    /**
     * Joins age, gender label, city, state and country code with ", ". It skips an empty gender
     * and any place field that is empty, "NA" or "N/A". For example, age 28, gender "Female", city
     * "N/A", state "TX" and country "US" give "28, Female, TX, US".
     */
    private fun buildInfo(item: ItemHelpCenterEntity): String {

        val sb = StringBuilder()
        val strSex = TypeConfig.getInstance().typeGender.getValueByKey(item.gender, true)
        sb.append(item.age)
        if (strSex.isNotEmpty()) {
            sb.append(", ")
            sb.append(strSex)
        }
        if (!(item.city.isEmpty() || item.city == "NA" || item.city == "N/A")) {
            sb.append(", ")
            sb.append(item.city)
        }
        if (!(item.stateAbbr.isEmpty() || item.stateAbbr == "NA" || item.stateAbbr == "N/A")) {
            sb.append(", ")
            sb.append(item.stateAbbr)
        }
        if (!(item.countCode.isEmpty() || item.countCode == "NA" || item.countCode == "N/A")) {
            sb.append(", ")
            sb.append(item.countCode)
        }
        var info = sb.toString()
        // A leading comma appears when item.age appends nothing, so ", TX" is trimmed to "TX".
        if (info.startsWith(",")) {
            info = info.substring(1).trim()
        }
        return info
    }

    /**
     * The edit entry opens the editor with the help text from HelpCenterManager's current user
     * data rather than item.help, and uses "" when that is null. The delete entry hands the item
     * to the host callback.
     */
    private fun showEditBottomDialog(item: ItemHelpCenterEntity) {
        MoreDialog.Builder(context).apply {
            addEditItem {
                go("/user/editMyHelpCenter") {
                    this.withString(
                        "HELP_CENTER_CONTENT",
                        HelpCenterManager.getInstance().userHelpData.value?.help ?: ""
                    )
                }
            }
            addDeleteItem {
                deleteHelpCenter(item)
            }
        }.cancelButton().build().show()
    }

    /**
     * Both entries only delegate to the host lambdas; cancelButton adds the dismiss entry before
     * the sheet is built.
     */
    private fun showBottomDialog(item: ItemHelpCenterEntity) {
        MoreDialog.Builder(context).apply {
            addBlockItem {
                goBlock.invoke(item)
            }
            addReportItem {
                goReport.invoke(item)
            }
        }.cancelButton().build().show()
    }

    /**
     * The dialog's reason callback calls blockUser through RxUtil.ioMain(). On a true result it
     * posts UpdateUserStateEvent and removes the item from the adapter's data list; errors show
     * the message as a toast. The dialog's report action goes through goReport.
     */
    private fun block(item: ItemHelpCenterEntity) {
        BlockUserDialog(
            context,
            { reason ->
                ApiService.getApi().blockUser(item.userId, reason)
                    .compose(RxUtil.ioMain())
                    .subscribe(HttpResultSubscriber(onSuccess = {
                        if (it.result) {
                            EventBusHelper.post(UpdateUserStateEvent(userId = item.userId, isBlocked = 1))
                            data.remove(item)
                        }
                    }, onError = {
                        ToastUtils.textToast(it.message)
                    }))
            },
            reportAction = { goReport.invoke(item) }
        ).show()
    }

    /**
     * Opens the report-feedback route for the post author's user id.
     */
    private fun report(item: ItemHelpCenterEntity) {
        go("/setting/report_feedback", context) {
            this.withString("user_id", item.userId)
        }
    }

    /**
     * Type 1 is a like and type 2 an unlike, matching the value chosen in the click handler. On
     * success, voted is set to the requested state again. On error, only likeCnt moves back by
     * one, so a failed like that raised 3 to 4 returns it to 3. These item changes reach the
     * screen only when the row is bound again.
     */
    private fun like(type: Int, item: ItemHelpCenterEntity) {
        ApiService.getApi()
            .likeHelpCenter(item.userId, type)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                when (type) {
                    1 -> {
                        item.voted = 1
                    }

                    2 -> {
                        item.voted = 0
                    }
                }
            }, onError = {
                when (type) {
                    1 -> {
                        item.likeCnt -= 1
                    }

                    2 -> {
                        item.likeCnt += 1
                    }
                }
            }))
    }
}
