/*
 * Runs a two-step income verification inside a ViewPager2 that cannot be swiped: the ID page comes
 * first, then the bill page. The shared UserCertifiedViewModel drives it. An idInfoSuccess
 * emission moves the pager forward and stores the ID attachment and names. An incomeInfoSuccess
 * emission then sends those stored values, with the bill image ids, to ApiService.verifyIncome. So
 * the ID step has to succeed before the bill step. The verifyType read from the intent picks the
 * toolbar title and the type string sent to the server.
 */
package com.ralrofen.user.activity

import android.content.Intent
import android.graphics.Rect
import android.text.Spannable
import android.text.SpannableString
import android.view.MotionEvent
import android.widget.ImageView
import androidx.activity.viewModels
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.VerifyIncomeSuccessEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.MasonClickableSpan
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.StepView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.fragment.VerifyBillFragment
import com.ralrofen.user.fragment.VerifyIdInfoFragment
import com.ralrofen.user.viewmodel.UserCertifiedViewModel
import java.util.Locale

class CertifiedActivity : BaseActivity() {

    private val stepView by bind<StepView>(R.id.step_view)
    private val vpPage by bind<ViewPager2>(R.id.vp_certified)
    private val viewModel by viewModels<UserCertifiedViewModel>()
    /**
     * Stays -1 when the intent has no "Income_Verify_Type" extra, which selects the default title
     * and a null API type.
     */
    private var verifyType = -1
    private val verifyIdInfoFragment by lazy {
        VerifyIdInfoFragment()
    }
    private val verifyBillFragment by lazy {
        VerifyBillFragment()
    }
    /**
     * These three stay empty until idInfoSuccess fires, and an empty idCardAttachId makes
     * startVerifyIncome return without a request.
     */
    private var idCardAttachId = ""
    private var mFirstName = ""
    private var mLastName = ""
    /**
     * Assigned in initToolbar, which initView runs before initPage registers the page callback
     * that reads it.
     */
    private lateinit var rightButton: ImageView

    override fun getLayoutId(): Int {
        return R.layout.activity_certified
    }

    override fun initView() {
        // Read before initToolbar because the title depends on it; both fragments get the same
        // value through their arguments.
        verifyType = intent.getIntExtra("Income_Verify_Type", -1)
        verifyIdInfoFragment.arguments =
            bundleOf(Pair("Income_Verify_Type", verifyType))
        verifyBillFragment.arguments = bundleOf(Pair("Income_Verify_Type", verifyType))
        initToolbar()
        initPage()
        initStep()
        // The Triple carries the attachment id, first name and last name, in that order; moving to
        // the next item shows the bill page.
        viewModel.idInfoSuccess.observe(this, {
            vpPage.currentItem = vpPage.currentItem + 1
            idCardAttachId = it.first
            mFirstName = it.second
            mLastName = it.third
        })
        viewModel.incomeInfoSuccess.observe(this, {
            startVerifyIncome(it!!)
        })
    }

