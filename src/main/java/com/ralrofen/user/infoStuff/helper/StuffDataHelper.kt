/*
 * Looks up option data by type key in TypeDataProduction's two lists of (type key, string, option
 * list) triples: one for not-filled types, one for filled-out types. Each lookup uses the first
 * entry whose key matches. When none matches, it falls back to an empty TypeEntityList, a pair of
 * empty strings, false, or 0.
 */
package com.ralrofen.user.infoStuff.helper

import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.user.infoStuff.data.TypeDataProduction

/**
 * @use data数据处理
 */
object StuffDataHelper {
    private val typeDataProduction = TypeDataProduction.instance


    /**
     * 根据唯一key 拿到的数据
     */
    fun getTypeData(type: String): TypeEntityList {
        return typeDataProduction.getNotFilledTypes()
            .find { it.first == type }
            ?.third
            ?: TypeEntityList()
    }

    fun getFilledOutTypeData(type: String): TypeEntityList {
        return typeDataProduction.getFilledOutTypes()
            .find { it.first == type }
            ?.third
            ?: TypeEntityList()
    }

    fun getFilledOutTypeInfo(type: String): Pair<String, String> {
        val find = typeDataProduction.getFilledOutTypes().find { it.first == type }
        return find?.run { Pair(first, second) } ?: Pair("", "")
    }

    fun getFilledOutTypeId(type: String): Long {
        return typeDataProduction.getFilledOutIds()[type] ?: 0L
    }

    fun isFilledOutType(type: String): Boolean {
        return typeDataProduction.getFilledOutTypes().any { it.first == type }
    }

    /**
     * Rotates the not-filled list so the given type comes first while keeping the cyclic order.
     * For A,B,C,D and type C, the result is C,D,A,B. An empty type, a type already first, or an
     * unknown type returns the list unchanged.
     */
    fun getOderTypeData(type: String): List<Triple<String, String, TypeEntityList>> {
        val typeDatas = typeDataProduction.getNotFilledTypes()
        val b = typeDatas[0].first == type
        return if (type.isNotEmpty() && !b) {
            val indexOfFirst = typeDatas.indexOfFirst { it.first == type }
            if (indexOfFirst < 0) {
                typeDatas
            } else {
                val subList = typeDatas.subList(0, indexOfFirst)
                val subList1 = typeDatas.subList(indexOfFirst, typeDatas.size)
                arrayListOf<Triple<String, String, TypeEntityList>>().apply {
                    addAll(subList1)
                    addAll(subList)
                }
            }
        } else {
            typeDatas
        }
    }


}
