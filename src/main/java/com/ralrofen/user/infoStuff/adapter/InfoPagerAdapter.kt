package com.ralrofen.user.infoStuff.adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * The pages of StuffInfoDialog, one fragment each, filled by the init block.
 */
class InfoPagerAdapter(fragment: Fragment, init: MutableList<Fragment>.() -> Unit) : FragmentStateAdapter(fragment) {
    private val fragments = mutableListOf<Fragment>().apply(init)

    override fun getItemCount() = fragments.size

    override fun createFragment(position: Int) = fragments[position]
}
