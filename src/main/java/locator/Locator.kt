package locator

import resource.TextureSource

/** Names one resource to load: by path (PathLocator) or by resource id (ResourceLocator). */
interface Locator : TextureSource
