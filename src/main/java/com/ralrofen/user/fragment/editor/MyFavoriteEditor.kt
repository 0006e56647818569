/*
 * Edits the free-text My Favorite section of the profile. enable decides whether the editor is
 * active. attach shows the saved text and makes the whole view open an edit dialog, and saving
 * stores the text locally before posting it to the server.
 */
package com.ralrofen.user.fragment.editor

import androidx.fragment.app.Fragment
import com.ralrofen.common.dialog.EditProfileContentDialog
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.int_
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R
import com.ralrofen.user.fragment.editor.base.BaseEditor2
import com.ralrofen.user.fragment.editor.base.bind
import com.ralrofen.user.fragment.editor.base.getEditor

/**
 * My Favorite
 */
class MyFavoriteEditor(fragment: Fragment) : BaseEditor2(fragment) {
    private val tvFavorite by bind<ExpandableTextView>(R.id.tv_my_fav_content)
    /**
     * The favorite-things feature takes precedence: when its flag is on, this editor is disabled
     * whatever has_my_favorite_feature says.
     */
    override fun enable(): Boolean {
        if (boolean__4(com.ralrofen.common.R.bool.has_favorite_things_feature)) {
            return false
        }
        return boolean__4(com.ralrofen.common.R.bool.has_my_favorite_feature)
    }

    override fun attach() {
        editorView.click { goEditContent() }
        tvFavorite.originalText = userInfo.userFavorites.content.replaceBlankLeaveOne("\n")
    }

    override fun viewStub(): Int = R.id.layout_my_favorite_is

    private fun goEditContent() {
        // Stops music in the Spotify editor, if that editor is present, before the dialog opens.
        getEditor(SpotifyMusicEditor::class.java)?.stopMusic()
        // On save, userInfo and the shown text are updated first and the request is sent
        // afterwards. A failed request only shows a toast and does not undo the local change.
        EditProfileContentDialog(
            requireContext(),
            title = string(com.ralrofen.common.R.string.label_my_fav_is),
            limitLength = int_(com.ralrofen.common.R.integer.experience_condition_max_limit),
            minLimitLength = 10,
            content = userInfo.userFavorites.content,
            contentHint = string(R.string.label_custom_favorite_hint),
            onSaveCallback = {
                userInfo.userFavorites.content = it
                tvFavorite.originalText = it.replaceBlankLeaveOne("\n")
                postContent(it)
            },
        ).show()
    }

    private fun postContent(content: String) {
        // The content is posted under the userCustomizedFavorites category; the success callback
        // does nothing.
        val map = mapOf(
            "categoryName" to "userCustomizedFavorites",
            "moreInfoData[content]" to content
        )
        ApiService.api.updateMoreInfo(map)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(requireOwner(), {

                }, {
                    ToastUtils.textToast(it.message)
                })
            )
    }
}
