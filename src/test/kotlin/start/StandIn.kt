package start

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Looper
import android.os.Parcel
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.chad.library.adapter.base.BaseQuickAdapter
import backend.Account
import backend.BackendServer
import com.ralrofen.common.activity.gallery.GalleryActivity
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.helper.ApiHelper
import com.ralrofen.main.activity.MainActivity
import com.ralrofen.sign.activity.LoginActivity
import ok.WsManager
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration

/**
 * The backend stand-in of a run, and the app's start on it. The server starts once, on the port of
 * the system property standin.port, where the build's app.api.url and app.im.url point Host.
 */
object StandIn {
    val server: BackendServer by lazy { BackendServer.start(Integer.getInteger("standin.port", 0)) }

    fun start() = server

    /**
     * Starts the app as Android does: the manifest's content providers (WorkManager's start among
     * them), then the activity the package manager resolves for MAIN/LAUNCHER. A user a test left
     * signed in stays in memory across tests, so it is signed out first unless [signedIn].
     */
    fun launch(signedIn: Boolean = false): Activity {
        val app = RuntimeEnvironment.getApplication()
        // Native graphics look java.nio's classes up the first time a buffer reaches them; made first on one of
        // Glide's threads (a video's frames), that lookup fails and aborts the JVM, so it is made here first.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        routes()
        // EventBus's default bus outlives a test: the pages of earlier tests would still answer its events.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        // So does the app's chat socket, with the pages that listen to it: the next main screen makes its own.
        WsManager.getDefault()?.stopConnect(); WsManager::class.java.getDeclaredField("defaultWebSocket").apply { isAccessible = true }.set(null, null)
        // Each test starts the clock again, so the badge requests' 3-second guard stamped by an earlier test would lie ahead and hold back the next main screen's.
        BadgeManager.instance.let { BadgeManager::class.java.getDeclaredField("lastRefreshTime").apply { isAccessible = true }.setLong(it, 0L) }
        val flags = PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
        app.packageManager.getPackageInfo(app.packageName, flags).providers?.sortedByDescending { it.initOrder }?.forEach {
            Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
        }
        // A fresh start holds no earlier main screen: one left open would still run its delayed calls, answered as signed out.
        if (!signedIn) shown?.takeIf { it.get().application === app && !it.get().isDestroyed }?.pause()?.stop()?.destroy()
        if (!signedIn) UserManager.instance.user = null
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launcher, 0).first().activityInfo
        val target = Class.forName(info.targetActivity ?: info.name).asSubclass(Activity::class.java)
        val started = Robolectric.buildActivity(target, launcher.setClassName(app, info.name)).setup().get()
        // A page an earlier test left open may ask the server while the app is signed out: its "token
        // is invalid" answer, read after the test's sign-in, would sign that member out. Those calls end first.
        if (!signedIn) settle()
        return started
    }

    /** The welcome screen's sign-in sheet (its "log in" link), and a tap on the sheet's row [row]: 0 email, 1 Google, 2 phone. */
    fun signInSheet(row: Int, splash: Activity = launch()) {
        val link = splash.findViewById<TextView>(com.ralrofen.sign.R.id.tv_sign_in)
        (link.text as Spanned).getSpans(0, link.text.length, ClickableSpan::class.java).single().onClick(link)
        val rows = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(com.ralrofen.common.R.id.recycler)
        rows.measure(0, 0); rows.layout(0, 0, 1080, 1920)
        tap(rows.findViewHolderForAdapterPosition(row)!!.itemView)
    }

    /**
     * Signs [a] in as a member does: the launcher's welcome screen (or [splash], one the app opened), its sign-in sheet's
     * email row, the login screen's email and password. Returns the intent of the main screen that the sign-in starts ([main] shows it).
     */
    fun signIn(a: Account, splash: Activity = launch()): Intent {
        logIn(a.email, a.password, splash)
        return started(MainActivity::class.java).also { mainIntent = it }
    }

    /** [email] and [password] typed on the login screen that the welcome screen's sign-in sheet opens, and its sign-in tapped. */
    fun logIn(email: String, password: String, splash: Activity = launch()): LoginActivity {
        signInSheet(0, splash)
        return next(LoginActivity::class.java).apply {
            findViewById<EditText>(com.ralrofen.sign.R.id.edit_email).setText(email)
            findViewById<EditText>(com.ralrofen.sign.R.id.et_password).setText(password)
            tap(findViewById(com.ralrofen.sign.R.id.sign_in))
        }
    }

    private var mainIntent: Intent? = null

    /** [a] signed in, on the main screen that the sign-in opens. */
    fun main(a: Account): MainActivity = signIn(a).let { main() }

    /**
     * The main screen that the last [signIn] started, shown. The pages that it opens at its start (an
     * unfinished profile's, prompts) stay behind: the pages a test's taps open come next.
     */
    fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup().also { shown = it }.get()
        .also { settle(); while (shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity != null) Unit }

    private var shown: ActivityController<MainActivity>? = null

    /** Lets the app's calls on the way end, and the pages that their answers open start. */
    fun settle() = repeat(2) {
        until { ApiHelper.HttpClient.CLIENT.dispatcher.runningCallsCount() == 0 }; Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle()
    }

    /** The page of [main]'s bottom tab [item] (its menu id, R.id.navigation_*), once a tap on the tab has shown it. */
    fun tab(main: MainActivity, item: Int): Fragment {
        tap(main.findViewById(item))
        val pager = main.findViewById<ViewPager2>(com.ralrofen.main.R.id.viewPager)
        fun page() = main.supportFragmentManager.findFragmentByTag("f${pager.currentItem}")
        until { page()?.view?.height ?: 0 > 0 }
        return page()!!
    }

    /**
     * ARouter is set up once per process (by the first CommonApplication), but each test has a new
     * Application: routes opened without a page start from ARouter's context, so it is pointed at this test's.
     */
    fun routes() = Class.forName("com.alibaba.android.arouter.launcher._ARouter").getDeclaredField("mContext")
        .apply { isAccessible = true }.set(null, RuntimeEnvironment.getApplication())

    /** An account on the stand-in, as sign-up leaves it: its phone verified there (register_need_verify_phone), a number of its own. */
    fun account(email: String, password: String = "secret1"): Account = synchronized(server.lock) {
        Account(server.nextId(), email, password).also { it.profile["username"] = email.substringBefore('@'); it.phone = "+1555${it.id}"; it.phoneCountry = "1"; server.accounts[it.id] = it }
    }

    /**
     * Runs the main looper until [done] holds: the app's calls answer on an io thread first. The paused
     * clock moves on a frame each round, as a device's does while it waits, so views are laid out.
     */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // The backend's threads may be adding to what done() reads: such a read counts as not yet.
        fun met() = try { done() } catch (e: ConcurrentModificationException) { false }
        while (!met() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); Thread.sleep(20) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A tap, after the half second in which the app's click handler ignores a repeat (the clock starts at 0 here). */
    fun tap(view: View) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        view.performClick()
    }

    /** The next activity the app started, built and shown. */
    fun <T : Activity> next(type: Class<T>): T = Robolectric.buildActivity(type, started(type)).setup().get()

    /**
     * The intent of the next [type] activity the app started (routes may start it from a worker thread). The
     * pages that the main screen opens on its own timers meanwhile (prompts, checks) are passed over.
     */
    fun started(type: Class<out Activity>): Intent {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        val seen = mutableListOf<String?>()
        until { intent = generateSequence { app.nextStartedActivity }.onEach { seen.add(it.component?.className) }.firstOrNull { it.component?.className == type.name }; intent != null }
        return checkNotNull(intent) { "started $seen, not ${type.name}" }
    }

    /** The text of the app's last toast (its own top toast view). */
    fun toast(): String? = ShadowToast.getLatestToast()?.view
        ?.findViewById<TextView>(com.ralrofen.common.R.id.tvPrompt)?.text?.toString()

    /** The device's photo library (MediaStore): [size] 800x800 JPEGs alike (one unless a test asks for more), which their content Uris also serve. */
    class Photos : ContentProvider() {
        var size = 1
        val photo: File by lazy { File(context!!.cacheDir, "beach.jpg").apply {
            outputStream().use { Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF4682B4.toInt()) }.compress(Bitmap.CompressFormat.JPEG, 80, it) } } }
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            mapOf(MediaStore.MediaColumns._ID to 1L, MediaStore.MediaColumns.DISPLAY_NAME to "beach.jpg", MediaStore.MediaColumns.DATA to photo.path,
                "date_modified" to 1L, "date_added" to 1L, MediaStore.MediaColumns.WIDTH to 800, MediaStore.MediaColumns.HEIGHT to 800, "orientation" to 0,
                MediaStore.MediaColumns.SIZE to photo.length(), MediaStore.MediaColumns.MIME_TYPE to "image/jpeg", MediaStore.Files.FileColumns.MEDIA_TYPE to 1,
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME to "Camera")
                .let { row -> val cols = projection ?: row.keys.toTypedArray(); MatrixCursor(cols).apply { repeat(size) { n -> addRow(cols.map { if (it == MediaStore.MediaColumns._ID) n + 1L else row[it] }) } } }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri) = "image/jpeg"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /** The device's photo library ([Photos]) in place, with [size] photos. */
    fun photos(size: Int = 1): Photos = Robolectric.setupContentProvider(Photos::class.java, MediaStore.AUTHORITY).also { it.size = size }

    /** A tap on the library's photo in [grid], a gallery page's grid (on each of its last [n]): its last row once the photo is listed after the page's tiles. */
    fun tapPhoto(grid: RecyclerView, n: Int = 1) {
        val rows = grid.adapter as BaseQuickAdapter<*, *>
        until { when (val last = rows.data.lastOrNull()) { is AssetEntity -> last.type == 1; is GalleryModel -> last.type == "image"; else -> false } }
        repeat(n) { grid.tapRow(rows.headerLayoutCount + rows.data.size - 1 - it) }
    }

    /**
     * The gallery page that [intent] opens, shown on the device's [photos] ([n] of them): each photo tapped, then its upload button.
     * The page gets the intent as Android hands it on, written to a parcel and read back (not the caller's very lists).
     */
    fun pickInGallery(intent: Intent, n: Int = 1): GalleryActivity = Parcel.obtain().run {
        writeParcelable(intent.also { photos(n) }, 0); setDataPosition(0)
        readParcelable(Intent::class.java.classLoader, Intent::class.java).also { recycle() }
    }.let { Robolectric.buildActivity(GalleryActivity::class.java, it).setup().get() }.apply {
        tapPhoto(findViewById(com.ralrofen.common.R.id.recycler), n)
        tap(findViewById(com.ralrofen.common.R.id.upload))
    }
}

/** A tap on row [position], scrolled to and laid out. */
fun RecyclerView.tapRow(position: Int) {
    scrollToPosition(position)
    StandIn.until { findViewHolderForAdapterPosition(position) != null }
    StandIn.tap(findViewHolderForAdapterPosition(position)!!.itemView)
}
