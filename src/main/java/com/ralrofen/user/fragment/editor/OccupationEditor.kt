/*
 * Binds the occupation row of the profile editor and fills its text field from the user's detailed
 * occupation or, when that is empty, from the configured label for the user's occupation key.
 * attach prepares the input, hands the row to the fragment's stuffUiHelper and registers a touch
 * hook on the hosting BaseActivity; on a move event outside the input, the hook hides the
 * keyboard, clears focus and calls saveOccupation. saveOccupation turns the trimmed text into
 * either an occupation key update or a free-text detailOccupation update. update reapplies the
 * view type, arrow and gold state.
 */
package com.ralrofen.user.fragment.editor

import android.app.Activity
import android.view.MotionEvent
import android.view.View

import androidx.fragment.app.Fragment

import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.widget.ProfileChooseItemView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.isMotionMove
import com.ralrofen.libs.extend.isShouldHideInput
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R
import com.ralrofen.user.fragment.EditProfileFragment
import com.ralrofen.user.infoStuff.StuffInfoDialog

class OccupationEditor(root: Fragment) : BaseEditor(root) {

    private val pcOccupation: ProfileChooseItemView by bind(R.id.pc_occupation)


    override fun attach() {
        initOccupation()
        // The cast to EditProfileFragment and requireActivity both need the fragment to be
        // attached, so wiring is skipped otherwise.
        if (root.isAdded) {
            (root as EditProfileFragment).stuffUiHelper?.addView(pcOccupation)
            (requireActivity() as BaseActivity).registerDismissKeyBord(object : BaseActivity.DismissKeyBord {
                override fun dispatchTouchEventToFragment(ev: MotionEvent) {
                    // The hook is registered on the activity, so root.isAdded is checked again for
                    // events that arrive after the fragment is detached.
                    if (ev.isMotionMove() && (pcOccupation.getInputView() as View).isShouldHideInput(ev) && root.isAdded) {
                        (requireActivity() as Activity).hiddenInputMethod()
                        pcOccupation.getInputView().clearFocus()
                        saveOccupation()
                    }
                }
            })
        }

        // When the free_occupation_feat flag is set, setIsGold gets false for every user;
        // otherwise it gets the inverse of userInfo.isGold.
        if (boolean(com.ralrofen.common.R.bool.free_occupation_feat)) {
            pcOccupation.setIsGold(false)
        } else {
            pcOccupation.setIsGold(!userInfo.isGold)
        }
    }

    private fun initOccupation() {
        val inputView = pcOccupation.getInputView()
        inputView.filters = arrayOf(LengthInputFilter(50), EmojiInputFilter())
        inputView.setHintTextColor(color(requireContext(), com.ralrofen.common.R.color.text_theme))
        // Focus swaps the hint: the custom-occupation hint in gray while editing, and the "none"
        // label in the theme color when focus leaves.
        inputView.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            when (hasFocus) {
                true -> {
                    inputView.setHint(R.string.label_custom_occupation_hint)
                    inputView.setHintTextColor(color(requireContext(), com.ralrofen.common.R.color.color_666666))
                }
                false -> {
                    inputView.setHint(com.ralrofen.common.R.string.label_none)
                    inputView.setHintTextColor(color(requireContext(), com.ralrofen.common.R.color.text_theme))
                    if (pcOccupation.getInputView().text.isEmpty()) {
                        if (userInfo.detailOccupation.isNullOrEmpty()) {
                            TypeConfig.getInstance().typeOccupation.getValueByKey(userInfo.occupation)
                        } else {
                            userInfo.detailOccupation
                        }
                    }
                }
            }
        }

        // View type 1 is used for gold users or when the free flag is on, and 0 otherwise; update
        // repeats this check.
        if (UserManager.getInstance().user?.isGold == true || boolean(com.ralrofen.common.R.bool.free_occupation_feat)) {
            pcOccupation.setViewType(1)
        } else {
            pcOccupation.setViewType(0)
        }

        pcOccupation.click { // 免费
            // With the free flag on, a tap does nothing; otherwise only a non-gold, non-null
            // current user is sent to the upgrade flow.
            if (boolean(com.ralrofen.common.R.bool.free_occupation_feat)) return@click
            val user = UserManager.getInstance().user
            if (user != null && !user.isGold) {
                goUpgrade(from = "Edit_Profile_Change_Occupation")
            }
        }


        // Free text wins over the key: detailOccupation "Nurse" is shown as it is, while an empty
        // detail shows the config label for userInfo.occupation.
        val userOccupation =
                if (userInfo.detailOccupation.isNullOrEmpty()) {
                    TypeConfig.getInstance().typeOccupation.getValueByKey(userInfo.occupation)
                } else {
                    userInfo.detailOccupation
                }

        userOccupation?.run {
            pcOccupation.setContent(this)
            pcOccupation.getInputView().setText(this)
        }
        pcOccupation.getArrowView().visible()

        // The click view opens the occupation dialog in the fragment's child fragment manager.
        pcOccupation.getClickView().clicks { // 编辑
            val dialog = StuffInfoDialog.newInstance("user[occupation]")
            dialog.show(root.childFragmentManager)
        }
    }

    fun saveOccupation() {
        val content = pcOccupation.getInputView().text.trim().toString()
        if (content.isEmpty()) {
            // Whitespace-only input is cleared from the field so that it does not stay as blank
            // text.
            pcOccupation.getInputView().setText("")
        }
        // Nothing is sent when both the stored detail and the input are empty, or when the input
        // equals the stored detail.
        if (userInfo.detailOccupation.isNullOrEmpty() && content.isNullOrEmpty()) return
        if (userInfo.detailOccupation == content) return

        // The input is matched exactly against the configured display values, so typing a listed
        // label maps it back to its key.
        val entity = TypeConfig.getInstance().typeOccupation.data.find {
            it.value == content
        }

        if (entity == null) {
            // Only the free-text path changes local copies; the key path sends user[occupation]
            // only when the key differs and leaves userInfo.occupation untouched.
            UserManager.getInstance().user?.detailOccupation = content
            userInfo.detailOccupation = content
            updateProfile("user[detailOccupation]", content)
        } else {
            if (entity.key != userInfo.occupation) {
                updateProfile("user[occupation]", entity.key.toString())
            }
        }

    }

    override fun update() {
        super.update()
        if (UserManager.getInstance().user?.isGold == true || boolean(com.ralrofen.common.R.bool.free_occupation_feat)) {
            pcOccupation.setViewType(1)
        } else {
            pcOccupation.setViewType(0)
        }

        pcOccupation.getArrowView().visible()

        if (boolean(com.ralrofen.common.R.bool.free_occupation_feat)) {
            pcOccupation.setIsGold(false)
        } else {
            pcOccupation.setIsGold(!userInfo.isGold)
        }
    }
}
