package com.veltaza.kosherapp.lock.accessibility

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

class AccessServiceNew : AccessibilityService() {

    enum class Status { NONE }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}
}
