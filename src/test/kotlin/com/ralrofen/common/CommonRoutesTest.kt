package com.ralrofen.common

import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.launcher.ARouter
import com.alibaba.android.arouter.routes.`ARouter$$Group$$arouter`
import com.alibaba.android.arouter.routes.`ARouter$$Group$$common`
import com.ralrofen.common.activity.festival.FestivalActivity
import com.ralrofen.common.router.go
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The common route table, compiled into the build: a /common path opens its activity. */
@RunWith(RobolectricTestRunner::class)
class CommonRoutesTest {
    @Test
    fun commonPathOpensItsActivity() {
        val app = RuntimeEnvironment.getApplication()
        // ARouter's own table (its interceptor service), which its dex scan finds on a device, then
        // init and the common group as CommonApplication loads it.
        LogisticsCenter.addRouteGroupDynamic("arouter", `ARouter$$Group$$arouter`())
        ARouter.init(app)
        // init runs once a process; a test's new Application is the context routes start from.
        Class.forName("com.alibaba.android.arouter.launcher._ARouter").getDeclaredField("mContext")
            .apply { isAccessible = true }.set(null, app)
        ARouter.getInstance().addRouteGroup(`ARouter$$Group$$common`())
        go("/common/festival") { withString("event_id", "2") }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(FestivalActivity::class.java.name, started.component?.className)
        assertEquals("2", started.getStringExtra("event_id"))
    }
}
