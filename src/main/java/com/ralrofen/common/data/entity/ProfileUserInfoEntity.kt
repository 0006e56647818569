package com.ralrofen.common.data.entity

/**
 * @Description 对应界面的数据实体

 */
class ProfileUserInfoEntity(

        var title: String = "",

        var value: String = "")
