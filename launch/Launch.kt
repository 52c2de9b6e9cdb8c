/*
 * Starts the app as a user would, under Robolectric: the stand-in server from stubs/server runs on
 * 127.0.0.1, Api points at it, MainActivity opens, and the launcher walks the first steps (name,
 * permissions, new group, map, groups tab) while it prints what each screen shows.
 * Run: `mvn -B test -Dtest=Launch`.
 */
package app.welvevel

import android.Manifest
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.welvevel.net.Api
import app.welvevel.stub.StubServer
import app.welvevel.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "he-w411dp-h891dp")
class Launch {
    private val server = StubServer()
    init {
        Api.baseUrl = server.start()
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS)
    }

    @get:Rule val ui = createAndroidComposeRule<MainActivity>()

    private fun show(step: String) {
        ui.waitForIdle()
        println("=== $step\n" + ui.onRoot(useUnmergedTree = false).printToString())
    }

    private fun waitFor(text: String) = ui.waitUntil(10_000) { ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) { waitFor(text); ui.onAllNodesWithText(text)[0].performClick() }
    private fun fields(): SemanticsNodeInteractionCollection = ui.onAllNodes(hasSetTextAction())

    @Test fun run() {
        try {
            show("start")
            fields()[0].performTextInput("דנה")
            tap("המשך")
            show("after name")
            tap("לאשר")
            show("after permissions")
            fields()[0].performTextInput("משפחה")
            tap("ליצור קבוצה")
            Thread.sleep(1500)
            show("after new group")
        } finally { server.stop() }
    }
}
