// Stand-in for the host editor's UI toolkit (noria.ui.components.list): how a list shows one item.
package noria.ui.components.list

data class ListItemOpts(val isSelected: Boolean)
