package com.ralrofen.common.view.nachos.validator

/** Decides what a NachoTextView turns into chips. */
interface NachoValidator
