package com.ralrofen.common

import androidx.appcompat.app.AppCompatActivity
import com.ralrofen.common.manager.ItemsCacheManager
import com.ralrofen.common.manager.ServiceConfigManager
import com.ralrofen.libs.BaseApplication
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 135, session caches and config: the server's limits and block reasons reach the managers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class SessionConfigTest {
    @Test
    fun serverConfigAndBlockReasonsAreCached() {
        TestBackend.signUp("configann")
        TestBackend.server.config["serviceConfig"] = mapOf("winkLimit" to 3, "curWinkCnt" to 3)
        TestBackend.server.config["blockReasons"] = listOf(mapOf("reason" to "Spam", "reason_id" to "7"))
        val owner = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var loaded = false
        ServiceConfigManager.instance.requestConfig(owner, { loaded = true })
        ItemsCacheManager.instance.requestBlockReasons(owner)
        TestBackend.awaitMain { loaded && ItemsCacheManager.instance.blockReasons.firstOrNull()?.id == "7" }
        assertFalse(ServiceConfigManager.instance.canWink())
    }
}
