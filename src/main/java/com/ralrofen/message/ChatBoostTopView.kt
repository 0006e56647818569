/*
 * A header strip that shows boosted users in a horizontal list. Tapping a user opens that user's
 * profile, tagged with the source "Boost_top". The underlined "see all" link opens
 * BoostResultActivity. The view inflates its layout and builds the adapter during construction,
 * and setList then fills the adapter and decides whether the link shows.
 */
package com.ralrofen.message

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.router.goProfile
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.message.activity.BoostResultActivity
import com.ralrofen.message.adapter.ChatBoostResultAdapter

class ChatBoostTopView @JvmOverloads constructor(
    private val mContext: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ConstraintLayout(mContext, attrs, defStyleAttr) {

    private val tvSeeAll: TextView by bind(R.id.tvBoostSeeAll)
    private val boostRecyclerView: RecyclerView by bind(R.id.rv_boost_list)

    init {
        initView()
    }

    /**
     * This field has no initializer, so the value that init assigns through initView is not
     * overwritten when later property initializers run.
     */
    private lateinit var chatBoostResultAdapter: ChatBoostResultAdapter

    private fun initView() {
        UIHelper.inflate(context, R.layout.chat_boost_top_view, this)
        // Setting flags replaces every existing paint flag, which is why anti-aliasing is switched
        // back on in the next line.
        tvSeeAll.paint.flags = Paint.UNDERLINE_TEXT_FLAG //下划线
        tvSeeAll.paint.isAntiAlias = true //抗锯齿


        // The results (a fragment, /message/messageBoostResult) on their own page.
        tvSeeAll.click {
            context.startActivity(Intent(context, BoostResultActivity::class.java))
        }


        boostRecyclerView.setHasFixedSize(true)
        val linearLayoutManager = LinearLayoutManager(mContext)
        linearLayoutManager.orientation = RecyclerView.HORIZONTAL
        boostRecyclerView.layoutManager = linearLayoutManager
        boostRecyclerView.addLinearItemDecoration(true, 10.dp2Px(), true, true)

        chatBoostResultAdapter = ChatBoostResultAdapter(R.layout.item_top_boost_reult_list).apply {
            setOnItemClickListener { adapter, view, position ->
                val userEntity = adapter.data[position] as ListUserEntity
                goProfile(userEntity.userId, from = "Boost_top")
            }
        }
        boostRecyclerView.adapter = chatBoostResultAdapter
    }


    fun setList(list: List<ListUserEntity>) {
        chatBoostResultAdapter.setList(list)
        // The link shows only when there are more than three users. With four users it is visible;
        // with three it is hidden.
        tvSeeAll.visible(list.size > 3)
    }

}
