package com.ralrofen.common.data.entity

/**
 * 渠道匹配数据
 * @property replaceContent String 替换内容值
 * @property page String 跳转页面
 * @property tab String tab标签
 */
data class ItemChannelJumpEntity(
	var replaceContent: String = "",
	var page: String = "",
	var tab: String = "",
)