    private fun initToolbar() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            showQuitDialog(vpPage.currentItem == 0)
        }
        rightButton = toolbar.right(com.ralrofen.common.R.drawable.icon_verify_outlined_gray, Rect(8, 8, 8, 8)).apply {
            click {
                startActivity(
                    Intent(this@CertifiedActivity, VerifyIncomeStatementActivity::class.java).apply {
                        putExtra("Income_Verify_Type", verifyType)
                    }
                )
            }
            // Hidden at first; the page callback shows it only while the bill page (position 1) is
            // selected.
            gone()
        }
        // For example, verifyType 3 gives the millionaires label in all caps, and -1 falls through
        // to the generic verify income label.
        toolbar.center(
            when (verifyType) {
                4 -> string(com.ralrofen.common.R.string.label_certified_multimillionaire)
                3 -> string(R.string.label_certified_millionaires)
                0 -> string(R.string.label_verify_annual_income)
                else -> string(R.string.verify_income)
            },
            allCaps = verifyType == 3
        ).apply {
            textSize = 16f
        }
    }

    private fun initPage() {
        val fragments = listOf<BaseFragment>(verifyIdInfoFragment, verifyBillFragment)
        vpPage.apply {
            // With swiping off, pages change only from code: forward on idInfoSuccess and back
            // through the quit dialog.
            isUserInputEnabled = false
            adapter = object : FragmentStateAdapter(this@CertifiedActivity) {
                override fun getItemCount(): Int {
                    return fragments.size
                }

                override fun createFragment(position: Int): Fragment {
                    // Returns the activity's own lazy instances, so later calls such as
                    // verifyBillFragment.dismissLoading reach the fragment on screen.
                    return fragments[position]
                }

            }
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    rightButton.visible(position == 1)
                    // Keeps the step indicator in line with the page, animated with the duration
                    // set in initStep.
                    stepView.go(position, true)
                }
            })
        }
    }

    private fun initStep() {
        stepView.getState()
            .animationDuration(resources.getInteger(android.R.integer.config_shortAnimTime))
            .commit();
    }

    /**
     * On the first page, confirming closes the activity; on the bill page, it only goes back to
     * the ID page.
     */
    private fun showQuitDialog(isFinish: Boolean) {
        CustomAlertDialog(
            this,
            title = string(R.string.label_verify_quite_title),
            content = string(R.string.label_verify_quite_content),
            rightText = string(com.ralrofen.libs.R.string.label_CANCEL),
            leftText = string(R.string.label_exit_anyway),
            canceledOutSide = false,
            leftAction = {
                if (isFinish) finish() else vpPage.apply {
                    setCurrentItem(currentItem - 1)
                }
            }
        ).show()
    }

    private fun showSuccessDialog() {
        val message = SpannableString(string(com.ralrofen.common.R.string.certified_pending_tips))
        val textTheme = string(com.ralrofen.common.R.string.pending_tips_contact_us)
        // The span starts where the contact-us phrase sits inside the tips text and is exactly as
        // long as that phrase, so only those words open the feedback route.
        val start = string(com.ralrofen.common.R.string.certified_pending_tips).indexOf(textTheme)
        message.setSpan(
            MasonClickableSpan(
                color(com.ralrofen.common.R.color.text_theme),
                true,
                false,
                click = {
                    go("/setting/feedback")
                }),
            start,
            start + textTheme.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Cannot be dismissed by an outside tap, so the flow ends only when OK finishes the
        // activity.
        CustomAlertDialog(
            this,
            title = string(R.string.uploaded_successfully).uppercase(Locale.ROOT),
            leftText = string(com.ralrofen.common.R.string.label_ok),
            pan = message,
            contentNeedPan = true,
            canceledOutSide = false,
            leftBtnColor = com.ralrofen.common.R.color.text_theme,
            leftAction = {
                finish()
            }
        ).show()
    }

    private fun startVerifyIncome(incomeImagesIds: String) {
        // Does nothing without bill images or without the ID attachment from the first step.
        if (incomeImagesIds.isEmpty()) return
        if (idCardAttachId.isEmpty()) return
        ApiService.api.verifyIncome(
            incomeImagesIds,
            idCardAttachId,
            mFirstName,
            mLastName,
            when (verifyType) {
                // The server type is derived from verifyType: 0 sends "3", 4 sends "2", and any
                // other value, including -1 and 3, sends null.
                0 -> "3"
                4 -> "2"
                else -> null
            }
        )
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    onSuccess = {
                        verifyBillFragment.dismissLoading()
                        UserManager.getInstance().user?.verifiedIncome = 2
                        EventBusHelper.post(VerifyIncomeSuccessEvent(verifyType))
                        showSuccessDialog()
                    },
                    onError = {
                        ToastUtils.textToast(it.message)
                        verifyBillFragment.dismissLoading()
                    }
                )
            )
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Only while the ID fragment is attached, a touch outside its hideKeyBordInput views hides
        // the keyboard; the event is always passed on.
        if (verifyIdInfoFragment.isAdded) {
            hideInputWhenTouchOtherView(ev, verifyIdInfoFragment.hideKeyBordInput)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onBackPressed() {
        // System back uses the same rule as the toolbar back button.
        showQuitDialog(vpPage.currentItem == 0)
    }

}
