/*
 * Wraps a list of package events into a single request object; @Keep keeps the class from being
 * removed or renamed by code shrinking.
 */
package com.veltaza.kosherapp.data.api.content.parameters

import androidx.annotation.Keep
import unnamed.PackageEvent

@Keep
data class InstalledAppsList(var apps: ArrayList<PackageEvent>)
