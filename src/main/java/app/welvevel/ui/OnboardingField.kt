/*
 * Holds one text field's settings (value, change callback, label, colors, enabled and read-only
 * flags, line and length limits) as a function of a Composer and an Int.
 */
package app.welvevel.ui

import androidx.compose.runtime.Composer

class OnboardingField(
  private val text: String,
  private val onValueChange: (String) -> Unit,
  private val label: String,
  private val color: Long,
  private val singleLine: Boolean,
  private val enabled: Boolean,
  private val readOnly: Boolean,
  private val weight: Float,
  private val minLines: Int,
  private val textColor: Long,
  private val maxLen: Int,
  private val cap: Int,
) : Function2<Composer?, Int, Unit> {
  /**
   * Each call passes the values fixed at construction by name, together with the composer and
   * changed value it receives, so repeated calls render the same field.
   */
  override fun invoke(composer: Composer?, changed: Int) = onboardingField(
      text = text,
      onValueChange = onValueChange,
      label = label,
      color = color,
      singleLine = singleLine,
      enabled = enabled,
      readOnly = readOnly,
      weight = weight,
      minLines = minLines,
      textColor = textColor,
      maxLen = maxLen,
      cap = cap,
      composer = composer,
      changed = changed,
  )
}
