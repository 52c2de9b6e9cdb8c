/*
 * The map tab: the chosen group's members on the map (camera fitted by Fit, markers placed by
 * Fit.project), a group picker with "new group", and a list of members with their status. Tapping
 * the phone on a member opens the ring levels; a sent ring shows its answer from Repo.ringSends.
 */
package app.welvevel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.welvevel.R
import app.welvevel.Repo
import app.welvevel.logic.AppState
import app.welvevel.logic.Fit
import app.welvevel.logic.Fmt
import app.welvevel.logic.Loc
import app.welvevel.logic.Ring
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView

/**
 * The map loads this style every time its update block runs.
 */
private const val STYLE = "https://demotiles.maplibre.org/style.json"

// The group's members as rows: me from my own fix and battery, the others from Repo's people.
private fun rows(st: AppState, gid: String?, myLoc: Pair<Loc, Long>?, myBatt: Pair<Int, Boolean>?): List<MRow> {
    // An unknown gid falls back to the first group, and with no groups at all there are no rows.
    val g = st.group(gid) ?: st.groups.firstOrNull() ?: return emptyList()
    return g.members.map { m ->
        if (m.userId == st.me.userId) MRow(m.userId, st.me.name, st.me.color, true, !st.me.hidden(System.currentTimeMillis()),
            null, myLoc?.first, myLoc?.second, myBatt?.first, myBatt?.second ?: false, null, m.kid)
        else st.people[m.userId].let { p ->
            MRow(m.userId, m.name, m.color, false, p?.sharing ?: false, p?.since, p?.loc, p?.at, p?.batt,
                p?.charging ?: false, p, m.kid)
        }
    }
}

