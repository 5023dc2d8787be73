// Stand-in for the host editor's theme (fleet.compose.theme.components): a thin grey line.
package fleet.compose.theme.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import noria.NoriaContext

fun NoriaContext.horizontalSeparator(modifier: Modifier) = draw {
  Box(modifier.fillMaxWidth().height(1.dp).background(Color.Gray))
}
