package app.welvevel

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.welvevel.logic.Fmt
import app.welvevel.logic.Loc
import app.welvevel.logic.Proto
import app.welvevel.logic.Ring
import app.welvevel.net.Api
import app.welvevel.net.ApiError
import app.welvevel.service.WelvevelService
import app.welvevel.stub.StubServer
import app.welvevel.ui.MainActivity
import app.welvevel.ui.IncomingActivity
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app's jobs, run through MainActivity against the stand-in server. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "he-w411dp-h891dp")
class AppTest {
    @get:Rule val ui = createEmptyComposeRule()
    private val server = StubServer()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val http = OkHttpClient()

    init {
        // Repo is a process-wide object: start each test from a fresh install.
        Repo::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(null, null)
        Repo.state.value = null; Repo.pendingInvite.value = null; Repo.incoming.value = null
        Repo.ringSends.value = emptyMap(); Repo.authLost.value = false; Api.token = null
        Api.baseUrl = server.start()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    }

    private var service: org.robolectric.android.controller.ServiceController<WelvevelService>? = null

    @After fun stop() { service?.destroy(); server.stop() }

    /** Another member, who uses the server directly. */
    private inner class Other(name: String) {
        val me = call(null, "POST", "/api/register", JSONObject().put("name", name))
        val uid: String = me.getString("userId")
        val token: String = me.getString("token")
        val heard = LinkedBlockingQueue<JSONObject>()
        fun call(path: String, body: JSONObject = JSONObject(), method: String = "POST") = call(token, method, path, body)
        fun listen(): WebSocket = http.newWebSocket(
            Request.Builder().url(Api.baseUrl.replaceFirst("http", "ws") + "/ws").header("Authorization", "Bearer $token").build(),
            object : WebSocketListener() { override fun onMessage(webSocket: WebSocket, text: String) { heard.add(JSONObject(text)) } })
        fun next(t: String): JSONObject { while (true) { val o = heard.poll(10, TimeUnit.SECONDS)!!; if (o.optString("t") == t) return o } }
        fun state() = call("/api/state", method = "GET")
        /** A new group of theirs and an adult invite to it: the group's id and the code. */
        fun groupAndCode(name: String): Pair<String, String> {
            val gid = call("/api/groups", JSONObject().put("name", name)).getString("groupId")
            return gid to call("/api/groups/$gid/invites", JSONObject().put("role", "adult").put("kidSeesMe", true)).getString("code")
        }
    }

    private fun call(token: String?, method: String, path: String, body: JSONObject): JSONObject {
        val b = Request.Builder().url(Api.baseUrl + path)
        token?.let { b.header("Authorization", "Bearer $it") }
        b.method(method, if (method == "GET" || method == "DELETE") null else body.toString().toRequestBody("application/json".toMediaType()))
        return http.newCall(b.build()).execute().use { JSONObject(it.body!!.string()) }
    }

    /** The app's user, registered and past onboarding, as after an earlier run. */
    private fun signedIn(name: String): Other {
        val u = Other(name)
        Repo.init(app)
        Repo.token = u.token; Repo.userId = u.uid; Repo.myName = name; Repo.onboarded = true
        return u
    }

    private fun open() = ActivityScenario.launch(MainActivity::class.java)
    private fun waitFor(m: SemanticsMatcher, raw: Boolean = false) = ui.waitUntil(10_000) { ui.onAllNodes(m, raw).fetchSemanticsNodes().isNotEmpty() }
    private fun see(text: String) = waitFor(hasText(text, substring = true))
    private fun button(text: String) = ui.onAllNodes(hasText(text) and hasClickAction())[0]
    private fun tap(text: String) { see(text); button(text).performClick() }
    private fun type(field: String, text: String) {
        waitFor(hasText(field) and hasSetTextAction()); ui.onAllNodes(hasText(field) and hasSetTextAction())[0].performTextReplacement(text)
    }

