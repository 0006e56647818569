/*
 * Integer codes for verification status and type, exposed to Java as static fields of the named
 * VerificationsEntityKt class; several type codes share a value, so one number can stand for
 * different types.
 */
@file:JvmName("VerificationsEntityKt")

package com.ralrofen.common.data.entity

//0: 未认证，1：已认证，2：待认证，3：认证失败
const val VERIFY_STATUS_NOT_VERIFY = 0
const val VERIFY_STATUS_VERIFIED = 1
const val VERIFY_STATUS_PENDING = 2
const val VERIFY_STATUS_REJECT = 3


/**
 * The only negative type code here, used for a title row.
 */
const val VERIFY_TYPE_TITLE_TEXT = -1

const val VERIFY_TYPE_ANNUAL_INCOME = 0

const val VERIFY_TYPE_PHOTO = 1

const val VERIFY_TYPE_INCOME = 2

const val VERIFY_TYPE_MILLIONAIRE = 3

const val VERIFY_TYPE_MULTIMILLIONAIRE = 4

const val VERIFY_TYPE_WORK_EXPERIENCE = 2 // 工作经历

const val VERIFY_TYPE_PROFESSIONAL_LICENSES = 1   // 专业证书

const val VERIFY_TYPE_ACADEMIC_DEGREE = 3

const val VERIFY_TYPE_QUALITY_SINGLE = 6

const val VERIFY_TYPE_CREDIT_SCORE = 4 //信用分

const val VERIFY_TYPE_EMAIL = 5

const val VERIFY_TYPE_PHONE = 7
