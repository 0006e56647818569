/*
 * A horizontal strip of a user's public photos. setUserEntity hides the strip when there are too
 * few photos. Otherwise it builds a new adapter for the photos, and tapping a photo opens the
 * photo browser at that photo.
 */
package com.ralrofen.message

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.adapter.NoChatContentAdapter
import com.ralrofen.message.entity.ChatUsersListEntity

class ChatPublicPhotoTopView @JvmOverloads constructor(
    private val mContext: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ConstraintLayout(mContext, attrs, defStyleAttr) {

    private val topPublicPhotoRecyclerView: RecyclerView by bind(R.id.rv_top_public_photo)


    init {
        initView()
    }

    private fun initView() {
        UIHelper.inflate(context, R.layout.chat__top_public_photo_view, this)
        topPublicPhotoRecyclerView.setHasFixedSize(true)
        val linearLayoutManager = LinearLayoutManager(mContext)
        linearLayoutManager.orientation = RecyclerView.HORIZONTAL
        topPublicPhotoRecyclerView.layoutManager = linearLayoutManager
    }

    fun setUserEntity(userEntity: UserEntity, extraUserData: ChatUsersListEntity?) {
        val toList = userEntity.photos.toMutableList()
        // Any list of fewer than three photos counts here, including an empty one.
        val isNoPhotos = toList.isEmpty() || toList.size < 3
        if (isNoPhotos) gone()
        if (isNoPhotos)
            return
        val address = userEntity.location.toDotAddress()
        val noChatContentAdapter =
            NoChatContentAdapter(userEntity.username, (userEntity.privateAlbumCnt + toList.size), address, extraUserData)
        topPublicPhotoRecyclerView.adapter = noChatContentAdapter
        noChatContentAdapter.setList(toList)
        val photos: MutableList<PhotoEntity> = mutableListOf()
        noChatContentAdapter.data.forEachIndexed { index, photoEntity ->
            run {
                if (index <= noChatContentAdapter.data.size - 1) {
                    photos.add(photoEntity)
                }
            }
        }

        // The position refers to the same order as userEntity.photos, because the adapter's list
        // is a copy in that order. The whole user is passed along as JSON.
        noChatContentAdapter.setOnItemClickListener { _, _, position ->
            go("/common/photoBrowser") {
                withInt("index", position)
                withString("user_entity", JsonUtil.toJson(userEntity))
                withBoolean("IS_CAN_COMMENT", true)
            }
        }

    }


}
