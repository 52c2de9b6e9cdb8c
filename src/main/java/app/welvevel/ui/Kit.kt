/*
 * The app's small UI kit: theme, text, icons, buttons, fields, page frame, cards, rows and the
 * toast. Everything is drawn right-to-left in the rubik font with the C colours.
 */
package app.welvevel.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.welvevel.BuildConfig
import app.welvevel.R
import app.welvevel.logic.EmailState
import app.welvevel.logic.Fmt
import app.welvevel.logic.Me
import app.welvevel.logic.Person
import app.welvevel.logic.emailState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * This one font resource backs every T call, and the numeric weight is applied on top of it.
 */
val Rubik = FontFamily(Font(R.font.rubik))

/** Material colours from C, laid out right to left. */
@Composable
fun WelvevelTheme(content: @Composable () -> Unit) {
    // The right-to-left direction wraps the whole theme, so in every Row inside it the first child
    // sits at the right edge and start padding is on the right.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        MaterialTheme(
            colorScheme = lightColorScheme(primary = C.green, background = C.paper, surface = C.paper, onSurface = C.ink),
            content = content,
        )
    }
}

/** A short message over everything; null shows nothing. */
@Composable
fun Toast(text: String?) {
    // Returning before any layout means nothing at all is added when there is no message.
    if (text == null) return
    // The full-screen Box only positions the message: bottom centre, 96dp above the bottom edge
    // and 24dp from each side.
    Box(Modifier.fillMaxSize().padding(bottom = 96.dp, start = 24.dp, end = 24.dp), contentAlignment = Alignment.BottomCenter) {
        T(text, 14.sp, 500, Color.White,
            Modifier.background(C.ink, RoundedCornerShape(20.dp)).padding(horizontal = 16.dp, vertical = 10.dp),
            align = TextAlign.Center)
    }
}

/** Text in rubik; fontWeight is the numeric weight (400 regular, 700 bold). */
@Composable
fun T(
    text: String,
    fontSize: TextUnit = 15.sp,
    fontWeight: Int = 400,
    color: Color = C.ink,
    modifier: Modifier = Modifier,
    align: TextAlign? = null,
    singleLine: Boolean = false,
) {
    // FontWeight accepts only 1 to 1000 and throws outside that range. With singleLine, text is
    // cut to one line ending in an ellipsis; otherwise the line count is unlimited.
    Text(text, modifier, color = color, fontSize = fontSize, fontWeight = FontWeight(fontWeight), fontFamily = Rubik,
        textAlign = align, maxLines = if (singleLine) 1 else Int.MAX_VALUE,
        overflow = if (singleLine) TextOverflow.Ellipsis else TextOverflow.Clip)
}

@Composable
fun Ic(id: Int, size: Dp, tint: Color) {
    // The null content description keeps these icons out of accessibility descriptions. Any
    // meaning must come from the text beside them.
    Icon(painterResource(id), null, Modifier.size(size), tint = tint)
}

/** Full-width rounded button; a disabled one is drawn faded. */
@Composable
fun BigButton(
    label: String,
    bg: Color,
    fg: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = 52.dp,
    onClick: () -> Unit,
) {
    // The corner radius is half the height, which gives a pill shape: 52dp high gives a 26dp
    // radius. When disabled, the track colour, the muted text and clickable(enabled = false) all
    // apply together.
    Box(modifier.fillMaxWidth().height(height).clip(RoundedCornerShape(height / 2))
        .background(if (enabled) bg else C.track).clickable(enabled = enabled) { onClick() },
        contentAlignment = Alignment.Center) {
        T(label, 16.sp, 700, if (enabled) fg else C.muted)
    }
}

/** Half of a row: icon and label on a bordered button; danger draws them in coral. */
@Composable
fun RowScope.HalfButton(label: String, icon: Int, danger: Boolean, height: Dp, bg: Color, onClick: () -> Unit) {
    val fg = if (danger) C.coral else C.green
    // weight(1f) splits the row evenly with the other weighted children, so two HalfButtons each
    // take half. Clipping comes before the background so the fill follows the 12dp corners.
    Row(Modifier.weight(1f).height(height).clip(RoundedCornerShape(12.dp)).background(bg)
        .border(1.dp, C.line, RoundedCornerShape(12.dp)).clickable { onClick() }.padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Ic(icon, 16.dp, fg)
        Spacer(Modifier.width(6.dp))
        // A single line keeps every half button the same height, and a long label ends in an
        // ellipsis instead.
        T(label, 13.sp, 600, fg, singleLine = true)
    }
}

