package com.ralrofen.user.infoStuff.data

import androidx.fragment.app.Fragment
import com.ralrofen.user.infoStuff.fragment.SelectedFragment
import com.ralrofen.user.infoStuff.helper.StuffDataHelper

/**
 * One SelectedFragment page per type; a type whose options are bit flags is a multi-select page.
 */
class FragmentGenInstance(private val types: List<String>) {
    fun genFragments(): List<Fragment> = types.map { type ->
        val data = if (StuffDataHelper.isFilledOutType(type)) StuffDataHelper.getFilledOutTypeData(type)
        else StuffDataHelper.getTypeData(type)
        SelectedFragment.newInstance(type, data.isBinary, true)
    }
}
