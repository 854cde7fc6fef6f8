/*
 * Declares a callback for an install result, carrying a code and an optional error, plus one other
 * event.
 */
package profiles

import java.io.Serializable

interface InstallCallback {
    fun onInstallResult(p0: Int, p1: Serializable?)

    fun onDiagnosticCompressed()
}
