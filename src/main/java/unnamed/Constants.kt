/*
 * Builds a record folder path in external cache, else internal cache.
 */
package unnamed

import com.ralrofen.libs.BaseApplication

class Constants {
    companion object {
        val recordPath = (BaseApplication.gContext.externalCacheDir
            ?: BaseApplication.gContext.cacheDir).absolutePath + "/record/"
    }
}
