/*
 * Lets the user switch the app's launcher icon by enabling one activity-alias component and
 * disabling the previous one, with the choices shown as a three-column grid. initView sets up the
 * toolbar, then checkLauncherIcon asks the package manager about the alias for every adapter
 * entry, marks the explicitly enabled one as selected and records its id in shared preferences
 * before initAdapter wires up the grid. Tapping an item opens a confirmation dialog only when its
 * id differs from the stored one, and confirming swaps the enabled alias and moves the checkmark.
 * The preference key DiscreetIcon is also the alias-name prefix, so stored ids and component names
 * stay in step.
 */
package com.ralrofen.module_center.discreet

import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.toolbar.ToolbarView
import com.ralrofen.libs.utils.Flog
import com.ralrofen.module_center.R

class DiscreetIconsActivity : BaseActivity() {

    private val rvIcons by bind<RecyclerView>(R.id.rv_icons)
    private val iconsAdapter = DiscreetIconsAdapter()//适配器

    private val sp by lazy { SharedPreferenceUtil }

    override fun getLayoutId(): Int = R.layout.activity_discreet_icons

    override fun initView() {
        val toolbar = getToolbar()
        toolbar.left(com.ralrofen.common.R.drawable.icon_back)
            ?.click { finish() }
        toolbar.center(string(com.ralrofen.common.R.string.setting_title_discreet_app_icons))

        //设置toolbar

        checkLauncherIcon {
            // Runs only after the scan, so setDefault below reads the id the scan just stored.
            initAdapter()
        }

    }

    private fun initAdapter() {
        rvIcons.layoutManager = object : GridLayoutManager(this, 3) {
            // The grid itself never scrolls vertically.
            override fun canScrollVertically(): Boolean = false
        }
        iconsAdapter.run {
            setDefault(sp[DISCREET_ICON_KEY, 0])

            // Analytics fire on every tap, even when the tapped icon is already current and no
            // dialog appears.
            setItemClick { position, iconId ->
                changeTipDialog(iconId)

                val isGoId = UserManager.getInstance().user?.isGold
                if (isGoId == true) {
                    AnalysisHelper.logEvent("discreet_ps_icons_gold_clicks")
                } else {
                    AnalysisHelper.logEvent("discreet_ps_icons_guest_clicks")
                }

                // The flag is written once, so the per-user events below are logged only on the
                // first tap recorded in these preferences.
                if (!sp["item_discreet_icon_first_click", false]) {

                    val isGoId = UserManager.getInstance().user?.isGold
                    if (isGoId == true) {
                        AnalysisHelper.logEvent("discreet_ps_icons_gold_users")
                    } else {
                        AnalysisHelper.logEvent("discreet_ps_icons_guest_users")
                    }

                    sp.put("item_discreet_icon_first_click", true)
                }

            }

        }

        rvIcons.adapter = iconsAdapter
    }

    private fun changeTipDialog(iconId: Int) {
        val lastIconId = sp[DISCREET_ICON_KEY, 0]
        // The stored id, not the adapter's selection, decides whether the tap counts as a change,
        // so tapping the current icon does nothing beyond analytics.
        if (lastIconId != iconId) {
            CustomAlertDialog(
                context = this,
                content = string(com.ralrofen.common.R.string.label_change_icon_tip),
                leftText = string(com.ralrofen.common.R.string.label_cancel),
                rightText = string(com.ralrofen.common.R.string.label_yes),
                rightAction = {
                    changeLauncherIcon(iconId)
                    iconsAdapter.setDefault(iconId)
                }

            ).show()

        }
    }

    /**
     * 查找当前使用的图标
     */
    private fun checkLauncherIcon(success: () -> Unit) {
        val pkgName = packageName
        iconsAdapter.data.forEach {
            val pkgAlias = getPkgAlias(pkgName, it.iconId)
            val componentName = ComponentName(this@DiscreetIconsActivity, pkgAlias)
            val statueValue = packageManager.getComponentEnabledSetting(componentName)
            // Aliases in the default state do not match, so if none is explicitly enabled the
            // stored id is left unchanged, and if several are enabled the last one in list order
            // wins.
            if (statueValue == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                iconsAdapter.setDefault(it.iconId)
                sp.put(DISCREET_ICON_KEY, it.iconId)
            }
        }
        success()
    }

    /**
     * 更换应用图标
     */
    private fun changeLauncherIcon(iconId: Int) {
        val pkgName = packageName
        val lastIconId: Int = sp[DISCREET_ICON_KEY, 0]
        val lastName = getPkgAlias(pkgName, lastIconId)
        val newName = getPkgAlias(pkgName, iconId)
        // The new id is stored before the switch, so the next change will disable this alias.
        sp.put(DISCREET_ICON_KEY, iconId)

        // DONT_KILL_APP keeps the process running while the old alias is disabled and the new one
        // is enabled.
        packageManager.setComponentEnabledSetting(
            ComponentName(this, lastName),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        packageManager.setComponentEnabledSetting(
            ComponentName(this, newName),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )

    }

    /**
     * 获取指定应用名称
     */
    private fun getPkgAlias(pkgName: String, discreetIcon: Int): String {
        Flog.e("==getPkgAlias====${discreetIcon}")
        val sb = StringBuilder()
            .append(pkgName)
            .append(".")
        // Id 0 maps to <package>.DiscreetDefault, and id 3 maps to <package>.DiscreetIcon3.
        if (discreetIcon == 0) {
            sb.append(DEFAULT_ALIAS_NAME)
        } else {
            sb.append(DISCREET_ICON_KEY)
                .append(discreetIcon)
        }
        return sb.toString()
    }

    companion object {
        private const val DEFAULT_ALIAS_NAME = "DiscreetDefault"
        private const val DISCREET_ICON_KEY = "DiscreetIcon"
    }

}
