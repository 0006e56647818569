/*
 * Provides debug hooks that all do nothing here: no interceptors, no logging, no setup.
 */
package unnamed

import android.content.Context
import okhttp3.Interceptor

class DebugInit {
    companion object {
        val debugInterceptorList: List<Interceptor>
            get() = emptyList()

        fun log(tag: String, log: String) {}
        fun appInit(context: Context) {
        }

        fun enableHttpLog(enable: Boolean) {

        }
    }
}
