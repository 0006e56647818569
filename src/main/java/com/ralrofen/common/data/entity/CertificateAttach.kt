package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * The image of a verification certificate.
 */
data class CertificateAttach(var url: String = "") : Serializable
