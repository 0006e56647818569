/*
 * Holds a mutable companion id in a plain class without value equality.
 */
package com.ralrofen.common.event

class CompanionJoinEvent(var companionId: String)
