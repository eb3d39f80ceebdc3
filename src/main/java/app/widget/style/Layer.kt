package app.widget.style

/**
 * What the photo editor hands back: the landscape it worked on and whether the edit was applied.
 */
class Layer(var landscapeId: String?, var applied: Boolean)
