/*
 * Shows a carousel of upgrade prompts on a payment screen, with one view holder and layout per
 * banner type. For each position, getItemViewType reads the bean's upgradeType. onCreateHolder
 * uses that type to inflate a layout and build a holder, and onBindView then fills the holder
 * according to its runtime class. Plain banners show the bean's title and content, and their
 * content can become a clickable span that routes to "/user/AuthorityForNotGold". Detail banners
 * get a pronoun from the bean's userGender. Like and visitor count banners read their numbers from
 * BadgeManager's badge live data rather than from the bean.
 */
package com.ralrofen.payment.adapter

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.router.go
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.numThousandthDivision
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.payment.modle.PaymentBannerBean
import com.youth.banner.adapter.BannerAdapter
import java.util.ArrayList
import kotlin.random.Random

/**
 * The base adapter receives datas, and this class also keeps it so getItemViewType can look up
 * each bean's upgradeType.
 */
class PaymentBannerAdapter(
    private val context: Context,
    private val datas: List<PaymentBannerBean>
) :
    BannerAdapter<PaymentBannerBean, RecyclerView.ViewHolder>(datas) {
    /**
     * These values are compared with PaymentBannerBean.upgradeType; BANNER_TYPE_NORMAL and any
     * unlisted value both fall to the else branch of onCreateHolder.
     */
    companion object {
        const val BANNER_TYPE_LIKE = 1//有多少人喜欢我
        const val BANNER_TYPE_VISITOR = 2//有多少人访问我
        const val BANNER_TYPE_NORMAL = 3//普通banner支付提示
        const val BANNER_TYPE_LIKE_ITEM = 4//单个喜欢详情
        const val BANNER_TYPE_ITEM_VISITOR = 5//单个访问详情
        const val BANNER_TYPE_NEW_MESSAGE = 6//新消息通知

    }

    /**
     * Each branch force-unwraps the inflated view, so a null result from UIHelper.inflate throws
     * here instead of producing an empty holder.
     */
    override fun onCreateHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            BANNER_TYPE_LIKE -> {
                val inflate = UIHelper.inflate(
                    context,
                    com.ralrofen.payment.R.layout.item_upgrade_like_me_banner,
                    parent,
                    false
                )
                LikeMeBannerViewHolder(inflate!!)
            }

            BANNER_TYPE_VISITOR -> {
                val inflate = UIHelper.inflate(
                    context,
                    com.ralrofen.payment.R.layout.item_upgrade_visitor_me_banner,
                    parent,
                    false
                )
                VisitMeBannerViewHolder(inflate!!)
            }

            BANNER_TYPE_LIKE_ITEM -> {
                val inflate = UIHelper.inflate(
                    context,
                    com.ralrofen.payment.R.layout.layout_item_upgrade_detail_like,
                    parent,
                    false
                )
                LikeMeDetailBannerViewHolder(inflate!!)
            }

            BANNER_TYPE_NEW_MESSAGE ->{
                val inflate = UIHelper.inflate(
                    context,
                    com.ralrofen.payment.R.layout.layout_item_upgrade_message,
                    parent,
                    false
                )
                NewMessageBannerViewHolder(inflate!!)
            }

            BANNER_TYPE_ITEM_VISITOR -> {
                val inflate = UIHelper.inflate(
                    context,
                    com.ralrofen.payment.R.layout.layout_item_upgrade_detail_visitor,
                    parent,
                    false
                )
                VisitMeDetailBannerViewHolder(inflate!!)
            }

            else -> {
                val view = UIHelper.inflate(
                    context,
                    com.ralrofen.payment.R.layout.item_payment_banner,
                    parent,
                    false
                )
                BannerViewHolder(view!!)
            }
        }

    }

    /**
     * This holder is nested rather than inner because it needs nothing from the adapter;
     * onBindView fills both of its fields.
     */
    class BannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvTitle: TextView = view.findViewById(com.ralrofen.payment.R.id.tvTitle)
        var tvContent: TextView = view.findViewById(com.ralrofen.payment.R.id.tvContent)
    }

    inner class VisitMeBannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val tvTitle: TextView = view.findViewById(com.ralrofen.payment.R.id.tvTitle)

        /**
         * The visitor count is read once, when the holder is built, and onBindView has no branch
         * for this holder, so a reused holder keeps the title it was created with.
         */
        init {
            val badgeData = BadgeManager.getInstance().badgeLiveData.value
            val visitedMe =
                if (badgeData != null) badgeData.visitedMe else 0
            // Counts above 1 use the plural string with numThousandthDivision; 0 and 1 use the
            // single string with the plain number, so an empty badge value shows "0" in the single
            // form, uppercased.
            if (visitedMe > 1) {
                tvTitle.text = string(R.string.label_upgrade_banner_visitor_title)
                    .format(visitedMe.numThousandthDivision()).uppercase()
            } else {
                tvTitle.text = string(R.string.label_upgrade_banner_one_visitor_title)
                    .format(visitedMe.toString()).uppercase()
            }
        }
    }

    inner class LikeMeBannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(com.ralrofen.payment.R.id.tvTitle)

        /**
         * This sets the same like-count title as the LikeMeBannerViewHolder branch of onBindView,
         * but that branch sets it again on every bind, so the later value wins.
         */
        init {
            val badgeData = BadgeManager.getInstance().badgeLiveData.value
            val likedMe =
                if (badgeData != null) badgeData.likedMe else 0
            if (likedMe > 1) {
                tvTitle.text = string(R.string.label_upgrade_banner_like_title)
                    .format(likedMe.numThousandthDivision())
            } else {
                tvTitle.text = string(R.string.label_upgrade_banner_one_like_title)
                    .format(likedMe.toString())
            }
        }
    }

    inner class NewMessageBannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(com.ralrofen.payment.R.id.tvTitle)

    }

    inner class LikeMeDetailBannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(com.ralrofen.payment.R.id.tvTitle)

    }

    inner class VisitMeDetailBannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(com.ralrofen.payment.R.id.tvTitle)

    }

    override fun onBindView(
        holder: RecyclerView.ViewHolder?,
        data: PaymentBannerBean?,
        position: Int,
        size: Int
    ) {

        // A null bean leaves the previous text in these holders, except for the like-count branch,
        // which never reads data.
        if (holder is BannerViewHolder) {
            if (data != null) {
                holder.tvTitle.text = data.title
                holder.tvContent.text = data.content
                // The span replaces the plain content only when the bean's content exactly equals
                // the label_banner_content_more string; any other content stays as set above.
                if (context.getString(R.string.label_banner_content_more) == data.content) {
                    val themeColor = context.color(R.color.text_theme)
                    holder.tvContent.buildSpannableString {
                        addText(string(R.string.label_banner_click_here), true) {
                            config(
                                themeColor,
                                true,
                                false
                            ) {
                                // Tapping the themed "click here" part routes to the same
                                // destination used by moreClickableSpan.
                                go("/user/AuthorityForNotGold")
                            }
                        }
                        addText(string(R.string.label_banner_to_find), true)
                    }
                }
            }
        } else if (holder is VisitMeDetailBannerViewHolder) {
            if (data != null) {
                // isFemale is checked before isMale, and any gender that matches neither,
                // including an unknown value, gets "THEY".
                if (TypeConfig.instance.isFemale(data.userGender)) {
                    holder.tvTitle.text =
                        string(R.string.label_banner_title_visitor_detail).format("SHE")
                } else if (TypeConfig.instance.isMale(data.userGender)) {
                    holder.tvTitle.text =
                        string(R.string.label_banner_title_visitor_detail).format("HE")
                } else {
                    holder.tvTitle.text =
                        string(R.string.label_banner_title_visitor_detail).format("THEY")
                }
            }

        } else if (holder is LikeMeDetailBannerViewHolder) {
            if (data != null) {
                if (TypeConfig.instance.isFemale(data.userGender)) {
                    holder.tvTitle.text =
                        string(R.string.label_banner_title_like_detail).format("SHE")
                } else if (TypeConfig.instance.isMale(data.userGender)) {
                    holder.tvTitle.text =
                        string(R.string.label_banner_title_like_detail).format("HE")
                } else {
                    holder.tvTitle.text =
                        string(R.string.label_banner_title_like_detail).format("THEY")
                }
            }

        }else if (holder is NewMessageBannerViewHolder) {
            if (data != null) {

                // The bean only decides whether the title is set; its fields are not used, and the
                // pronoun is always "THEM".
                holder.tvTitle.text =
                    string(R.string.label_banner_title_message_new).format("THEM")
            }

        } else if (holder is LikeMeBannerViewHolder) {
            //喜欢我的数量

            val badgeData = BadgeManager.getInstance().badgeLiveData.value
            // The count falls back to 0 while the live data has no value yet, which selects the
            // single-item string below.
            val likedMe =
                badgeData?.likedMe ?: 0

            holder.tvTitle.text = if (likedMe > 1) {
                string(R.string.label_upgrade_banner_like_title).format(likedMe.numThousandthDivision())
            } else {
                string(R.string.label_upgrade_banner_one_like_title).format(likedMe.toString())
            }
            // Visibility is set on each bind, so the title shows even when the layout starts it
            // hidden.
            holder.tvTitle.visible(true)

        }
    }

    /**
     * The span underlines its text and colors it white; clicking it routes to
     * "/user/AuthorityForNotGold".
     */
    private var moreClickableSpan: ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            go("/user/AuthorityForNotGold")
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = true
            ds.color = context.color(R.color.white)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // getRealPosition maps the carousel's adapter position back to an index into datas before
        // upgradeType is read.
        return datas[getRealPosition(position)].upgradeType
    }

    /**
     * This returns size distinct numbers in random order; only nine distinct values exist, so
     * callers must pass a size of at most 9 or the loop does not end.
     */
    fun getRandomIndex(size: Int): List<Int> {
        val roomList: MutableList<Int> = ArrayList()
        while (roomList.size < size) {
            // The upper bound of nextInt is exclusive, so values range from 0 to 8.
            val randomNum = Random.nextInt(0, 9)
            // A repeated draw is dropped and redrawn, so asking for size 9 gives a shuffled 0..8.
            if (!roomList.contains(randomNum)) {
                roomList.add(randomNum)
            }
        }
        return roomList
    }
}