/**
 * A labelled text field; textColor fills the box behind the text, color marks its focused border.
 * Input past maxLen is dropped; cap is a KeyboardCapitalization number (1 letters, 2 words, 3
 * sentences).
 */
@Composable
fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    color: Color = C.green,
    textColor: Color = C.card,
    singleLine: Boolean = true,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    minLines: Int = 1,
    maxLen: Int = Int.MAX_VALUE,
    cap: Int = 0,
) {
    // An edit longer than maxLen is dropped whole rather than cut. With maxLen 4 and value "abcd",
    // typing "e" proposes "abcde", so onChange is never called and the field keeps "abcd". The
    // default Int.MAX_VALUE never blocks.
    OutlinedTextField(
        value, { if (it.length <= maxLen) onChange(it) }, modifier.fillMaxWidth(),
        enabled = enabled, readOnly = readOnly, singleLine = singleLine, minLines = minLines,
        label = { T(label, 14.sp, 400, C.muted) },
        keyboardOptions = KeyboardOptions(capitalization = when (cap) {
            1 -> KeyboardCapitalization.Characters
            2 -> KeyboardCapitalization.Words
            3 -> KeyboardCapitalization.Sentences
            else -> KeyboardCapitalization.None
        }),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = textColor, unfocusedContainerColor = textColor, disabledContainerColor = textColor,
            focusedBorderColor = color, unfocusedBorderColor = C.line,
            focusedTextColor = C.ink, unfocusedTextColor = C.ink,
        ),
    )
}

/** The field behind OnboardingField, called with that object's composer. */
internal fun onboardingField(
    text: String, onValueChange: (String) -> Unit, label: String, color: Long, singleLine: Boolean,
    enabled: Boolean, readOnly: Boolean, weight: Float, minLines: Int, textColor: Long, maxLen: Int, cap: Int,
    composer: Composer?, changed: Int,
) {
    // weight is the width fraction: 0.5f gives half the available width. It still holds after
    // Field adds fillMaxWidth, because it comes first in the chain. The two Long colours are
    // turned into Color values before Field receives them.
    val field: @Composable () -> Unit = {
        Field(text, onValueChange, label, Modifier.fillMaxWidth(weight), Color(color), Color(textColor),
            singleLine, enabled, readOnly, minLines, maxLen, cap)
    }
    // A composable lambda is compiled to a function of the composer and the changed flags.
    @Suppress("UNCHECKED_CAST")
    (field as (Composer?, Int) -> Unit)(composer, changed)
}

/** A screen with a title, a back arrow when onBack is given, and scrolling content. */
@Composable
fun Page(title: String, onBack: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    // The 56dp header row stays fixed. The body below takes the remaining height through
    // weight(1f) and scrolls on its own.
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The back box is drawn only when onBack is given. Under the right-to-left layout it
            // sits at the start of the header, the right edge.
            if (onBack != null) Box(Modifier.size(40.dp).clip(CircleShape).clickable { onBack() }, contentAlignment = Alignment.Center) {
                Ic(R.drawable.ic_right, 24.dp, C.ink)
            }
            T(title, 20.sp, 700, modifier = Modifier.padding(horizontal = 8.dp))
        }
        // The scroll is applied before the padding, so the padding scrolls along with the content.
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
            content = content)
    }
}

@Composable
fun CardBox(content: @Composable ColumnScope.() -> Unit) {
    // The vertical padding sits outside the clip, which leaves a 6dp gap between cards. The 16dp
    // inner padding lies inside the card colour.
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(18.dp)).background(C.card).padding(16.dp),
        content = content)
}

/** Section heading. */
@Composable
fun Sec(label: String) {
    T(label, 13.sp, 700, C.muted, Modifier.padding(top = 20.dp, bottom = 6.dp))
}

@Composable
fun Divider() {
    Box(Modifier.fillMaxWidth().height(1.dp).background(C.line))
}

