package com.ralrofen.user

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import backend.Account
import org.robolectric.Robolectric
import start.StandIn

/** A member signed in on the shared stand-in, as the app holds one after sign-in, and a page to host a tab. */
object UserBackend {
    val server get() = StandIn.server

    /** A new member [name] on the stand-in with [profile]. */
    fun account(name: String, vararg profile: Pair<String, Any?>): Account =
        StandIn.account("$name${server.nextId()}@example.org").also { synchronized(server.lock) { it.profile.putAll(profile) } }

    /** Starts the app signed out (its providers set up Firebase), then signs [name] in with [profile]. */
    fun signIn(name: String, vararg profile: Pair<String, Any?>): Account = account(name, *profile).also { StandIn.signIn(it) }

    fun <T : Fragment> host(fragment: T): T {
        val page = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        page.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }
}

/** [n] public photos on [a]'s account on the stand-in (the first is the avatar), there before [a] signs in. */
fun UserBackend.photos(a: Account, n: Int): List<String> = synchronized(server.lock) {
    (1..n).map { backend.Upload(server.nextId(), "image/png", byteArrayOf(1), a.id).also { u -> server.uploads[u.id] = u; a.photos.add(server.photoJson(u)) }.id }
        .also { a.profile["avatar"] = it.first() }
}

/** Signs the app in as [a], an account already on the stand-in, on the login screen. */
fun UserBackend.use(a: Account) { StandIn.signIn(a) }

/** The member lets the app at the photos and the camera. */
fun UserBackend.grant() = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
    android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO,
    "android.permission.READ_MEDIA_VISUAL_USER_SELECTED", android.Manifest.permission.CAMERA)

/**
 * With photo access granted, [add] opens the app's picker, where the photo of the device's library is tapped and sent;
 * the photo editor that the picker opens for its caller sends the crop, and the caption page after it (if the caller asks
 * for one) uploads it with [caption].
 */
fun UserBackend.pick(add: android.view.View, caption: String = "") {
    grant(); StandIn.photos()
    StandIn.tap(add)
    val picker = StandIn.next(com.ralrofen.common.activity.photo.AddPhotoActivity::class.java)
    StandIn.until { picker.supportFragmentManager.fragments.any { it.view != null } }
    val send = picker.findViewById<android.view.View>(com.ralrofen.common.R.id.tvUpload)
    org.junit.Assert.assertFalse(send.isShown) // nothing picked, nothing to upload
    StandIn.tapPhoto(picker.supportFragmentManager.fragments.first { it.view != null }.requireView().findViewById(com.ralrofen.common.R.id.recycler))
    StandIn.until { send.isShown }
    StandIn.tap(send)
    if (!picker.intent.getBooleanExtra("support_edit", false)) return
    val editor = StandIn.next(com.ralrofen.common.activity.photo.EditPhotoActivity::class.java)
    StandIn.until { !editor.findViewById<android.view.View>(com.ralrofen.common.R.id.pb_loading).isShown }
    StandIn.tap(editor.findViewById(com.ralrofen.common.R.id.upload))
    if (!editor.intent.getBooleanExtra("edit_need_caption", false)) return
    val page = StandIn.next(com.ralrofen.common.activity.photo.AddCaptionActivity::class.java)
    if (caption.isNotEmpty()) {
        StandIn.tap(page.findViewById(com.ralrofen.common.R.id.btn_edit_caption))
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        dialog.findViewById<android.widget.EditText>(com.ralrofen.common.R.id.edit_caption).setText(caption)
        StandIn.tap(dialog.findViewById(com.ralrofen.common.R.id.tv_save))
    }
    val upload = page.getString(com.ralrofen.common.R.string.photo_upload)
    StandIn.tap(ArrayList<android.view.View>().also { page.window.decorView.findViewsWithText(it, upload, android.view.View.FIND_VIEWS_WITH_TEXT) }.first())
}

