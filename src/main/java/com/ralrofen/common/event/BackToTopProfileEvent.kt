package com.ralrofen.common.event

// 回到我的页面顶部
class BackToTopProfileEvent
