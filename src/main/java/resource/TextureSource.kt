package resource

/**
 * Where a texture's pixels come from: a file path or a packaged resource.
 */
interface TextureSource
