/*
 * Carries a single integer ret result, 0 until set.
 */
package com.ralrofen.common.data.entity

open class FirstDateIdeaResultEntity {
    var ret = 0
}
