/*
 * Builds the photo browser pager from intent extras. It parses the photo list and the owner from
 * JSON, registers item providers on a PhotoBrowserAdapter, then sets the list and jumps to the
 * start page. Four providers get finish as a callback, so their pages can close the screen.
 */
package com.ralrofen.common.activity.photo.browser

import androidx.viewpager2.widget.ViewPager2
import com.google.gson.reflect.TypeToken
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.event.PhotoBrowserEvent
import com.ralrofen.common.event.PhotoBrowserRemindEvent
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil

/**
 * `/common/photoBrowser`: the photos (JSON extra "photos") full screen in a pager, opened at
 * "index"; "user_entity" (JSON) is their owner and "OPEN_FROM" the opening screen. A private
 * photo's access request and a remind-to-add-photos tap are posted as events for the owner's
 * profile.
 */
class PhotoBrowserActivity : BaseActivity() {
    private val viewPager: ViewPager2 by bind(R.id.viewPager)

    override fun getLayoutId() = R.layout.activity_photo_browser

    override fun initView() {
        // When fromJson yields null, the pager starts with an empty list.
        val photos: List<PhotoEntity> =
            JsonUtil.fromJson(intent.getStringExtra("photos"), object : TypeToken<List<PhotoEntity>>() {}.type) ?: emptyList()
        val user: UserEntity? = intent.getStringExtra("user_entity")?.let { JsonUtil.fromJson(it, UserEntity::class.java) }
        val from = intent.getStringExtra("OPEN_FROM").orEmpty()
        // With no user extra the id is an empty string, and both posted events then carry that
        // empty id.
        val userId = user?.userId.orEmpty()
        val adapter = PhotoBrowserAdapter(user).apply {
            addItemProvider(PhotoPublicProvider(from, false, ::finish, this@PhotoBrowserActivity))
            addItemProvider(PhotoPrivateProvider(::finish, this@PhotoBrowserActivity) {
                // viewPager.currentItem is read when the callback fires, not when it is built, so
                // the event names the page shown at that moment.
                EventBusHelper.post(PhotoBrowserEvent(userId, requestPrivateAlbumAccess = 1, index = viewPager.currentItem))
            })
            addItemProvider(PhotoLuxuryProvider(::finish, this@PhotoBrowserActivity))
            addItemProvider(PhotoUpgradeProvider({ goUpgrade(from = "photo_browser") }, this@PhotoBrowserActivity))
            addItemProvider(PhotoRemindProvider {
                EventBusHelper.post(PhotoBrowserRemindEvent(userId, hasRequestedPhoto = 1, index = viewPager.currentItem))
            })
            addItemProvider(PhotoPetProvider(::finish, this@PhotoBrowserActivity))
            addItemProvider(PhotoCustomProvider(::finish, this@PhotoBrowserActivity))
        }
        // The adapter is attached before setList and before setCurrentItem, so the pager already
        // has its pages when it is asked to move.
        viewPager.adapter = adapter
        adapter.setList(photos)
        // The index is clamped to the list: with 5 photos an index of 9 becomes 4 and -2 becomes
        // 0. With no photos, maxOf keeps the range at 0..0, so coerceIn does not throw. The false
        // skips the smooth-scroll animation.
        viewPager.setCurrentItem(intent.getIntExtra("index", 0).coerceIn(0, maxOf(0, photos.size - 1)), false)
    }
}
