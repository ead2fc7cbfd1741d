package com.veltaza.kosherapp.utils

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.veltaza.kosherapp.data.managers.DownloadStatus

/**
 * A download's progress: a horizontal bar with the percent and the bytes downloaded beside it.
 */
class HorizontalProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
    val progressText = TextView(context)

    init {
        orientation = HORIZONTAL
        addView(progressBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(progressText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setProgress(percent: Int) {
        progressBar.progress = percent
    }

    fun setDownloadData(status: DownloadStatus) {
        progressText.text = "${status.percent}% ${status.bytesDownloaded / 1024}/${status.bytesTotal / 1024} KB"
    }
}
