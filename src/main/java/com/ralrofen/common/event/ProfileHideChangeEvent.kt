package com.ralrofen.common.event

/**
 * Description：user profile status change event
 */
class ProfileHideChangeEvent {
}
