/*
 * At process start, passes the application context to Repo.init, then to WelvevelService.channels.
 */
package app.welvevel

import android.app.Application
import app.welvevel.service.WelvevelService

class WelvevelApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Repo.init(this)
        WelvevelService.channels(this)
    }
}
