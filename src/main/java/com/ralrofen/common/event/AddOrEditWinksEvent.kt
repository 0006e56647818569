/*
 * Carries a winks id, empty by default, for adding or editing.
 */
package com.ralrofen.common.event

class AddOrEditWinksEvent(var winksId: String = "")
