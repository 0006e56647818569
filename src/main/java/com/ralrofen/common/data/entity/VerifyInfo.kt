package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * The details of a verification request as the server keeps them; the app reads none of them.
 */
class VerifyInfo : Serializable
