// Stand-in for the host editor's UI toolkit (noria.ui.core): a recomposition boundary.
package noria.ui.core

import androidx.compose.runtime.Composable

@Composable
fun boundary(content: @Composable () -> Unit) = content()
