/*
 * Builds a privileges page with two lists. Free privileges are read straight from a string array,
 * and premium privileges are assembled from parallel title and content arrays, then filtered by
 * boolean feature resources and the current user's gender. initView must call readList first,
 * because the header count and both adapters read the filled lists. Tapping the bottom hint sends
 * only non-premium users to the upgrade screen, while tapping any premium row opens it for
 * everyone. Both scroll methods reset the NestedScrollView to its top.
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
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R
import com.ralrofen.common.R as CommonR
import com.ralrofen.user.adapter.AuthorityFreeAdapter
import com.ralrofen.user.adapter.AuthorityGoldAdapter

/**
 * 免费权限
 */
class AuthorityFreeFragment : BaseFragment(), PageScrollTopInterface{

    private val rvFree: RecyclerView by bind(R.id.rv_free)
    private val rvGold: RecyclerView by bind(R.id.rv_gold)
    private val privilegeTitle: TextView by bind(R.id.privileges_title)
    private val tvBottomHint: TextView by bind(R.id.tv_bottom_hint)
    private val nsvRoot: NestedScrollView by bind(R.id.nsv_root_free)
    /**
     * Filled only by readList, which appends to it; it is handed to the gold adapter after being
     * filled.
     */
    private var goldDataList:MutableList<AuthorityItemBean>  = ArrayList()
    private var freeDataList:MutableList<String>  = ArrayList()

    override val layoutResId get() = R.layout.fragment_authority_free_fragment

    override fun initView(root: View) {
        readList()

        //底部提示
        tvBottomHint.click {
            val user= UserManager.instance.getUser()
            if (user != null && !user.isGold()) {
                goUpgrade(from = "MY_Privilege_Upgrade_Now")
            }
        }
        // The count reflects the filtered list, e.g. 14 titles with 3 removed by flags shows 11.
        privilegeTitle.text = string(R.string.privileges_for_premium_members_only, goldDataList.size)
        rvFree.addLinearItemDecoration(space = 16.dp2Px(), includeStart = true, includeEnd = true)
        rvFree.adapter = AuthorityFreeAdapter(R.layout.item_authority_free_in_free, freeDataList)

        rvGold.adapter =AuthorityGoldAdapter(R.layout.item_authority_gold_in_free, goldDataList).apply {
            // Unlike the bottom hint, this does not check the user's gold status.
            setOnItemClickListener { _, _, _ ->
                goUpgrade(from = "MY_Privilege_Upgrade_Now")
            }
        }
        rvGold.addLinearItemDecoration(false, 32.dp2Px(), includeEnd = true)
    }