@Composable
fun MapScreen(nav: Nav) {
    val st = Repo.state.collectAsState().value ?: return
    val myLoc by Repo.myLoc.collectAsState()
    val myBatt by Repo.myBatt.collectAsState()
    val sends by Repo.ringSends.collectAsState()
    val now = rememberNow()
    val scope = rememberCoroutineScope()
    // gid starts from Repo.groupId. The picker writes both gid and Repo.groupId, so the groups
    // tab, which reads Repo.groupId, sees the same choice.
    var gid by remember { mutableStateOf(Repo.groupId) }
    var picking by remember { mutableStateOf(false) }
    var ringing by remember { mutableStateOf<MRow?>(null) }
    val group = st.group(gid) ?: st.groups.first()
    val rows = rows(st, group.groupId, myLoc, myBatt)
    // Only rows with a location are paired with their fix time, and Fit.fresh decides against now
    // which of those the camera is fitted to.
    val points = Fit.fresh(rows.mapNotNull { r -> r.loc?.let { it to r.at } }, now)

    Box(Modifier.fillMaxSize().background(C.map)) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The width and height are dp values, and projected positions are used directly as dp
            // offsets below.
            val w = maxWidth.value.toDouble()
            val h = maxHeight.value.toDouble()
            // The fourth padding value is half the height: 400 for an 800dp-tall box.
            val cam = Fit.camera(points, w, h, Fit.Pad(40.0, 100.0, 40.0, h / 2))
            Map(cam)
            // Markers are placed for every row that has a location, not only the fresh points the
            // camera was fitted to. When cam is null, no markers are drawn.
            if (cam != null) for (r in rows) {
                val (x, y) = Fit.project(r.loc ?: continue, cam, w, h)
                // Subtracting 18 centres the 36dp avatar on the point: a projection at (200, 300)
                // puts the avatar's corner at (182, 282).
                Box(Modifier.offset((x - 18).dp, (y - 18).dp)) { Avatar(r.name, r.color, 36.dp, 15.sp, 2.dp) }
            }
        }

        // Group picker.
        Box(Modifier.statusBarsPadding().padding(12.dp)) {
            Row(Modifier.clip(RoundedCornerShape(20.dp)).background(C.paper).clickable { picking = true }
                .padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                GroupTitle(group, group)
                Ic(R.drawable.ic_down, 18.dp, C.muted)
            }
            DropdownMenu(picking, { picking = false }) {
                for (g in st.groups) DropdownMenuItem({ GroupTitle(g, group) }, {
                    // Choosing a group updates the shared Repo choice and this screen's gid, then
                    // closes the menu.
                    Repo.groupId = g.groupId; gid = g.groupId; picking = false
                })
                // "New group" closes the menu and sets nav.tabsHidden, which opens the overlay
                // further down.
                DropdownMenuItem(MapScreenLambdas.newGroupItem, { picking = false; nav.tabsHidden = true })
            }
        }

        // Members and their state.
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().heightIn(max = 320.dp)
            .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp)).background(C.paper)
            .verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 8.dp)) {
            rows.forEachIndexed { i, r ->
                val sent = sends.values.filter { it.to == r.uid }.maxByOrNull { it.at }
                val line = when {
                    sent != null -> Ring.sendText(sent.state, r.name, sent.max)
                    r.me -> if (r.sharing) "אני · המיקום משותף" else "אני · המיקום לא משותף"
                    // Empty parts are dropped before joining, so an empty battery text leaves the
                    // status alone, with no trailing " · ".
                    r.person != null -> listOf(Fmt.status(r.person, now), Fmt.battText(r.batt)).filter { it.isNotEmpty() }.joinToString(" · ")
                    else -> "עוד אין מיקום"
                }
                PersonRow(r.name, r.color, line, if (Fmt.isLowBattery(r.batt)) C.coral else C.muted) {
                    // The phone button appears only for other members who have an entry in
                    // st.people, which is what the ring dialog needs.
                    if (!r.me && r.person != null) Box(Modifier.size(40.dp).clip(CircleShape).background(C.softGreen)
                        .clickable { ringing = r }, contentAlignment = Alignment.Center) { Ic(R.drawable.ic_phone, 20.dp, C.green) }
                }
                if (i < rows.lastIndex) Divider()
            }
        }

        // New group, over the map; closes once the new group is in the state.
        if (nav.tabsHidden) {
            // The overlay remembers the group count from when it opened. Any later difference, up
            // or down, closes it through the effect below.
            val opened = remember { st.groups.size }
            // LaunchedEffect(Unit) runs once for each time this branch enters composition.
            if (st.groups.size != opened) LaunchedEffect(Unit) { nav.tabsHidden = false }
            Box(Modifier.fillMaxSize().background(C.paper).blockTouches()) {
                Page("קבוצה חדשה", { nav.tabsHidden = false }) {
                    val gname = remember { mutableStateOf<String?>("") }
                    val busy = remember { mutableStateOf(false) }
                    val err = remember { mutableStateOf<String?>(null) }
                    CardBox { StartScreenContent(scope, gname, busy, err) }
                    err.value?.let { T(it, 14.sp, 500, C.coral) }
                }
            }
        }
    }

    val r = ringing
    // The dialog opens only for a row that has a person, because the allowed maximum comes from
    // that person.
    if (r?.person != null) {
        val max = r.person.ringMaxToThem
        // pick is keyed on the person, so each ring starts at the default level for that person's
        // maximum.
        var pick by remember(r.uid) { mutableStateOf(Ring.defaultLevel(max)) }
        AlertDialog(
            onDismissRequest = { ringing = null },
            confirmButton = { TextButton({ ringing = null; Repo.sendRing(r.uid, pick) }) { T("לצלצל", 15.sp, 700, C.green) } },
            dismissButton = { TextButton({ ringing = null }) { T("ביטול", 15.sp, 400, C.muted) } },
            title = { T(Ring.allowNote(r.name, max), 17.sp, 700) },
            text = {
                Column {
                    Ring.LEVELS.forEach { l ->
                        val ok = Ring.allowed(l.n, max)
                        Column(Modifier.fillMaxWidth().padding(bottom = 6.dp).clip(RoundedCornerShape(14.dp))
                            .background(if (pick == l.n) C.softGreen else C.card)
                            .clickable(enabled = ok) { pick = l.n }.padding(horizontal = 12.dp, vertical = 9.dp)) {
                            T(l.title, 15.sp, 700, if (ok) C.ink else C.muted)
                            T(if (ok) l.desc else Ring.LOCKED_NOTE, 12.sp, 400, C.muted)
                        }
                    }
                }
            },
            containerColor = Color.White,
        )
    }
}

// The MapLibre view, following the screen's lifecycle; its camera is the fitted one.
@Composable
private fun Map(cam: Fit.Camera?) {
    val ctx = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The MapView is created once per composition. MapLibre.getInstance runs before the view is
    // built, and onCreate gets no saved state.
    val view = remember {
        MapLibre.getInstance(ctx)
        MapView(ctx).apply { onCreate(null) }
    }
    // The effect restarts if the lifecycle or the view changes. The observer forwards start,
    // resume, pause and stop to the view.
    DisposableEffect(lifecycle, view) {
        val observer = LifecycleEventObserver { _, e ->
            when (e) {
                Lifecycle.Event.ON_START -> view.onStart()
                Lifecycle.Event.ON_RESUME -> view.onResume()
                Lifecycle.Event.ON_PAUSE -> view.onPause()
                Lifecycle.Event.ON_STOP -> view.onStop()
                else -> {}
            }
        }
        lifecycle.addObserver(observer)
        // As the last expression, this value is the effect's dispose result, built from the
        // lifecycle, the observer and the view.
        MapViewDisposer(lifecycle, observer, view)
    }
    AndroidView({ view }, Modifier.fillMaxSize()) { v ->
        v.getMapAsync { map ->
            map.setStyle(STYLE)
            // The update block runs on each recomposition with the latest camera, and the style is
            // set again every time. A null camera leaves the map's camera where it was.
            if (cam != null) map.cameraPosition = CameraPosition.Builder().target(LatLng(cam.lat, cam.lon)).zoom(cam.zoom).build()
        }
    }
}
