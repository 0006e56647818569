/*
 * Shows the likers list for one timeline entry by hosting MomentLikerFragment under a toolbar with
 * a back button.
 */
package com.ralrofen.moment.ui.liker

import androidx.core.os.bundleOf
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.moment.R

class MomentLikerActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_moment_liker_list
    }

    override fun initView() {
         val timeLineId = intent.getStringExtra("key_timeline_id")
        // A null or empty id finishes the activity and returns early, so the fragment is never
        // added without an id.
        if(timeLineId.isNullOrEmpty()){
            finish()
            return
        }
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center("LIKES")
        supportFragmentManager.beginTransaction()
            .add(R.id.container,MomentLikerFragment().apply {
            // The id is passed on under the same key the fragment reads back in its initView.
            arguments= bundleOf("key_timeline_id" to timeLineId)
        }).commit()
    }
}
