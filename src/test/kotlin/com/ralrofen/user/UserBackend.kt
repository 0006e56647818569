package com.ralrofen.user

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import backend.Account
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import org.robolectric.Robolectric
import start.StandIn

/** A member signed in on the shared stand-in, as the app holds one after sign-in, and a page to host a tab. */
object UserBackend {
    val server get() = StandIn.server

    /** Starts the app signed out (its providers set up Firebase), then signs [name] in with [profile]. */
    fun signIn(name: String, vararg profile: Pair<String, Any?>): Account {
        types()
        val account = StandIn.account("$name${server.nextId()}@example.org")
        synchronized(server.lock) { account.profile.putAll(profile) }
        StandIn.signIn(account)
        return account
    }

    /** The option lists the pages read (the bundled type_*.json are not in the tree). */
    fun types() {
        fun list(vararg v: String) = TypeEntityList(data = v.mapIndexed { i, s -> TypeEntity(1L shl i, s) }.toMutableList())
        TypeConfig.instance.typeGender = list("Man", "Woman", "Couple")
        TypeConfig.instance.typeRelation = list("Friendship", "Dating", "Marriage")
    }

    fun <T : Fragment> host(fragment: T): T {
        val page = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        page.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }
}

/** [n] public photos on [a]'s account on the stand-in (the first is the avatar), read back into the signed-in user. */
fun UserBackend.photos(a: Account, n: Int): List<String> {
    val ids = synchronized(server.lock) {
        (1..n).map { backend.Upload(server.nextId(), "image/png", byteArrayOf(1), a.id).also { u -> server.uploads[u.id] = u; a.photos.add(server.photoJson(u)) }.id }
            .also { a.profile["avatar"] = it.first() }
    }
    UserManager.instance.user = ApiService.api.getProfileInfo(a.id, 0).blockingFirst().data
    return ids
}

/** Signs the app in as [a], an account already on the stand-in, on the login screen. */
fun UserBackend.use(a: Account) { StandIn.signIn(a) }

/** The member lets the app at the photos and the camera. */
fun UserBackend.grant() = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
    android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO,
    "android.permission.READ_MEDIA_VISUAL_USER_SELECTED", android.Manifest.permission.CAMERA)

/** With photo access granted, [add] opens the app's picker, where one new photo is picked and sent. */
fun UserBackend.pick(add: android.view.View) {
    grant()
    StandIn.tap(add)
    val picker = StandIn.next(com.ralrofen.common.activity.photo.AddPhotoActivity::class.java)
    com.ralrofen.libs.utils.EventBusHelper.post(arrayListOf(com.ralrofen.common.widget.gallery.GalleryModel(path = photoFile().path, truePath = photoFile().path)))
    StandIn.tap(picker.findViewById(com.ralrofen.common.R.id.tvUpload))
}

/** [tile] opens the gallery for a result on [page], which hands back one picked photo. */
fun UserBackend.galleryPick(page: android.app.Activity, tile: android.view.View) {
    StandIn.tap(tile)
    StandIn.until { org.robolectric.Shadows.shadowOf(page).peekNextStartedActivityForResult() != null }
    val picked = arrayListOf(com.ralrofen.libs.gallery.entity.AssetEntity(1L, photoFile().path, 0L, 0L, 40, 40, 1, "pick.jpg", 0L, 0))
    org.robolectric.Shadows.shadowOf(page).receiveResult(org.robolectric.Shadows.shadowOf(page).nextStartedActivityForResult.intent,
        android.app.Activity.RESULT_OK, android.content.Intent().putParcelableArrayListExtra("selected_assets", picked))
}

/** A small JPEG in the app's cache, as the gallery or camera leaves one. */
fun UserBackend.photoFile(): java.io.File = java.io.File(org.robolectric.RuntimeEnvironment.getApplication().cacheDir, "pick.jpg").apply {
    if (!exists()) outputStream().use { android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
}

/** [pick] a photo on the page of [add]; the upload service the page starts runs. */
fun UserBackend.uploadOne(add: android.view.View) {
    pick(add)
    val app = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
    StandIn.until { app.peekNextStartedService() != null }
    Robolectric.buildService(com.ralrofen.user.service.UploadPhotoService::class.java, app.nextStartedService).create().startCommand(0, 1)
}
