/*
 * Sets the server's serviceConfig so the current wink count already equals the limit. It then
 * loads that config through ServiceConfigManager, with a bare activity as owner, and checks that
 * canWink is false.
 */
package com.ralrofen.common

import androidx.appcompat.app.AppCompatActivity
import com.ralrofen.common.manager.ServiceConfigManager
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Session and config: the server's wink limit, fetched by getServiceConfig, stops winks. */
@RunWith(RobolectricTestRunner::class)
class SessionConfigTest {
    @Test
    fun serverWinkLimitReachedStopsWinks() {
        TestBackend.signUp("configann")
        // The count has reached the limit (3 of 3), so no further wink is allowed.
        TestBackend.server.config["serviceConfig"] = mapOf("wink_limit" to 3, "cur_wink_cnt" to 3)
        // A plain AppCompatActivity is enough to serve as the lifecycle owner for requestConfig.
        val owner = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var loaded = false
        ServiceConfigManager.instance.requestConfig(owner, { loaded = true })
        // The config is answered on another thread; awaitMain pumps the main looper until the
        // callback sets loaded.
        TestBackend.awaitMain { loaded }
        assertFalse(ServiceConfigManager.instance.canWink())
    }
}
