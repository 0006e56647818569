/*
 * Carries no values; instances can only be told apart by identity.
 */
package com.ralrofen.common.event

class ChangeAvatarEvent
