/*
 * A small card showing a user's circular avatar and name, plus a line that joins age and gender
 * text.
 */
package com.ralrofen.message

import com.ralrofen.common.extend.getValueByKey
import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.UIHelper

class ChatNoMessageUserTipsView @JvmOverloads constructor(
    private val mContext: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ConstraintLayout(mContext, attrs, defStyleAttr) {

    private val avatar: ImageView by bind(R.id.nc_user_avatar)
    private val name: TextView by bind(R.id.nc_user_name)
    private val age: TextView by bind(R.id.nc_user_age)


    init {
        initView()
    }


    private fun initView() {
        UIHelper.inflate(context, R.layout.layout_message_no_chat_user_info, this)
    }

    fun setUserEntity(userAvatar: String, userName: String, userAge: Int, userGender: Int) {
        val genderStr = TypeConfig.instance.typeGender.getValueByKey(userGender, true)
        avatar.load(userAvatar, "option_circle")
        name.text = userName
        // With age 25, the line reads "25", then the dot string and a space, then the gender text
        // looked up from TypeConfig.
        age.text = "$userAge" + "${string(com.ralrofen.common.R.string.dot)} " + genderStr
    }
}
