/*
 * The class is open, so subclasses can extend it, and ret starts at 1 until set.
 */
package com.ralrofen.common.data.entity

open class TeamChannelSwitchEntity {
    var ret: Int = 1
}
