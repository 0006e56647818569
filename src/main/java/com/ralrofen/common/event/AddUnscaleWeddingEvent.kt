/*
 * Field-less marker event; receivers can only react to its type.
 */
package com.ralrofen.common.event

class AddUnscaleWeddingEvent
