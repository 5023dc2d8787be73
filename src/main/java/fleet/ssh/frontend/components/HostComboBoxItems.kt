/*
 * Draws the host picker's rows: a small bold header title, and a host name indented further whose
 * background shows SelectedColor while the row is selected.
 */
package fleet.ssh.frontend.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import noria.NoriaContext
import noria.ui.components.list.ListItemOpts

fun NoriaContext.HostComboBoxHeader(header: HostItem.Header) = draw {
  BasicText(header.title, Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            style = TextStyle(color = Color.DarkGray, fontSize = 11.sp, fontWeight = FontWeight.Bold))
}

/**
 * A null name is drawn as empty text, so the row is still drawn.
 */
fun NoriaContext.HostComboBoxItem(name: String?, opts: ListItemOpts) = draw {
  BasicText(name.orEmpty(), Modifier.fillMaxWidth().background(if (opts.isSelected) SelectedColor else Color.White)
    .padding(horizontal = 16.dp, vertical = 4.dp))
}
