package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * 年收入验证结果
 * status :  1 认证通过
 */
data class VerifiedAnnualIncomeEntity(
    val annualIncome: String? = "",
    val status: Int = 0,
    val verifiedAttach: String? = "",
    val verifiedAttachId: String? =  ""
): Serializable
