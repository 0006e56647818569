package com.ralrofen.common.net.helper

/**
 * Builds a form field map; every value is sent as its string form.
 */
object HttpParam {
    fun valueOf(vararg params: Pair<String, Any?>): HashMap<String, String> {
        val map = HashMap<String, String>()
        params.forEach { map[it.first] = it.second?.toString() ?: "" }
        return map
    }
}
