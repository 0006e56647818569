/*
 * Shows a dialog that creates a custom album, or renames an existing one when currentAlbum is
 * given. onCreate wires the close, clear and save controls, and in edit mode it fills in the
 * current name. Each text change shows or hides the clear icon and enables Save only when the
 * trimmed name differs from the current one. saveAlbum sends the trimmed name with the album id,
 * which is null when creating, and then reads the reply's "ret" field: a boolean for edits and a
 * new id for creation. On success, successCallback hands a new entity to onSuccess and closes the
 * dialog; otherwise pareErrorJson shows the server's reason.
 */
package com.ralrofen.user.dialog

import android.app.Dialog
import android.os.Bundle
import android.text.InputFilter
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.CustomAlbumEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.widget.ThemeImageView
import org.json.JSONObject

class AddCustomAlbumDialog(
    private val activity: BaseActivity,
    private val currentAlbum: CustomAlbumEntity? = null, // null 新增  有值 编辑
    private val onSuccess: (CustomAlbumEntity) -> Unit,
) : Dialog(activity, R.style.MasonAppTheme_Dialog) {

    private val ivClear: ThemeImageView by bind(com.ralrofen.user.R.id.iv_clear_custom_album_name)
    private val ivClose: ThemeImageView by bind(com.ralrofen.user.R.id.iv_custom_album_close)
    private val etName: EditText by bind(com.ralrofen.user.R.id.et_custom_album_name)
    private val btnSave: Button by bind(com.ralrofen.user.R.id.btn_save_custom_album)
    private val tvTitle: TextView by bind(com.ralrofen.user.R.id.tv_add_custom_album)

    // Rejects a leading space when the field is still empty
    private val startInputFilter = InputFilter { source, _, _, dest, _, _ ->
        if (dest.isNullOrEmpty() && source == " ") ""
        else null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.ralrofen.user.R.layout.dialog_add_custom_album)
        // Back presses and outside taps do not close the dialog, so it ends only through the close
        // icon or a successful save.
        setCancelable(false)
        window?.attributes?.width = WindowManager.LayoutParams.MATCH_PARENT
        window?.attributes?.height = WindowManager.LayoutParams.WRAP_CONTENT

        ivClose.click {
            dismiss()
        }
        ivClear.click {
            etName.text.clear()
        }
        etName.wrapperContent(context, {
            minCount = 1
            maxCount = 8
            addFilter(startInputFilter)
        }) {
            if (it != null) {
                val content = it.toString()
                ivClear.visible(content.isNotEmpty())

                // Whitespace-only text or an unchanged name keeps Save disabled. For example, when
                // editing album "Trip", typing "Trip " trims to "Trip" and Save stays off. In
                // create mode the name is compared with an empty string, so any non-blank name
                // enables Save.
                val isChange = content.trim().isNotEmpty() && content.trim() != (currentAlbum?.name ?: "")
                btnSave.isEnabled = isChange
            }
            true
        }
        btnSave.click {
            saveAlbum()
        }
        // Edit mode prefills the name and swaps the title, while create mode keeps the layout's
        // defaults.
        currentAlbum?.let {
            etName.setText(it.name)
            tvTitle.text = string(com.ralrofen.user.R.string.label_edit_custom_album)
        }
    }

    private fun saveAlbum() {

        // The id is null when creating a new album and set when renaming an existing one.
        ApiService.getApi()
            .createCustomAlbum(currentAlbum?.id, etName.text.toString().trim())
            .compose(RxUtil.ioMain())
            .compose(activity.withLoading())
            .subscribe(
                HttpResultSubscriber(activity,
                    onSuccess = {
                        try {
                            // Edit replies carry ret as a boolean. A false value, or a ret that
                            // optBoolean cannot read as a boolean, means the change was refused,
                            // and ret is then parsed as an error object.
                            if (currentAlbum != null) {
                                if (it.optBoolean("ret", false)) {
                                    successCallback(currentAlbum.id)
                                } else {
                                    pareErrorJson(it)
                                }
                            } else {
                                // Create replies carry the new album id in ret. The fallback -1,
                                // returned when ret is missing or not numeric, sends the reply to
                                // error parsing instead.
                                val id = it.optInt("ret", -1)
                                if (id == -1) {
                                    pareErrorJson(it)
                                } else {
                                    successCallback(id)
                                }
                            }
                        } catch (e: Exception) {
                            // Any JSONException from pareErrorJson, such as a missing pass or
                            // reason, lands here and is only logged, so the dialog stays open.
                            e.printStackTrace()
                        }
                    },
                    onError = {
                        ToastUtils.textToast(it.message)
                    },
                    {}
                )
            )


    }

    /**
     * The name comes from the field's trimmed text rather than from the reply, so the caller gets
     * the name that was sent, paired with the known or returned id.
     */
    private fun successCallback(albumId: Int) {
        val album = CustomAlbumEntity(name = etName.text.toString().trim(), id = albumId)
        onSuccess.invoke(album)
        dismiss()
    }

    /**
     * This expects ret to be an object holding pass and reason. The reason is shown only when pass
     * is false, so a reply with pass set to true ends silently and leaves the dialog open.
     */
    private fun pareErrorJson(jsonObject: JSONObject) {
        val json =
            jsonObject.getJSONObject("ret")
        val isPass =
            json.getBoolean("pass")
        val reason =
            json.getString("reason")
        if (!isPass) {
            ToastUtils.textToast(reason)
        }
    }
}
