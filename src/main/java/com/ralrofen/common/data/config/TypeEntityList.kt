/*
 * Looks up labels for keys over a list of TypeEntity rows. When isBinary is false, a key is
 * matched exactly. When it is set, each row's key is a bit flag and the lookup key is a mask.
 * Every lookup first fills a private key-to-label cache from data, but only if the cache is empty,
 * so changes to data after the first lookup are not seen. getValueString joins the masked labels,
 * and getKeyListByKeySum returns the matching flag keys.
 */
package com.ralrofen.common.data.config

import com.google.gson.annotations.SerializedName

data class TypeEntityList(
    /**
     * 是否是二进制
     */
    @SerializedName("isBinary")
    var isBinary: Boolean = false,
    @SerializedName("data")
    var data: MutableList<TypeEntity> = mutableListOf(),
    var isLocal: Boolean = false,
) {

    /**
     * 用map缓存起来
     */
    private val map = LinkedHashMap<Long, String>()

    /** The same for an Int key, as the profile rows pass the user's Int fields. */
    fun getValueListByKey(key: Int, abbreviation: Boolean = false): List<String> =
        getValueListByKey(key.toLong(), abbreviation)

    /**
     * 根据key获取名字，是否缩写
     */
    fun getValueListByKey(key: Long, abbreviation: Boolean = false): List<String> {
        val result: MutableList<String> = mutableListOf()
        //初始化数据
        if (map.isEmpty()) data.forEach { map[it.key] = it.value }
        if (isBinary) {
            data.forEach {
                // Keeps each row whose key shares a bit with the mask; for example, key 5 (binary
                // 101) matches rows 1 and 4 but not 2. A duplicated key adds one entry per row,
                // each with the label of the last such row.
                if (it.key and key > 0 && map[it.key] != null) {
                    val value = map[it.key] ?: return@forEach
                    //是否做缩简
                    var valueFormat = if (abbreviation && value.isNotEmpty()) {
                        var valueTemp = ""
                        //有的类似这种:Non-Binary或者Usually day ant night
                        if (value.contains("-")) {
                            value.split("-").forEach { valueTemp += it[0] }
                            //Usually day ant night
                        } else {
                            value.split(" ").forEach { valueTemp += it[0] }
                        }
                        // A few initials are replaced by fixed short forms. "N" becomes "NB" only
                        // for row key 8192, and "C" keeps the full label only for row key 4.
                        when (valueTemp) {
                            "TW" -> "Trans W"
                            "TM" -> "Trans M"
                            "BM" -> "Bi M"
                            "BW" -> "Bi W"
                            "N" -> if (it.key == 8192L) "NB" else valueTemp
                            "C" -> if (it.key == 4L) value else valueTemp
                            else -> valueTemp
                        }
                    } else {
                        value
                    }
                    result.add(valueFormat)
                }
            }
        } else {
            // Exact lookup, giving zero or one label.
            val value = map[key]
            if (value != null) {
                result.add(value)
            }
        }
        return result
    }

    fun getValueByKey(key: Int, abbreviation: Boolean = false) = getValueByKey(key.toLong(), abbreviation)

    fun getValueByKey(key: Long, abbreviation: Boolean = false): String {
        //初始化数据
        if (map.isEmpty()) data.forEach { map[it.key] = it.value }

        // An unknown key gives "", and an empty value skips abbreviation.
        val value = if (map.containsKey(key)) map[key] ?: "" else ""
        //是否做缩简
        var valueFormat = if (abbreviation && value.isNotEmpty()) {
            var valueTemp = ""
            //有的类似这种:Non-Binary或者Usually day ant night
            if (value.contains("-")) {
                value.split("-").forEach { valueTemp += it[0] }
                //Usually day ant night
            } else {
                value.split(" ").forEach { valueTemp += it[0] }
            }
            // Unlike the list version, "NB", and "N" for key 8192, expand to "Non-Binary", and "C"
            // has no special case.
            when (valueTemp) {
                "TW" -> "Trans W"
                "TM" -> "Trans M"
                "BM" -> "Bi M"
                "BW" -> "Bi W"
                "NB" -> "Non-Binary"
                "N" -> if (key == 8192L) "Non-Binary" else valueTemp
                else -> valueTemp
            }
        } else {
            value
        }
        return valueFormat
    }


    /**
     * 获取value字符串
     */
    fun getValueString(key: Long, division: String): String {
        val result = StringBuffer()
        getValueListByKey(key).forEach {
            result.append(it)
            result.append(division)
        }
        // Removes the trailing separator; for example, labels A and B with ", " give "A, B", and
        // no match gives "".
        return if (result.isNotEmpty()) {
            result.toString().substring(0, result.length - division.length)
        } else {
            result.toString()
        }
    }

    fun getKeyListByKeySum(keySum: Long): List<Long> {
        var result = mutableListOf<Long>()
        //初始化数据
        if (map.isEmpty()) data.forEach { map[it.key] = it.value }
        if (isBinary) {
            data.forEach {
                // Uses the same bit test as getValueListByKey and returns keys in data order.
                if (it.key and keySum > 0 && map.containsKey(it.key)) {
                    result.add(it.key)
                }
            }
        } else if (map.containsKey(keySum)) {
            result.add(keySum)
        }
        return result
    }


    /**
     * 获取所有的value值
     */
    fun getValueList(): List<String> {
        val result = mutableListOf<String>()
        //初始化数据
        if (map.isEmpty()) data.forEach { map[it.key] = it.value }
        // Follows the cache's insertion order, so each key appears once, in the order of its first
        // row.
        map.forEach {
            result.add(it.value)
        }
        return result
    }

    /**
     * 获取所有的key值
     */
    fun getKeyList(): List<Long> {
        val result = mutableListOf<Long>()
        //初始化数据
        if (map.isEmpty()) data.forEach { map[it.key] = it.value }
        map.forEach {
            result.add(it.key)
        }
        return result
    }
}
