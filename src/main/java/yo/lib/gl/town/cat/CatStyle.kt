/*
 * Holds a cat's fill color and stripe color; -1 means no stripe.
 */
package yo.lib.gl.town.cat

class CatStyle @JvmOverloads constructor(var color: Int,
                                         var stripeColor: Int = -1)
