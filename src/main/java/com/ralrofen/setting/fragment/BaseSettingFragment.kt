/*
 * Base for settings sub-screens that share one activity-scoped SettingViewModel; on attach each
 * subclass publishes its title and done-button text, and the done button starts disabled.
 */
package com.ralrofen.setting.fragment

import android.content.Context
import androidx.fragment.app.activityViewModels
import com.ralrofen.libs.BaseFragment
import com.ralrofen.setting.viewModel.SettingViewModel

/**
 * 设置二级界面基类
 */
abstract class BaseSettingFragment : BaseFragment() {
    protected val settingViewModel: SettingViewModel by activityViewModels()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // getTitle and getDone are called during onAttach, before any view exists, so subclasses
        // must not rely on their views to answer.
        settingViewModel.title.value = getTitle()
        settingViewModel.doneText.value = getDone()
        settingViewModel.doneEnabled.value = false
    }

    /**
     * 返回是否拦截方法的执行
     *
     * @return Boolean
     */
    open fun onBack() = true

    /**点击Bar完成事件*/
    abstract fun clickBarDone()

    /**获取title*/
    protected abstract fun getTitle(): String

    /**获取完成按钮文本*/
    protected abstract fun getDone(): String

}
