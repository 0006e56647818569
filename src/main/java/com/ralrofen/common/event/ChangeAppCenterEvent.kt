/*
 * No constructor parameters or properties; its class is the whole message.
 */
package com.ralrofen.common.event

class ChangeAppCenterEvent
