/*
 * Initializes AppPrefs with the application context when the process starts.
 */
package nep.timeline.cirno

import android.app.Application
import nep.timeline.cirno.client.AppPrefs

class CirnoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppPrefs.init(this)
    }
}
