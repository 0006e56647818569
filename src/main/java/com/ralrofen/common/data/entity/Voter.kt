/*
 * Describes a voter's profile, avatar, income verification, vote and online-status details as one
 * mutable data class.
 */
package com.ralrofen.common.data.entity

/**
 * Every parameter has a default, so Voter() builds an instance with no arguments.
 */
data class Voter(
    var about: String = "",
    var avatarHeight: String = "",
    var avatarUrl: String = "",
    var avatarWidth: String = "",
    var cropInfo: Any? = null,
    var hasApprovedIdea: String = "",
    var hiddenOnline: Int = 0,
    var lastActiveTime: String = "",
    var online: String = "",
    var status: String = "",
    var thumbUrl: String = "",
    var verifiedIncome: String = "",
    var verifiedIncomeType: String = "",
    var voteCreated: String = ""
) : BaseUserStatusEntity()
