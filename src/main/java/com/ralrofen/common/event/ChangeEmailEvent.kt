/*
 * Plain class without properties; its type is the only information it holds.
 */
package com.ralrofen.common.event

class ChangeEmailEvent
