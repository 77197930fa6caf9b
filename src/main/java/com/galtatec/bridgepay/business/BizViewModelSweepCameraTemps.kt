package com.galtatec.bridgepay.business

import java.io.File

/** Wipe the camera temp files. Best-effort: any
 *  failure is ignored. */
internal fun sweepCameraTemps(dir: File) {
    try {
        // listFiles is null for a missing dir; non-empty subdirectories stay.
        dir.listFiles()?.forEach { it.delete() }
    } catch (e: Exception) {
    }
}
