package com.galtatec.bridgepay.business.ui

/** Which on-screen pad the keypad should open. */
enum class BizKeypadKind { NUMBER, DECIMAL, PHONE, PIN }
