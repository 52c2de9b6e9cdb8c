/*
 * Composable passing a label of a group's name and member count, with a weight chosen by matching
 * group ids.
 */
package app.welvevel.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import app.welvevel.logic.Group

// The currently selected group is shown in bold.
@Composable
internal fun GroupTitle(
    g: Group,
    group: Group,
) {
    T(
        "${g.name}  \u00b7  ${g.members.size}",
        16.sp,
        if (g.groupId == group.groupId) 700 else 400,
    )
}
