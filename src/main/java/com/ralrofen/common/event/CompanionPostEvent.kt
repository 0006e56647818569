/*
 * Field-free marker class; two separate instances are never equal under equals.
 */
package com.ralrofen.common.event

class CompanionPostEvent
