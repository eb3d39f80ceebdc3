/*
 * Maps a code string to its MapRegion; unmatched codes give OTHER.
 */
package app.radar2

fun findByValue(value: String): MapRegion {
  MapRegion.values().forEach {
    if (it.code == value) {
      return it
    }
  }
  return MapRegion.OTHER
}
