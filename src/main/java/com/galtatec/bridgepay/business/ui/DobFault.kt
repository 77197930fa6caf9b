package com.galtatec.bridgepay.business.ui

/** A specific DOB problem (e.g. the day typed is impossible for that month). */
private enum class DobFault { FORMAT, MONTH, DAY, YEAR, FUTURE }
