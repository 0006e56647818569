/*
 * Holds two mutable integer flags with no defaults, so every caller must pass both values.
 */
package com.ralrofen.common.data.entity

data class VersionUpgradeEntity(
    var forceUpgrade: Int,//0是非强制，1是强制
    var  showUpgrade:Int//0是不展示，1是展示版本检测
)
