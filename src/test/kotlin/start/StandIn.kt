package start

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import backend.BackendServer
import org.robolectric.Robolectric

/**
 * The backend stand-in of a run: started once and named to Host through the system properties
 * app.api.url and app.im.url, which must be set before Host is first read (the Application reads
 * it), so a test class calls [start] from its @BeforeClass.
 */
object StandIn {
    val server: BackendServer by lazy {
        BackendServer.start().also {
            System.setProperty("app.api.url", it.baseUrl)
            System.setProperty("app.im.url", it.imUrlPrefix)
        }
    }

    fun start() = server

    /** Creates the manifest's content providers (WorkManager's start among them), as Android does for the app's process. */
    fun installProviders(app: Application) {
        val flags = PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
        app.packageManager.getPackageInfo(app.packageName, flags).providers?.forEach {
            Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
        }
    }
}
