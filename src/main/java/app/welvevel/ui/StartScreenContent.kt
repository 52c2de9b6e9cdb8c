/*
 * Renders the new-group form: a title, a name field limited to 30 characters, and a button that
 * creates the group in a coroutine. Busy and error live in caller-owned MutableState, so the
 * button stays disabled while a request runs.
 */
package app.welvevel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.welvevel.Repo
import app.welvevel.net.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.StartScreenContent(
  scope: CoroutineScope,
  gname: MutableState<String?>,
  busy: MutableState<Boolean>,
  err: MutableState<String?>,
) {
  T("קבוצה חדשה", 16.sp, 700)
  Spacer(modifier = Modifier.height(8.dp))
  Field(
      value = readGroupName(gname),
      onChange = { 
        if (it.length <= 30) setGroupName(gname, it)
      },
      label = "שם הקבוצה",
      textColor = Color.White,
  )
  Spacer(modifier = Modifier.height(10.dp))
  BigButton(
      label = "ליצור קבוצה",
      bg = C.green,
      fg = Color.White,
      enabled = readGroupName(gname).isNotBlank() && !readStartBusy(busy),
      height = 48.dp,
      onClick = { 
        setStartBusy(busy, true)
        setStartError(err, null)
        scope.launch {
          try {
            val id = Api.createGroup(readGroupName(gname).trim())
            Repo.groupId = id
            // Runs only after the new id is stored, so the refresh covers the created group.
            Repo.refresh()
          } catch (e: Exception) {
            setStartError(err, Api.errorText(e))
          }
          // Outside the try, so busy clears after failures too.
          setStartBusy(busy, false)
        }
      },
  )
}
