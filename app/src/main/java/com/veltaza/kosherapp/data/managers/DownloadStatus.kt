/*
 * Snapshot of one download's progress, where every field not given defaults to zero.
 */
package com.veltaza.kosherapp.data.managers

import androidx.annotation.Keep

@Keep
data class DownloadStatus(
    val referenceId: Long = 0,
    val applicationId: Int = 0,
    val status: Int = 0,
    val percent: Int = 0,
    val bytesTotal: Long = 0,
    val bytesDownloaded: Long = 0
)
