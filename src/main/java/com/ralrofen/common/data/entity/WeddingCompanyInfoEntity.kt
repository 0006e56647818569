/*
 * Holds one company ID, which Gson reads from and writes to the JSON key companyId.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName

class WeddingCompanyInfoEntity (
    @SerializedName("companyId")
    val companyId: String)
