package com.ralrofen.message

import androidx.fragment.app.Fragment
import com.ralrofen.discover.MemberTest
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.discover.Members
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** Job 38: the boost results list the boosting members of the gender the spark filter seeks. */
@RunWith(RobolectricTestRunner::class)
class BoostResultTest : MemberTest() {
    @Test
    fun boostedMembersOfTheSoughtGenderAreListed() {
        StandIn.launch()
        val server = MessageBackend.server
        val woman = Members.add("lena", gender = 2, seeking = 1)
        val man = Members.add("omar", gender = 1, seeking = 2)
        synchronized(server.lock) { server.boosts[woman.id] = backend.now(); server.boosts[man.id] = backend.now() }
        Members.signIn(Members.add("paul", gender = 1, seeking = 2))

        val page = Members.host(ARouter.getInstance().build("/message/messageBoostResult").navigation() as Fragment)
        StandIn.until { Members.rows(page).data.isNotEmpty() }

        assertEquals(listOf(woman.id), Members.rows(page).data.map { it.userId }.filter { it == woman.id || it == man.id })
    }
}
