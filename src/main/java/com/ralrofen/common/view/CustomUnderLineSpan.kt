package com.ralrofen.common.view

import android.text.style.UnderlineSpan

/**
 * Underlines the text it covers, in the text's own colour.
 */
class CustomUnderLineSpan : UnderlineSpan()
