/*
 * Feeds one album of a user's profile into a multi-type list. The init block registers one
 * provider per tile, and each provider turns taps into the constructor callbacks. getItemType
 * sends each PhotoEntity to the provider whose itemViewType equals its type. setPhotos fills the
 * list: it stores the user that providers read back through user, rebuilds the reused photos list
 * for the chosen album, and passes it to setList. setRequestPrivateAccess changes the stored
 * user's private status and rebinds every row.
 */
package com.ralrofen.profile.adapter

import androidx.lifecycle.LifecycleOwner
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.libs.extend.boolean
import com.ralrofen.profile.adapter.diff.DiffPhotoCallback

class UserProfilePhotosAdapter(
  lifecycleOwner: LifecycleOwner,
  var isPreview: Boolean = false,
  private var userEntity: UserEntity?,
  private val photoReminder: () -> Unit,
  private val goUpgrade: () -> Unit,
  private val jumpBrowser: (PhotoEntity) -> Unit,
  private val requestPrivate: () -> Unit,
) : BaseProviderMultiAdapter<PhotoEntity>() {
  private val localPrivateImageMap by lazy {
    hashMapOf(
      0 to R.drawable.private_background1,
      1 to R.drawable.private_background2,
      2 to R.drawable.private_background3,
      3 to R.drawable.private_background4,
      4 to R.drawable.private_background5,
      5 to R.drawable.private_background6,
      6 to R.drawable.private_background7,
      7 to R.drawable.private_background8,
      8 to R.drawable.private_background9,
      9 to R.drawable.private_background10
    )
  }

  private val photos = mutableListOf<PhotoEntity>()

  init {
    val self = this

    addItemProvider(UserProfilePhotoPublicProvider(lifecycleOwner) {
      self.jumpBrowser(it)
    })

    addItemProvider(UserProfilePhotoPrivateProvider(lifecycleOwner, {
      self.requestPrivate()
    }, { self.jumpBrowser(it) }))

    addItemProvider(UserProfilePhotoUpgradeProvider(lifecycleOwner) {
      self.goUpgrade()
    })

    addItemProvider(UserProfilePhotoLuxuryProvider(lifecycleOwner) {
      self.jumpBrowser(it)
    })

    addItemProvider(UserProfilePhotoPetProvider(lifecycleOwner) {
      self.jumpBrowser(it)
    })

    // The same has_custom_album flag guards addCustomPhoto in setPhotos, so custom photos are
    // added only when this provider is registered.
    if (boolean(R.bool.has_custom_album)) {
      addItemProvider(UserProfilePhotoCustomProvider(lifecycleOwner, jumpBrowser))
    }

    addItemProvider(UserProfilePhotoRemindProvider {
      self.photoReminder()
    })

    addItemProvider(UserProfilePhotoEmptyProvider())

    setDiffCallback(DiffPhotoCallback())
  }

  override fun getItemType(data: List<PhotoEntity>, position: Int): Int {
    return data[position].type
  }

  fun setPhotos(user: UserEntity, showType: Int): MutableList<PhotoEntity> {
    this.userEntity = user

    // photos is reused across calls, so clearing it drops the previous album. A showType that
    // matches no branch leaves the list empty and logs no event.
    photos.clear()
    when (showType) {
      1001 -> {
        addPublicPhoto(user, photos)
        AnalysisHelper.logEvent("UserProfile_Public_Album_View")
      }
      1002 -> {
        addPrivatePhoto(user, photos)
        AnalysisHelper.logEvent("UserProfile_Private_Album_View")
      }
      1003 -> {
        if (boolean(R.bool.is_show_luxury_photo)) {
          photos.addAll(user.luxuryAlbum)
        }
        AnalysisHelper.logEvent("UserProfile_Luxuries_Album_View")
      }
      1007 -> {
        if (boolean(R.bool.is_show_pet_photo)) {
          photos.addAll(user.petAlbum)
        }
        AnalysisHelper.logEvent("UserProfile_Pet_Album_View")
      }
      1008 -> {
        if (boolean(R.bool.has_custom_album)) {
          addCustomPhoto(user, photos)
        }
        AnalysisHelper.logEvent("UserProfile_Custom_Album_View")
      }
    }

    // An empty album still shows one tile: type 1006 in preview, otherwise the type 1005 reminder
    // tile.
    if (photos.size == 0) {
      if (isPreview) {
        photos.add(
          PhotoEntity().apply {
            type = 1006
            localImage = R.drawable.bg_def_private_1
          }
        )

      } else {
        photos.add(
          PhotoEntity().apply {
            type = 1005
            localImage = R.drawable.bg_def_private_1
          }
        )
      }
    }

    setList(photos)

    return photos
  }

  private fun addCustomPhoto(
    user: UserEntity,
    photos: MutableList<PhotoEntity>
  ) {
    if (user.customAlbum.isNotEmpty()) {
      user.customAlbum.forEach {
        photos.addAll(it.photos)
      }
    }
  }

  private fun addPublicPhoto(
    user: UserEntity,
    photos: MutableList<PhotoEntity>
  ) {
    val publicCount = user.photos.size
    if (publicCount > 0) {
      photos.addAll(user.photos)
    }
    // For example, 2 public photos outside preview give 2 photos plus one reminder tile, and 4
    // give no tile. With 0 photos the tile is added here, so the fallback in setPhotos is skipped.
    if (publicCount <= 3 && !isPreview) {
      photos.add(
        PhotoEntity().apply {
          type = 1005
          localImage = R.drawable.bg_def_private_1
        }
      )
    }
  }

  private fun addPrivatePhoto(
    user: UserEntity,
    photos: MutableList<PhotoEntity>
  ) {
    // An album counted in privateAlbumCnt but with no delivered photos becomes one type 1002 entry
    // with status 1. An empty album with a count of 0 adds nothing and falls back to the empty
    // tile in setPhotos.
    if (user.privateAlbum.isEmpty() && user.privateAlbumCnt > 0) {
      photos.add(
        PhotoEntity().apply {
          status = 1
          type = 1002
          localImage = R.drawable.private_background1
        }
      )
    } else {
      photos.addAll(user.privateAlbum)
    }
  }

  /**
   * This read-only view of the stored user is what the reminder and upgrade providers read while
   * binding.
   */
  val user: UserEntity?
    get() = userEntity

  fun setRequestPrivateAccess(status: Int? = null) {
    // A null status defaults to 2. With no stored user nothing changes, but every row is still
    // rebound.
    userEntity?.privateAlbumStatus = status ?: 2
    notifyDataSetChanged()
  }

  private fun getUserPublicAndLuxuryCount(): Int {
    var ret = userEntity?.photos?.size ?: 0

    if (boolean(R.bool.is_show_luxury_photo)) {
      ret += userEntity?.luxuryAlbum?.size ?: 0
    }

    return ret
  }
}
