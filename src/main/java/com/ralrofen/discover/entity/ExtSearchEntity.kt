/*
 * Holds two user lists, list and extends, and both start out empty.
 */
package com.ralrofen.discover.entity

import com.ralrofen.common.data.entity.ListUserEntity

class ExtSearchEntity {
    //用户列表
    var list: List<ListUserEntity> = mutableListOf()
    var extends: List<ListUserEntity> = mutableListOf()

}
