package com.ralrofen.discover.adapter

/**
 * Premium members: the verified list's rows and header, with the tip content and the premium
 * filter behind the few-results row.
 */
class PremiumListAdapter(isGold: Boolean, content: String) : CertifiedListAdapter(isGold, headerTip = content, isPremiumPage = true)
