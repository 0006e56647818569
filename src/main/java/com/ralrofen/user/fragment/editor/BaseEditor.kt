/*
 * Base for profile editor sections tied to a host Fragment. Construction and every update call
 * copy the current user from UserManager into userInfo. Subclasses fill their views in attach, and
 * the require helpers reach the fragment's context, activity, view and view lifecycle owner.
 * Profile changes go out in one of two ways: as work handed to UploadUserInfoService, or as a
 * direct API call whose returned user replaces both the global and the local copy.
 */
package com.ralrofen.user.fragment.editor

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.user.service.UploadUserInfoService

abstract class BaseEditor(val root: Fragment) {

    /**
     * Runs before any subclass body, so userInfo is already set when subclass properties
     * initialize, as long as a user exists.
     */
    init {
        initEditorUser()
    }
    protected lateinit var userInfo: UserEntity

    abstract fun attach()

    open fun update() {
        initEditorUser()
    }

    open fun update(any: Any) {
        initEditorUser()
    }

    /**
     * With no current user this returns early and userInfo stays unassigned, so any later read of
     * it throws UninitializedPropertyAccessException.
     */
    private fun initEditorUser() {
        UserManager.getInstance().user ?: return
        UserManager.getInstance().user!!.let { userInfo = it }
    }

    protected fun requireContext(): Context = root.requireContext()
    protected fun requireActivity(): FragmentActivity = root.requireActivity()
    protected fun requireRootView(): View = root.requireView()
    protected fun requireOwner(): LifecycleOwner = root.viewLifecycleOwner

    protected fun updateProfile(paramsName: String, paramsInfo: String, updateBasic: Boolean = false, toastStr: String = "") {
        Intent(requireContext(), UploadUserInfoService::class.java).also { i ->
            i.putExtra("updateName", paramsName)
            i.putExtra("updateInfo", paramsInfo)
            i.putExtra("needUpdate", updateBasic)
            i.putExtra("toastStr", toastStr)
            UploadUserInfoService.enqueueWork(requireContext(), i)
        }
    }

    protected fun updateProfile(params: MutableMap<String, String>, successCallback: (() -> Unit)? = null) {
        ApiService.api.updateProfile(params)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(requireOwner(), {
                UserManager.getInstance().user = it
                userInfo = it
                // Clears the caller's own map, so a map reused for the next edit starts empty.
                params.clear()
                successCallback?.invoke()
            }, {
                ToastUtils.textToast(it.message)
            }))
    }
}
