/*
 * Per-category settings holding an id, a name and optional titles and hints for text, photo and
 * link inputs.
 */
package com.ralrofen.user.entity

data class QualitySingleConfig(
    val categoryId:Int=0,
    val categoryName:String?=null,
    val titleName:String?=null,
    val contentName:String?=null,
    val titleHint: String?=null,
    val contentHint:String ?=null,
    val photoTitle:String?=null,
    val photoDesc:String?=null,
    val linkTitle:String?=null,
    val linkHint:String?=null,

)
