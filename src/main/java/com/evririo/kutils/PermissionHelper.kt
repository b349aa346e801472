/*
 * Routes runtime permission outcomes to callbacks. When every permission is already granted,
 * request answers at once. Otherwise it stores the callbacks under a fresh request code and asks,
 * first showing a rationale dialog if one is due. The activity must forward its result to
 * onRequestPermissionsResult, which matches the code and calls back.
 */
package com.evririo.kutils

import android.app.Activity
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Requests runtime permissions and answers with the callbacks once the result arrives.
 */
class PermissionHelper(private val activity: Activity) {

    private class Request(val onDenied: (List<String>) -> Unit, val onGranted: () -> Unit)

    private val pending = HashMap<Int, Request>()
    private var nextCode = 0x4B00

    fun request(permissions: Array<String>, rationale: String, onDenied: (List<String>) -> Unit, onGranted: () -> Unit) {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            onGranted()
            return
        }
        // Codes count up from a fixed start and are masked to the low 16 bits, so they stay
        // between 0 and 65535.
        val code = nextCode++ and 0xFFFF
        pending[code] = Request(onDenied, onGranted)
        if (rationale.isNotEmpty() && permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }) {
            // Cancelling this dialog drops the pending entry and reports every requested
            // permission as denied.
            AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok) { _, _ -> ActivityCompat.requestPermissions(activity, permissions, code) }
                .setOnCancelListener { pending.remove(code); onDenied(permissions.toList()) }
                .show()
        } else {
            ActivityCompat.requestPermissions(activity, permissions, code)
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        val request = pending.remove(requestCode) ?: return false
        // A permission counts as denied when its result is missing or is anything other than
        // granted.
        val denied = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
        // An empty permission array, which Android reports for an interrupted request, goes to
        // onDenied with an empty list.
        if (permissions.isNotEmpty() && denied.isEmpty()) request.onGranted() else request.onDenied(denied)
        return true
    }
}
