/*
 * Pairs one review summary with a mutable list of review entries, the list starting empty.
 */
package com.ralrofen.common.data.entity

class AppCenterReviewDetailEntity {
    // 反序列化后字段可能为 null, 读取时回退到默认值
    var countInfo: AppCenterReviewCountInfoEntity = AppCenterReviewCountInfoEntity()
        get() = field ?: AppCenterReviewCountInfoEntity()
    var list =  mutableListOf<AppCenterReviewEntity>()
}
