package yo.lib.mp.model.landscape.showcase

/**
 * A downloaded showcase: its JSON text and the model parsed from it.
 */
class ShowcaseResponseWrapper(val json: String, val serverShowcase: ServerShowcaseModel)
