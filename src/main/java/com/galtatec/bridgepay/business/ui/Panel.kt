package com.galtatec.bridgepay.business.ui

/**
 * Private to this file; equality and copy() cover res, title and sub.
 */
private data class Panel(val res: Int, val title: String, val sub: String)
