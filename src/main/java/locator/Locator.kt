package locator

import resource.NativeRepository

/** Names one resource to load: by path (PathLocator) or by resource id (ResourceLocator). */
interface Locator : NativeRepository
