/*
 * Invite message fields; every property must be passed, with no defaults.
 */
package com.ralrofen.common.data.entity

data class SendInviteEntity(
    var type: String,
    var to: String,
    var message: String,
    var local_id: String,
    var x_info: String,
    var type_id: Int,
)
