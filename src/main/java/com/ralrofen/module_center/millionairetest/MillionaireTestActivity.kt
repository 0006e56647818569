/*
 * Hosts the millionaire or billionaire test as routed fragment pages in one container, with
 * pageStacks holding the route paths of the pages shown. At start it asks the server for the
 * user's quiz history. A stored score opens the result page, and a no-history error opens the
 * intro page. Pages move by setting currentPage in the activity-scoped view model, and the
 * observer in initView turns that into a stack push or truncation. The toolbar back button and the
 * back key pop the stack through actionBack.
 */
package com.ralrofen.module_center.millionairetest

import android.annotation.SuppressLint
import android.content.Intent
import android.view.KeyEvent
import androidx.activity.viewModels
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.otherwise
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.yes
import com.ralrofen.module_center.R

class MillionaireTestActivity : BaseActivity() {
    private val testViewModel: MillionaireTestViewModel by viewModels()
    /**
     * Oldest page first, and the last entry is the page in the container. It is a var because
     * going back replaces it with a prefix sublist.
     */
    private var pageStacks = mutableListOf<String>()
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)

    override fun getLayoutId() = R.layout.activity_millionaire_test

    override fun initView() {
        pageStacks.clear()
        testViewModel.isAnswer.value = false
        toolbar.run {
            left(com.ralrofen.common.R.drawable.icon_back).click { actionBack() }
            val title = center("", com.ralrofen.common.R.color.text_theme, maxLines = 2)
            // Type 1 gets the millionaire title. Any other value gets the billionaire title,
            // including null when there is no intent.
            testViewModel.type.observe(this@MillionaireTestActivity) {
                title.text =
                    if (it != 1) getString(R.string.title_billionaire_test)
                    else getString(R.string.title_millionaire_test)
                title.isAllCaps = true
            }
        }
        // Falls back to 1 when the extra is absent. It is set before getQuizHistory, which reads
        // it.
        testViewModel.type.value = intent?.getIntExtra("test_type", 1)

        getQuizHistory()

        testViewModel.currentPage.observe(this) {
            (it.isNullOrEmpty()).yes {
                finish()
            }.otherwise {
                (!pageStacks.contains(it)).yes {
                    //前进
                    pageStacks.add(it!!)
                    changePage(it, true)
                }.otherwise {
                    //后退
                    if (pageStacks.last() != it) {
                        // Keeps everything up to and including the revisited path. For example,
                        // stack [A, B, C] with currentPage B becomes [A, B], and B is shown with
                        // the backward animation. If the path is already on top, nothing changes.
                        pageStacks =
                            pageStacks.subList(0, pageStacks.indexOf(it) + 1)
                        if (pageStacks.size > 0)
                            changePage(it!!, false)
                        else finish()
                    }
                }
            }
        }
    }

    /**
     * 第一次进入
     */
    private fun showStartPage(path: String) {
        // The page is added without animation. Later pages go through changePage, which replaces
        // the container's fragment.
        pageStacks.add(path)
        supportFragmentManager.beginTransaction()
            .add(R.id.container, go(pageStacks.last()) as BaseFragment).commit()
    }

    @SuppressLint("CommitTransaction")
    private fun changePage(page: String, jumpIn: Boolean = true) {
        val startAnimId = if (jumpIn) com.ralrofen.common.R.anim.push_left_out else com.ralrofen.common.R.anim.push_right_out
        val nextAnimId = if (jumpIn) com.ralrofen.common.R.anim.push_left_in else com.ralrofen.common.R.anim.push_right_in
        // The enter animation comes first and the exit animation second. Forward moves use the
        // left-push pair and backward moves the right-push pair.
        supportFragmentManager.beginTransaction().setCustomAnimations(nextAnimId, startAnimId)
            .replace(R.id.container, go(page) as BaseFragment).commit()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                actionBack()
                // super is skipped for the back key, so actionBack alone decides what back does.
                false
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * The result page closes the activity outright. On the question list, once isAnswer is true,
     * leaving must be confirmed. Every other page pops the stack.
     */
    private fun actionBack(isFinishAll: Boolean = false) = when {
        isFinishAll -> finish()
        testViewModel.currentPage.value == "/tabAppCenter/main_millionaire_result" -> finish()
        testViewModel.currentPage.value == "/tabAppCenter/millionaire_test_queslist" -> {
            if (testViewModel.isAnswer.value == true) showConfirmDialog()
            else backFragment()
        }
        else -> backFragment()
    }

    /**
     * Only the leave button is given an action, which pops the stack. Touches outside the dialog
     * do not cancel it.
     */
    private fun showConfirmDialog() = CustomAlertDialog(
        this, title = string(R.string.label_close_test_tip),
        content = string(R.string.label_close_test_content), leftText = getString(R.string.label_stay),
        rightText = getString(com.ralrofen.common.R.string.label_leave), canceledOutSide = false,
        rightBtnColor = com.ralrofen.common.R.color.color_888888,
        leftBtnColor = com.ralrofen.common.R.color.text_theme,
        rightAction = { backFragment() }
    ).show()

    private fun backFragment() {
        (pageStacks.size > 1).yes {
            // Drops the current page and shows the one beneath it with the backward animation.
            // With one entry left, the activity finishes instead.
            pageStacks.removeLast()
            changePage(pageStacks.last(), false)
        }.otherwise {
            finish()
        }
    }

    private fun getQuizHistory() {
        dataLoading.showLoading()
        // Sends type 1 when type is null, and an empty userId when no user is logged in.
        ApiService.api.getQuizHistory(testViewModel.type.value ?: 1, UserManager.instance.user?.userId ?: "")
            .compose(RxUtil.ioMain()).subscribe(
                HttpResultSubscriber(onSuccess = {
                    dataLoading.showContentView()
                    testViewModel.score.value = it.score
                    showStartPage("/tabAppCenter/main_millionaire_result")
                }, onError = {
                    if (it.code == ErrorCode.ERROR_NO_QUIZ_HISTORY.code) {
                        // A no-history error is the expected first-visit case and opens the intro
                        // page. Any other error shows an error view whose retry repeats this
                        // request.
                        dataLoading.showContentView()
                        showStartPage("/tabAppCenter/main_millionaire_test")
                    }else
                        dataLoading.showErrorView { getQuizHistory() }
                })
            )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards results to the first fragment the manager holds, so routed pages receive them.
        supportFragmentManager.fragments[0].onActivityResult(requestCode, resultCode, data)
    }
}