    private fun readList() {
        val titleFree = resources.obtainTypedArray(R.array.authority_item_free_title)
        // Null entries are skipped, so freeDataList can be shorter than the array.
        for (i in  0..<titleFree.length()){
            titleFree.getString(i)?.let {
                freeDataList.add(it)
            }
        }
        val titleGold = resources.obtainTypedArray(CommonR.array.authority_item_title)
        val contentGold = resources.obtainTypedArray(CommonR.array.authority_item_content)
        // Titles and contents are matched by index, so entry i of the content array must describe
        // title i.
        for (i in  0..<titleGold.length()){
            val title = titleGold.getString(i)
            // The verified-income item is dropped only when income verification is off and the
            // user is female; with no user, the gender falls back to 0 before the check.
            if (string(CommonR.string.authority_item_title_certified_me) == title
                && !boolean(CommonR.bool.app_need_verify_income)
                && TypeConfig.instance.isFemale(UserManager.instance.getUser()?.gender ?: 0)) {
                //女生并且不需要认证
                continue
            }
            //视频聊天
            if (boolean(CommonR.bool.need_video_chat) || title != string(CommonR.string.authority_item_title_video)) {
                // Each nested test has the form flag || title != X, so title X survives only when
                // its flag is true, and every other title passes. E.g. with need_chat_room false,
                // the chat room title fails here and is not added.
                if (boolean(CommonR.bool.need_chat_room) || title != string(CommonR.string.authority_item_title_chat_room)) {
                    if (boolean(CommonR.bool.has_bottle_draft) || !title.equals(
                            string(CommonR.string.authority_item_title_draft_bottle),
                            true
                        )
                    ) {
                        //草稿瓶
                        if ((boolean(CommonR.bool.new_live_support) && !boolean(CommonR.bool.free_live_support)) || !title.equals(
                                string(CommonR.string.authority_item_title_live_support)
                            )
                        ) {
                            //畅聊保障
                            if (!boolean(CommonR.bool.app_has_pattern_lock) && title.equals(
                                    string(CommonR.string.authority_item_title_pattern_lock),
                                    true
                                )
                            ) {
                                //图案锁
                            } else if (string(CommonR.string.authority_item_title_live_std_counsellor) == title && !boolean(CommonR.bool.need_live_std_tag)) {
                                //真人顾问
                            } else if (string(CommonR.string.authority_item_title_filter_living_with) == title && !boolean(CommonR.bool.need_living_with)) {
                                //同住一套房
                            } else if (string(CommonR.string.authority_item_title_cartoon) == title && !boolean(CommonR.bool.has_cartoon_feature)) {
                                //漫画
                            } else if (boolean(CommonR.bool.has_bottle_draft) || !title.equals(
                                    string(CommonR.string.authority_item_title_draft_bottle),
                                    true
                                )
                            ) {
                                // This is reached only when none of the empty branches above
                                // matched; those branches act as skips. E.g. the cartoon title
                                // with has_cartoon_feature false lands in its empty branch and is
                                // never added. The live-support title earlier is kept only if
                                // new_live_support is on and free_live_support is off, and it is
                                // compared case-sensitively, like the == test here.
                                if (boolean(CommonR.bool.need_anonymous_browse_profiles) || string(CommonR.string.authority_item_title_anonymous_chats) != title) {
                                    // 匿名模式
                                    //国外日夜聊天背景主题
                                    if (boolean(CommonR.bool.app_has_chat_background_theme) || !title.equals(
                                            string(CommonR.string.authority_item_title_select_chat_themes),
                                            true
                                        )
                                    ) {
                                        // Topic chat room is matched ignoring case here.
                                        if (boolean(CommonR.bool.need_chat_room_topics) || !title.equals(
                                                string(CommonR.string.authority_item_title_topic_chatroom),
                                                true
                                            )
                                        ) {
                                            //聊天室话题
                                            if (boolean(CommonR.bool.need_discreet_app_icons) || !title.equals(
                                                    string(CommonR.string.authority_item_title_discreet_app_icons),
                                                    true
                                                )
                                            ) {
                                                // This is the last flag test; a title reaching the
                                                // body has passed every feature check.
                                                if (boolean(CommonR.bool.has_custom_album) || !title.equals(
                                                        string(CommonR.string.authority_item_title_custom_album),
                                                        true
                                                    )
                                                ) {
                                                    // The bean is built before the emptiness check, so a
                                                    // null or empty title still reads its content entry
                                                    // but is not added.
                                                    val authorityItemBean = AuthorityItemBean(
                                                        title,
                                                        contentGold.getString(i)
                                                    )
                                                    // Null titles pass all the != and equals tests
                                                    // above, so this is where they are dropped.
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
        //释放
        titleFree.recycle()
        // Recycling returns the TypedArrays for reuse, and they must not be read afterwards, which
        // is why this comes after the loop.
        titleGold.recycle()
        contentGold.recycle()
    }

    /**
     * Same effect as onScrollTop, callable directly.
     */
    fun scrollToTop() = nsvRoot.scrollTo(0, 0)

    override fun onScrollTop() {
        nsvRoot.scrollTo(0, 0)
    }
}
