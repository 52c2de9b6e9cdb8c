/*
 * Holds the app's fixed colors as Compose Color values built from 0xAARRGGBB longs. Every entry
 * starts with alpha FF, so all of them are fully opaque.
 */
package app.welvevel.ui

import androidx.compose.ui.graphics.Color

/** The app's color palette. */
object C {
    val paper = Color(0xFFFFFFFF)
    val card = Color(0xFFF6F7F8)
    val ink = Color(0xFF16181B)
    val muted = Color(0xFF6C727A)
    val line = Color(0xFFECEEF0)
    val green = Color(0xFF2F4F3A)
    val coral = Color(0xFFE76F51)
    val softGreen = Color(0xFFE8EFE9)
    val softCoral = Color(0xFFFBE7E1)
    val coralInk = Color(0xFFB4462B)
    val track = Color(0xFFD6D9DD)
    val radio = Color(0xFFC4C8CD)
    val map = Color(0xFFEEF1EC)
}
