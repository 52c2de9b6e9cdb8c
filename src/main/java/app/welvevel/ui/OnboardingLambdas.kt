/*
 * Holds one column-scoped composable lambda: a heading followed by three ShareLine rows, each
 * pairing a drawable from R with text.
 */
package app.welvevel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.welvevel.R

/** Card content used by the onboarding screens. */
internal object OnboardingLambdas {
    /**
     * Calls inside the ColumnScope body run in order, so the heading sits above the rows, with 4
     * dp of padding below it.
     */
    internal val whatGroupSees: @Composable ColumnScope.() -> Unit = {
        // What the group can see and do.
        T("בקבוצה יראו ויוכלו", 14.sp, 700, C.muted,
            modifier = Modifier.padding(bottom = 4.dp))
        ShareLine(R.drawable.ic_pin, "המיקום שלך עכשיו ומסלול של 30 יום")
        ShareLine(R.drawable.ic_car, "מהירות בנסיעה ומצב הסולל\u05d4")
        ShareLine(R.drawable.ic_phone, "לצלצל אליך, גם במצב שקט אם אישרת")
    }
}
