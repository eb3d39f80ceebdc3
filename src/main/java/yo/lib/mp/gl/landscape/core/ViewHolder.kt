package yo.lib.mp.gl.landscape.core

/**
 * The part of a landscape view that holds its drawn content: a container named "view" that the
 * view scales and pans as a whole.
 */
class ViewHolder : LandscapePart("view")
