package com.ralrofen.setting.activity

import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.router.CompSetting
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.setting.R
import com.ralrofen.setting.fragment.BaseSettingFragment
import com.ralrofen.setting.viewModel.SettingViewModel
import com.ralrofen.common.R as CommonR

/**
 * Host of the settings pages. The page shown is the route path in SettingViewModel.currentPage,
 * first the "key_start_page" extra (the settings list when absent); each page sets the title and
 * the done button through the same view model. Back asks the page first (BaseSettingFragment.onBack
 * returns false to stay), then goes to the page before, then closes.
 */
class SettingActivity : BaseActivity() {
    private val settingViewModel: SettingViewModel by viewModels()

    /** Route paths of the pages shown since the settings list, the current one last. */
    private val pages = ArrayList<String>()

    override fun getLayoutId(): Int = R.layout.activity_setting

    override fun initView() {
        toolbar.left(CommonR.drawable.icon_back).click { onBackPressed() }
        val tvTitle = toolbar.center("", CommonR.color.text_theme)
        val tvDone = toolbar.right("", CommonR.color.text_theme)
        tvDone.click { currentPage()?.clickBarDone() }
        settingViewModel.title.observe(this) { tvTitle.text = it }
        settingViewModel.doneText.observe(this) { tvDone.text = it }
        settingViewModel.doneEnabled.observe(this) { tvDone.isEnabled = it }
        settingViewModel.currentPage.observe(this) { showPage(it) }
        settingViewModel.isFormRegistry.value =
            intent.getBooleanExtra(CompSetting.Setting.KEY_IS_FORM_REGISTRY, false)
        settingViewModel.currentPage.value = intent.getStringExtra(CompSetting.Setting.KEY_START_PAGE)
            ?: CompSetting.Setting.PATH_FRG_SETTING
    }

    private fun currentPage() = supportFragmentManager.findFragmentById(R.id.container) as? BaseSettingFragment

    /** The settings list starts the page history again; any other page is added to it. */
    private fun showPage(path: String) {
        if (path == CompSetting.Setting.PATH_FRG_SETTING) pages.clear()
        if (pages.lastOrNull() != path) pages.add(path)
        replacePage(path)
    }

    private fun replacePage(path: String) {
        val fragment = ARouter.getInstance().build(path).navigation() as? Fragment ?: return
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss()
    }

    override fun onBackPressed() {
        if (currentPage()?.onBack() == false) return
        if (pages.size > 1) {
            pages.removeAt(pages.size - 1)
            replacePage(pages.last())
        } else {
            super.onBackPressed()
        }
    }
}
