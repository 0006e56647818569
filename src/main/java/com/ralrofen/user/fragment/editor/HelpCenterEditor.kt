/*
 * Shows the user's help-center text from HelpCenterManager's userHelpData and opens its editor on
 * click, passing the latest string. The LiveData observer keeps helperCenterStr current for that
 * click, but the displayed text changes only when update reads the value again. The section is
 * always enabled.
 */
package com.ralrofen.user.fragment.editor

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.ralrofen.common.manager.HelpCenterManager
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.click
import com.ralrofen.user.R
import com.ralrofen.user.fragment.EditProfileFragment
import com.ralrofen.user.fragment.editor.base.BaseEditor2
import com.ralrofen.user.fragment.editor.base.bind

class HelpCenterEditor(private val root: Fragment) : BaseEditor2(root) {

    private val clHelpCenter by bind<ConstraintLayout>(R.id.clMyHelpCenter)
    private val content by bind<ExpandableTextView>(R.id.help_center_content)

    private var helperCenterStr = ""

    override fun viewStub(): Int = R.id.layout_my_help_center

    override fun attach() {
        clHelpCenter.click {
            go("/user/editMyHelpCenter") { withString("HELP_CENTER_CONTENT", helperCenterStr) }
        }
        helperCenterStr = HelpCenterManager.instance.userHelpData.value?.help ?: ""
        // The observer is tied to requireOwner's lifecycle and changes only the string sent to the
        // editor, not the text on screen.
        HelpCenterManager.instance.userHelpData.observe(requireOwner()) {
            helperCenterStr = it.help
        }
        content.originalText = helperCenterStr
        (root as EditProfileFragment).profileScrollHelper?.addView("chosse_help_center" to clHelpCenter)
    }

    override fun update(any: Any?) {
        super.update(any)
        // Before initialization only the base update runs; after it, the text is read from the
        // manager again.
        if (!isInitialized) return
        helperCenterStr = ""
        helperCenterStr = HelpCenterManager.instance.userHelpData.value?.help ?: ""
        content.originalText = helperCenterStr
    }

    override fun enable(): Boolean  = true
}
