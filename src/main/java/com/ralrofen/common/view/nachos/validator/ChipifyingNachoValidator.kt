package com.ralrofen.common.view.nachos.validator

/** Turns every unterminated token into a chip. */
class ChipifyingNachoValidator : NachoValidator
