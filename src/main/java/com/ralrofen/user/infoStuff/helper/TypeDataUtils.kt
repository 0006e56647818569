package com.ralrofen.user.infoStuff.helper

import com.ralrofen.common.data.config.TypeEntityList

object TypeDataUtils {
    /**
     * The part of id that is an option of typeData: id itself when it is one, on a bit-flag list
     * the sum of its flags that are options, else 0.
     */
    fun filterData(id: Long, typeData: TypeEntityList): Long {
        if (typeData.data.any { it.key == id }) return id
        if (!typeData.isBinary) return 0L
        return typeData.data.filter { it.key > 0 && it.key and id == it.key }.sumOf { it.key }
    }
}
