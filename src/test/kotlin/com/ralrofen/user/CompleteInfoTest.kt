/*
 * Types three texts into the three CompleteAboutInfoFragment steps of CompleteInfoActivity, one at
 * a time, pressing each step's next button. It then checks that the backend profile holds the
 * texts under headline, about and matchAbout.
 */
package com.ralrofen.user

import android.widget.EditText
import com.ralrofen.user.activity.CompleteInfoActivity
import com.ralrofen.user.fragment.CompleteAboutInfoFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import start.StandIn

/** The headline, about-me and about-my-match steps are saved to the profile together. */
@RunWith(RobolectricTestRunner::class)
class CompleteInfoTest {
    @Test
    fun theThreeStepsAreSaved() {
        val me = UserBackend.signIn("kim")
        val page = Robolectric.buildActivity(CompleteInfoActivity::class.java).setup().get()
        val texts = listOf("Curious, kind and always up for a walk", "I teach music and I cook for my friends on Sundays, " +
            "a quiet life with a good book is what I like most.", "Someone honest and warm who laughs easily and likes to talk " +
            "about everything under the sun.")
        texts.forEachIndexed { i, text ->
            StandIn.until { page.supportFragmentManager.fragments.filterIsInstance<CompleteAboutInfoFragment>().size == 3 }
            val step = page.supportFragmentManager.fragments.filterIsInstance<CompleteAboutInfoFragment>()[i].requireView()
            step.findViewById<EditText>(R.id.input).setText(text)
            StandIn.tap(step.findViewById(R.id.next))
        }
        StandIn.until { page.isFinishing }
        // The texts must be stored in the same order as the steps: headline, about, then
        // matchAbout.
        assertEquals(texts, listOf(me.profile["headline"], me.profile["about"], me.profile["matchAbout"]))
    }
}
