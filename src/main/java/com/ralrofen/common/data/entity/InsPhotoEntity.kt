package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * Unlike a data class, equality here is by reference. children nests an InsPhotoInfoEntity whose
 * data holds further InsPhotoEntity items.
 */
class InsPhotoEntity(
        //多媒体对象的文本标题
        var caption: String = "",

        //多媒体对象的唯一 Instagram ID
        var id: String = "",

        //下列其中一项：IMAGE、VIDEO、CAROUSEL_ALBUM
        var media_type: String = "",

        //多媒体对象的地址。对于图片和视频，这将是它们的地址。对于轮播相册，只要该相册中有图片和视频，这将是它们中任何一个的地址。轮播相册子项只能获取其 media_url 字段。
        var media_url: String = "",

        //视频的缩略图地址。仅限视频。
        var thumbnail_url: String = "",

        //多媒体对象的永久链接
        var permalink: String = "",

        //多媒体对象所有者的用户名
        var username: String = "",

        //多媒体对象的创建日期。采用 ISO 8601 格式。
        var timestamp: String = "",

        //轮播专辑下的图片和视频列表
        var children: InsPhotoInfoEntity = InsPhotoInfoEntity(),
) : Serializable
