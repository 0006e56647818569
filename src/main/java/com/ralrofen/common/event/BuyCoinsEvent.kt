/*
 * Carries no data; only its type sets it apart from other classes.
 */
package com.ralrofen.common.event

class BuyCoinsEvent
