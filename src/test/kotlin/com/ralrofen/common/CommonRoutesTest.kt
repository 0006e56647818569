package com.ralrofen.common

import com.ralrofen.common.activity.festival.FestivalActivity
import com.ralrofen.common.router.go
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The common route table is loaded by CommonApplication: a /common path opens its activity. */
@RunWith(RobolectricTestRunner::class)
@Config(application = CommonApplication::class)
class CommonRoutesTest {
    @Test
    fun commonPathOpensItsActivity() {
        go("/common/festival") { withString("event_id", "2") }
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(FestivalActivity::class.java.name, started.component?.className)
        assertEquals("2", started.getStringExtra("event_id"))
    }
}
