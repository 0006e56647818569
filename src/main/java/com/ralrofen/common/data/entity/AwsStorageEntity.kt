/*
 * Serializable record pairing an attachment id with its S3 URL and URL.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class AwsStorageEntity(
    var attachId: Int = 0,
    var s3url: String = "",
    var url: String = ""
) : Serializable
