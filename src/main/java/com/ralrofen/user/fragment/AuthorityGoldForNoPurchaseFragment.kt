/*
 * Shows the premium privilege list to users who have not bought a membership. The list is built by
 * the same kind of flag-driven filtering of parallel title and content arrays used on the free
 * page. initView reads the user once to decide whether to set the count header, fills the list
 * through readList, then attaches the adapter, so the adapter receives the freshly built list.
 * Both the bottom hint and every row send a loaded non-gold user to the upgrade screen and do
 * nothing otherwise.
 */
package com.ralrofen.user.fragment

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.PageScrollTopInterface
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.AuthorityItemBean
import com.ralrofen.common.extend.setOnItemClickListenerEx
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R
import com.ralrofen.common.R as CommonR
import com.ralrofen.user.adapter.AuthorityGoldAdapter

/**
 * 未购买会员时展示的会员权限
 */
class AuthorityGoldForNoPurchaseFragment : BaseFragment(), PageScrollTopInterface {

    private val rvGold: RecyclerView by bind(R.id.rv_gold)
    private val tvTitle: TextView by bind(R.id.tv_title)
    private val tvBottomHint: TextView by bind(R.id.tv_bottom_hint)
    private val nsvRoot:NestedScrollView by bind(R.id.nsv_root_gold)
    /**
     * Holds only the titles that pass readList's filters.
     */
    private var goldDataList: MutableList<AuthorityItemBean> = ArrayList()

    override val layoutResId: Int get() {
        return R.layout.fragment_authority_gold_for_no_purchase
    }

    override fun initView(root: View) {
        // This also applies to the layout's own text when the header below is left unchanged for
        // gold users.
        tvTitle.isAllCaps = true
        // With no user this is false, so the header count is shown.
        val hasGold: Boolean = UserManager.instance.getUser()?.isGold() ?: false
        readList()
        if (!hasGold) {
            // This is the count of titles that survived filtering, e.g. 14 titles with 4 removed
            // gives 10.
            tvTitle.text = string(R.string.label_privileges_tip, goldDataList.size)
        }

        //底部提示
        tvBottomHint.click {
            val user = UserManager.instance.getUser()
            if (user != null && !user.isGold()) {
                goUpgrade(from = "MY_Privilege_Upgrade_Now")
            }
        }
        rvGold.adapter = AuthorityGoldAdapter(R.layout.item_authority_gold_in_gold, goldDataList).apply {
            // Row taps are gated on gold status, matching the bottom hint.
            setOnItemClickListenerEx { _, _, _ ->
                val user = UserManager.instance.getUser()
                if (user != null && !user.isGold()) {
                    goUpgrade(from = "MY_Privilege_Upgrade_Now")
                }
            }
        }
    }

