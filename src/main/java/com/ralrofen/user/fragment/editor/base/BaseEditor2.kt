/*
 * Hosts an editor section inside a fragment. The constructor waits until the fragment is started.
 * Then, if enable() is true, it loads the current user, inflates the section's ViewStub into
 * editorView and calls attach(). Subclasses read userInfo and save changes through two
 * updateProfile variants. One queues an UploadUserInfoService job. The other calls the profile API
 * and stores the returned user in both UserManager and userInfo. isInitialized keeps update() idle
 * until inflation is done.
 */
package com.ralrofen.user.fragment.editor.base

import android.content.Intent
import android.view.View
import android.view.ViewStub
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.user.service.UploadUserInfoService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class BaseEditor2(fragment: Fragment) {

    var fragment: Fragment
    init {
        this.fragment = fragment
        // Inflate the editor once the host fragment is ready
        fragment.lifecycleScope.launch(Dispatchers.Main) {
            fragment.whenStarted {
                if (enable()) {
                    initEditor()
                }
            }
        }
    }

    lateinit var editorView: View

    protected lateinit var userInfo: UserEntity

    protected var isInitialized = false

    protected abstract fun enable(): Boolean

    @IdRes
    protected abstract fun viewStub(): Int

    protected abstract fun attach()

    /**
     * Only refreshes userInfo, and only after initEditor has finished; the argument is ignored
     * here.
     */
    open fun update(any: Any? = null) {
        if (isInitialized) {
            initEditorUser()
        }
    }

    internal fun initEditor() {
        initEditorUser()
        // Inflating replaces the ViewStub in the hierarchy, so a second call would no longer find
        // it; attach() runs after editorView is set, so subclasses can use it there.
        editorView = requireRootView().findViewById<ViewStub>(viewStub()).inflate()
        attach()
        isInitialized = true
    }

    private fun initEditorUser() {
        // With no current user, userInfo keeps whatever value it already had.
        if (UserManager.getInstance().user == null) {
            return
        }
        userInfo = UserManager.getInstance().user!!
    }

    protected fun requireContext() = fragment.requireContext()

    protected fun requireActivity() = fragment.requireActivity()

    protected fun requireRootView() = fragment.requireView()

    protected fun requireOwner() = fragment.viewLifecycleOwner

    protected fun updateProfile(
        paramsName: String,
        paramsInfo: String,
        updateBasic: Boolean = false
    ) {
        val intent = Intent(requireContext(), UploadUserInfoService::class.java).apply {
            putExtra("updateName", paramsName)
            putExtra("updateInfo", paramsInfo)
            putExtra("needUpdate", updateBasic)
        }
        // The name, info and needUpdate extras are handed to the queued service instead of calling
        // the API here.
        UploadUserInfoService.enqueueWork(requireContext(), intent)
    }

    protected fun updateProfile(params: MutableMap<String, String>, successCallback: (()->Unit)? = null) {
        ApiService.getApi().updateProfile(params)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                requireOwner(),
                {
                    UserManager.getInstance().user = it
                    userInfo = it
                    // The caller's map is emptied only on success; after a failure its entries
                    // stay and only a toast is shown.
                    params.clear()
                    successCallback?.invoke()
                },
                {
                    ToastUtils.textToast(it.message)
                }
            ))
    }
}
