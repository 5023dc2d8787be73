// Stand-in for the host editor's API (fleet.kernel.rete): a query whose current value is read on demand.
package fleet.kernel.rete

fun interface Query<T> {
  fun current(): T
}