    private fun readList() {
        // A new list on each call means repeated reads never duplicate entries, but any adapter
        // made earlier keeps the old list.
        goldDataList = ArrayList()
        val titleGold = resources.obtainTypedArray(CommonR.array.authority_item_title)
        val contentGold = resources.obtainTypedArray(CommonR.array.authority_item_content)
        // Title i is paired with content entry i, so the two arrays must stay in the same order.
        for (i in 0..<titleGold.length()){
            val title = titleGold.getString(i)
            // Skips the verified-income item only for a female user when income verification is
            // off; a missing user is checked as gender 0.
            if (string(CommonR.string.authority_item_title_certified_me) == title
                && !boolean(CommonR.bool.app_need_verify_income)
                && TypeConfig.instance.isFemale(UserManager.instance.getUser()?.gender ?: 0)
            ) {
                //女生并且不需要认证
                continue
            }
            //聊天室
            if (boolean(CommonR.bool.need_chat_room) || title != string(CommonR.string.authority_item_title_chat_room)) {
                //视频聊天
                if (boolean(CommonR.bool.need_video_chat) || title != string(CommonR.string.authority_item_title_video)) {
                    //草稿瓶
                    if (boolean(CommonR.bool.has_bottle_draft) || !title.equals(
                            string(CommonR.string.authority_item_title_draft_bottle),
                            true
                        )
                    ) {
                        //畅聊保障
                        if ((boolean(CommonR.bool.new_live_support) && !boolean(CommonR.bool.free_live_support)) || !title.equals(
                                string(CommonR.string.authority_item_title_live_support)
                            )
                        ) {
                            // Each matched condition in this chain has an empty body, so the title
                            // is silently dropped. E.g. the customized winks title with
                            // app_has_custom_wink false takes its empty branch and is never added.
                            // Unlike the free page, this chain also checks custom winks.
                            if (string(CommonR.string.authority_item_title_live_std_counsellor) == title && !boolean(CommonR.bool.need_live_std_tag)) {
                                //真人顾问
                            } else if (string(CommonR.string.authority_item_title_filter_living_with) == title && !boolean(CommonR.bool.need_living_with)) {
                                //同住一套房
                            } else if (string(CommonR.string.authority_item_title_customized_winks) == title && !boolean(CommonR.bool.app_has_custom_wink)) {
                                //自定义眨眼
                            } else if (string(CommonR.string.authority_item_title_cartoon) == title && !boolean(CommonR.bool.has_cartoon_feature)) {
                                //漫画
                            } else if (boolean(CommonR.bool.has_bottle_draft) || !title.equals(
                                    string(CommonR.string.authority_item_title_draft_bottle),
                                    true
                                )
                            ) {
                                // From here the tests read flag || title != X, so X passes only
                                // when its flag is true. Pattern lock is matched ignoring case, so
                                // a differently cased title is still caught.
                                if (boolean(CommonR.bool.app_has_pattern_lock) || !title.equals(
                                        string(CommonR.string.authority_item_title_pattern_lock),
                                        true
                                    )
                                ) {
                                    // Anonymous chats is compared with ==, so it must match
                                    // exactly.
                                    if (boolean(CommonR.bool.need_anonymous_browse_profiles) || string(
                                            CommonR.string.authority_item_title_anonymous_chats
                                        ) != title
                                    ) {
                                        // Topic chat room uses exact comparison here, while the
                                        // free page ignores case for the same title.
                                        if (boolean(CommonR.bool.need_chat_room_topics) || string(CommonR.string.authority_item_title_topic_chatroom) != title) {
                                            //国外日夜聊天背景主题
                                            if (boolean(CommonR.bool.app_has_chat_background_theme) || !title.equals(
                                                    string(CommonR.string.authority_item_title_select_chat_themes),
                                                    true
                                                )
                                            ) {
                                                //隐藏app图标
                                                if (boolean(CommonR.bool.need_discreet_app_icons) || !title.equals(
                                                        string(CommonR.string.authority_item_title_discreet_app_icons),
                                                        true
                                                    )
                                                ) {
                                                    if (boolean(CommonR.bool.has_custom_album) || !title.equals(
                                                            string(CommonR.string.authority_item_title_custom_album),
                                                            true
                                                        )
                                                    ) {
                                                        // The bean is created even for a null or empty
                                                        // title, reading its content entry, but only a
                                                        // non-empty title is added. Null titles get through
                                                        // every comparison above and are stopped only by the
                                                        // check below.
                                                        val authorityItemBean =
                                                            AuthorityItemBean(
                                                                title,
                                                                contentGold.getString(i)
                                                            )
                                                        if (!TextUtils.isEmpty(title)) {
                                                            goldDataList.add(authorityItemBean)
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Recycled after the loop because the TypedArrays must not be read once returned.
        titleGold.recycle()
        contentGold.recycle()
    }


    /**
     * Same effect as onScrollTop.
     */
    fun scrollToTop() {
        nsvRoot.scrollTo(0, 0)
    }

    override fun onScrollTop() {
        nsvRoot.scrollTo(0, 0)
    }
}
