package com.ralrofen.common.net

/**
 * Keys in the param group for a submission with attachment, subject, content, link, location,
 * phone and address, using lowercase constant names.
 */
object WeddingCompanyKeys {
    const val attachId = "param[attachId]"
    const val subject = "param[subject]"
    const val content = "param[content]"
    const val url = "param[url]"
    const val country = "param[country]"
    const val state = "param[state]"
    const val city = "param[city]"
    const val phone = "param[phone]"
    const val address = "param[address]"
}
