/*
 * Hosts PrivateNoteFragment in a plain frame layout under a light status bar colour. Tapping the
 * title asks the fragment to scroll its list to the top.
 */
package com.ralrofen.setting.activity

import android.widget.TextView
import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.setting.R
import com.ralrofen.setting.fragment.PrivateNoteFragment
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX

class PrivateNoteActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_framelayout
    }
    /**
     * Reuses the fragment the manager restored after recreation, so the title tap and the isAdded
     * check below act on the fragment actually shown.
     */
    private val fragment by lazy {
        supportFragmentManager.findFragmentById(R.id.container) as? PrivateNoteFragment ?: PrivateNoteFragment()
    }
    private val tvTitle by bind<TextView>(R.id.tvTitle)
    override fun initView() {
        UltimateBarX.with(this).light(true).color(color(CommonR.color.color_F9F9F9)).applyStatusBar()
        toolbar.left(CommonR.drawable.icon_back).click { finish() }
        toolbar.setBackground(CommonR.drawable.quotes_tool_bar_background)
        tvTitle.click { fragment.goListTop() }
        if (!fragment.isAdded) {
            // Commits synchronously and without throwing if state was already saved, so the
            // fragment is attached before initView returns.
            supportFragmentManager.beginTransaction().add(R.id.container, fragment).commitNowAllowingStateLoss()
        }
    }
}
