/*
 * Wraps a single certificate attachment as its only field.
 */
package com.ralrofen.common.data.entity

data class CertificateInfoEntity(
    val attach: CertificateAttach
)