/** A coloured circle with the name's first letter. */
@Composable
fun Avatar(name: String, color: String?, size: Dp = 40.dp, fontSize: TextUnit = 17.sp, border: Dp = 0.dp) {
    // The default border of 0dp draws no ring. The map markers pass 2dp to get a white outline.
    Box(Modifier.size(size).clip(CircleShape).background(Color(Fmt.color(color)))
        .border(border, Color.White, CircleShape), contentAlignment = Alignment.Center) {
        T(Fmt.initial(name), fontSize, 700, Color.White)
    }
}

/** Avatar, name and an optional second line, with trailing content at the far end. */
@Composable
fun PersonRow(
    name: String,
    color: String,
    sub: String?,
    subColor: Color = C.muted,
    size: Dp = 40.dp,
    onTap: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = KitLambdas.emptyRow,
) {
    // The row gets click handling only when onTap is given.
    Row(Modifier.fillMaxWidth().then(if (onTap != null) Modifier.clickable { onTap() } else Modifier).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The letter size is 0.42 of the avatar size: 40dp gives 16.8sp. That value replaces
        // Avatar's own 17sp default.
        Avatar(name, color, size, (size.value * 0.42f).sp)
        // The name column takes all spare width, which pushes trailing content to the far end, the
        // left side under right-to-left.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            T(name, 15.sp, 500)
            if (sub != null) T(sub, 13.sp, 400, subColor)
        }
        trailing()
    }
}

@Composable
fun Toggle(on: Boolean, onChange: (Boolean) -> Unit) {
    // Only the track, thumb and border colours are set here. Everything else keeps the Material
    // defaults.
    Switch(on, onChange, colors = SwitchDefaults.colors(checkedTrackColor = C.green, uncheckedTrackColor = C.track,
        uncheckedThumbColor = Color.White, uncheckedBorderColor = C.track))
}

/** The app's wordmark. */
@Composable
fun Brand() {
    // The wordmark's content description is the app_name string, so screen readers announce the
    // app name.
    Image(painterResource(R.drawable.buk_wordmark), stringResource(R.string.app_name), Modifier.width(180.dp).height(54.dp))
}

@Composable
fun VersionTag(modifier: Modifier, color: Color = C.muted) {
    // The version name comes from BuildConfig with a "v" in front.
    T("v${BuildConfig.VERSION_NAME}", 11.sp, 400, color, modifier.padding(10.dp))
}

/** One line of what the group will see: icon and text. */
@Composable
fun ShareLine(icon: Int, text: String) {
    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Ic(icon, 18.dp, C.green)
        Spacer(Modifier.width(10.dp))
        T(text, 14.sp, 400)
    }
}

/** Asks to add or confirm an email; tapping it calls onClick. */
@Composable
fun EmailReminderCard(me: Me, onClick: () -> Unit) {
    // The card follows CardBox's pattern, with the same outer padding, 18dp corners and 16dp inner
    // padding, but the whole row is clickable and filled in softCoral.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(18.dp)).background(C.softCoral)
        .clickable { onClick() }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Ic(R.drawable.ic_mail, 22.dp, C.coralInk)
        Spacer(Modifier.width(12.dp))
        // Only EmailState.WAITING shows the address. Every other state shows the suggestion to add
        // an email.
        T(if (emailState(me) == EmailState.WAITING) "צריך לאשר את המייל ששלחנו ל-${me.email}"
            else "כדאי להוסיף מייל, כדי שאפשר יהיה לשחזר את המשתמש", 14.sp, 500, C.coralInk)
    }
}

/** Whether I share my location with p; a change is sent at once and undone if it fails. */
@Composable
fun PersonActions(sharing: Boolean, scope: CoroutineScope, p: Person, nav: Nav) {
    // The switch keeps its own copy of the sharing value, keyed on the person and the incoming
    // value. When either changes, the copy resets to what state says.
    val on = remember(p.userId, sharing) { mutableStateOf(sharing) }
    Toggle(on.value) { v ->
        on.value = v
        // The new value is written before the request starts, so the switch moves at once. The
        // same state holder goes to ShareAndRefresh, and the function it builds is invoked right
        // away.
        scope.launch { ShareAndRefresh(p, v, nav, on)() }
    }
}
