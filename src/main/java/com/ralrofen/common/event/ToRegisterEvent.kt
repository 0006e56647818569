package com.ralrofen.common.event

/**
 * 跳转到注册登陆页面
 */
class ToRegisterEvent