    @Test fun newUserNamesThemselvesAllowsPermissionsAndCreatesAGroup() {
        open()
        tap("המשך")
        see("צריך לכתוב שם")
        type("השם שלך", "דנה")
        tap("המשך")
        tap("לאשר")
        assertEquals(WelvevelService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        type("שם הקבוצה", "משפחה")
        tap("ליצור קבוצה")
        see("משפחה  ·  1")
        see("אני · המיקום משותף")
    }

    @Test fun joiningWithACodeAndAWrongCode() {
        val bob = Other("בוב")
        val (_, code) = bob.groupAndCode("בית")
        signedIn("דנה")
        open()
        type("קוד או קישור", "AAAAAA")
        tap("להמשיך עם הקוד")
        see(Api.errorText(ApiError(404, "bad-code")))
        tap("ביטול")
        type("קוד או קישור", "https://invite.app.example/j/$code")
        tap("להמשיך עם הקוד")
        tap("להצטרף")
        see("בית  ·  2")
        see("בוב")
    }

    @Test fun ringingAMemberShowsTheirAnswer() {
        val (dana, bob, _) = family()
        val ws = bob.listen()
        service = Robolectric.buildService(WelvevelService::class.java).create()
        open()
        ui.waitUntil(10_000) { Repo.connected.value }
        val phone = hasClickAction() and hasParent(hasAnyChild(hasText("בוב")))
        waitFor(phone, raw = true)
        ui.onAllNodes(phone, useUnmergedTree = true)[0].performClick()
        tap("לצלצל")
        val ring = bob.next("ring")
        assertEquals(dana.uid, ring.getString("from"))
        ws.send(Proto.ringAnswer(ring.getString("id"), true).toString())
        see(Ring.sendText(Ring.SendState.OK, "בוב"))
        ws.cancel()
    }

    /** Dana, the app's user, is admin of "בית" and Bob is in it with a location. */
    private fun family(): Triple<Other, Other, String> {
        val dana = signedIn("דנה")
        val bob = Other("בוב")
        val (gid, code) = dana.groupAndCode("בית")
        bob.call("/api/invites/$code/join")
        bob.call("/api/loc", Proto.locMessage(Loc(32.08, 34.78), 70, false, System.currentTimeMillis()))
        return Triple(dana, bob, gid)
    }

    @Test fun adminRemovesAMember() {
        val (_, bob, _) = family()
        open()
        tap("קבוצות")
        tap("חברים")
        tap("להסיר")
        ui.waitUntil(10_000) { bob.state().getJSONArray("groups").length() == 0 }
    }

    @Test fun stoppingAndPausingSharing() {
        val (_, bob, _) = family()
        open()
        tap("פרטיות")
        tap("להפסיק עם כולם")
        see("לחזור לשתף")
        tap("להשהות לשעה")
        see("להמשיך עכשיו")
        tap("לחזור לשתף")
        see("להפסיק עם כולם")
        assertEquals(true, bob.state().toString().contains("דנה"))
    }

    @Test fun answeringAnIncomingRing() {
        val (dana, bob, _) = family()
        val ws = bob.listen()
        service = Robolectric.buildService(WelvevelService::class.java).create()
        ui.waitUntil(10_000) { Repo.connected.value }
        ws.send(Proto.ringMessage("r1", dana.uid, 2).toString())
        ui.waitUntil(10_000) { Repo.incoming.value?.id == "r1" }
        ActivityScenario.launch(IncomingActivity::class.java)
        tap("אני בסדר")
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        assertEquals("r1", bob.next("ringOk").getString("id"))
        ws.cancel()
    }

    @Test fun invitingShowsACodeAndSharesItsLink() {
        val (_, _, gid) = family()
        open()
        tap("קבוצות")
        tap("להזמין")
        tap("ליצור קוד הזמנה")
        tap("לשתף קישור")
        val text = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val code = Fmt.inviteCodeFrom(text)!!
        see(Fmt.code(code))
        assertEquals(gid, Other("גל").call("/api/invites/$code/join").getString("groupId"))
    }

    @Test fun anInviteLinkOpensTheAppToJoin() {
        val bob = Other("בוב")
        val (_, code) = bob.groupAndCode("בית")
        signedIn("דנה")
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.web.example/j/$code")).setPackage(app.packageName))
        tap("להצטרף")
        see("בית  ·  2")
    }

    // A text field in a dialog never lets Compose idle at the class's screen size; at "he" it does.
    @Test @Config(qualifiers = "he") fun adminRenamesAGroup() {
        val (_, bob, _) = family()
        open()
        tap("קבוצות")
        tap("שינוי שם")
        type("שם הקבוצה", " ")
        button("לשמור").assertIsNotEnabled()
        type("שם הקבוצה", "הבית שלנו")
        tap("לשמור")
        see("השם נשמר")
        assertEquals("הבית שלנו", bob.state().getJSONArray("groups").getJSONObject(0).getString("name"))
    }

    @Test fun leavingAGroup() {
        val (_, bob, _) = family()
        open()
        tap("קבוצות")
        tap("לעזוב")
        see("לעזוב את בית?")
        ui.onNode(hasText("לעזוב") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        see("שם הקבוצה")
        assertEquals(1, bob.state().getJSONArray("groups").getJSONObject(0).getJSONArray("members").length())
    }

    @Test fun profileNameAndEmail() {
        val (_, bob, _) = family()
        open()
        tap("קבוצות")
        tap("הפרופיל שלי")
        type("השם שלך", "דני")
        tap("לשמור שם")
        see("השם נשמר")
        type("כתובת מייל", "dana@")
        button("לשלוח מייל אישור").assertIsNotEnabled()
        type("כתובת מייל", "dana@example.com")
        tap("לשלוח מייל אישור")
        see("ממתין לאישור: dana@example.com")
        assertEquals(true, bob.state().getJSONObject("people").toString().contains("דני"))
    }

    @Test fun allowingAMemberToRingLouder() {
        val (dana, bob, _) = family()
        open()
        tap("פרטיות")
        tap("בוב")
        tap(Ring.allowText(4))
        tap("לשמור")
        see("נשמר")
        assertEquals(4, bob.state().getJSONObject("people").getJSONObject(dana.uid).getInt("ringMaxToThem"))
    }

    @Test fun theServiceUploadsLocationAndBattery() {
        val (dana, bob, _) = family()
        val ws = bob.listen()
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50))
        service = Robolectric.buildService(WelvevelService::class.java).create()
        ui.waitUntil(10_000) { Repo.connected.value }
        shadowOf(service!!.get().getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.77; longitude = 35.21; accuracy = 8f; time = System.currentTimeMillis()
        })
        shadowOf(Looper.getMainLooper()).idle()
        val p = generateSequence { bob.next("person").getJSONObject("person") }.first { it.getString("userId") == dana.uid && it.has("loc") }
        assertEquals(31.77, p.getJSONObject("loc").getDouble("lat"), 1e-6)
        assertEquals(74, p.getInt("batt"))
        ws.cancel()
    }

    @Test fun loadingRetriesWhenTheServerIsBack() {
        family()
        val up = Api.baseUrl
        Api.baseUrl = StubServer().run { start().also { stop() } }
        open()
        see("אין חיבור לשרת")
        Api.baseUrl = up
        tap("לנסות שוב")
        see("בית  ·  2")
    }
}