/** [tile] opens the gallery for a result on [page]; the photo of the device's library (each of its [n]) is picked there and handed back. */
fun UserBackend.galleryPick(page: android.app.Activity, tile: android.view.View, n: Int = 1) {
    grant()
    StandIn.tap(tile)
    StandIn.until { org.robolectric.Shadows.shadowOf(page).peekNextStartedActivityForResult() != null }
    val asked = org.robolectric.Shadows.shadowOf(page).nextStartedActivityForResult.intent
    val gallery = org.robolectric.Shadows.shadowOf(StandIn.pickInGallery(asked, n))
    org.robolectric.Shadows.shadowOf(page).receiveResult(asked, gallery.resultCode, gallery.resultIntent)
}

/** The add tile of the photo grid [grid] (its first row), once laid out: shown with a height, where a member taps it. */
fun UserBackend.addTile(grid: androidx.recyclerview.widget.RecyclerView): android.view.View {
    StandIn.until { grid.findViewHolderForAdapterPosition(0)?.itemView?.height ?: 0 > 0 }
    val tile = grid.findViewHolderForAdapterPosition(0)?.itemView
    org.junit.Assert.assertTrue(tile != null && tile.isShown && tile.height > 0)
    return tile!!
}

/** A small JPEG in the app's cache, as the gallery or camera leaves one. */
fun UserBackend.photoFile(): java.io.File = java.io.File(org.robolectric.RuntimeEnvironment.getApplication().cacheDir, "pick.jpg").apply {
    if (!exists()) outputStream().use { android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
}

/** [pick] a photo on the page of [add] (with [caption]); the upload service the page starts runs. */
fun UserBackend.uploadOne(add: android.view.View, caption: String = "") {
    pick(add, caption)
    val app = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
    StandIn.until { app.peekNextStartedService() != null }
    Robolectric.buildService(com.ralrofen.user.service.UploadPhotoService::class.java, app.nextStartedService).create().startCommand(0, 1)
}

/** The verification hub opened from the Me tab [me] (shown with [StandIn.tab]): its list, laid out once its calls are answered. */
fun UserBackend.hub(me: android.view.View): androidx.recyclerview.widget.RecyclerView {
    StandIn.tap(me.findViewById(R.id.lnlVerification))
    val list = StandIn.next(com.ralrofen.user.activity.VerificationsActivity::class.java).findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvVerify)
    StandIn.settle(); list.measure(0, 0); list.layout(0, 0, 1080, 2000)
    return list
}

/**
 * JobScheduler's part, which Robolectric's leaves undone (it keeps the JobInfo, drops the work): each work item
 * enqueued is kept in [queued] and its job started as the system starts one, on the service bound for it, which
 * dequeues the item and is handed its intent. Registered with @Config(shadows = [Jobs::class]).
 */
@org.robolectric.annotation.Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class Jobs : org.robolectric.shadows.ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @org.robolectric.annotation.Implementation
    override fun enqueue(job: android.app.job.JobInfo, work: android.app.job.JobWorkItem): Int = super.enqueue(job, work).also {
        queued.add(work)
        android.os.Handler(android.os.Looper.getMainLooper()).post { start(job, work) }
    }

    private fun start(job: android.app.job.JobInfo, work: android.app.job.JobWorkItem) {
        var left: android.app.job.JobWorkItem? = work
        val callback = android.os.Binder()
        callback.attachInterface(java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(android.app.job.IJobCallback::class.java)) { _, m, _ ->
            when (m.name) { "dequeueWork" -> left.also { left = null }; "completeWork" -> true; "asBinder" -> callback; else -> null }
        } as android.app.job.IJobCallback, android.app.job.IJobCallback::class.java.name)
        val service = Robolectric.buildService(Class.forName(job.service.className).asSubclass(android.app.Service::class.java)).create().get()
        android.app.job.IJobService.Stub.asInterface(service.onBind(android.content.Intent())).startJob(android.app.job.JobParameters(
            callback, null, job.id, job.extras, job.transientExtras, null, 0, false, false, false, null, null, null))
    }

    companion object { val queued = java.util.concurrent.CopyOnWriteArrayList<android.app.job.JobWorkItem>() }
}
