package app.texture2

import app.render.GL
import render.TextureData
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureManager

open class BitmapTexture : Texture {
    constructor(textureManager: TextureManager, target: Int) : super(textureManager, target)

    constructor(manager: TextureManager, target: Int, format: Int, type: Int, width: Int, height: Int) : super(manager, target, format, type, width, height)

    constructor(manager: TextureManager, target: Int, format: Int, type: Int, mpData: TextureData, flags: Int) : super(manager, target, format, type, mpData, flags)

    override fun getByteSize(): Int {
        var bytesPerPixel = getBytesPerPixel()

        val format = getFormat()
        if (format == GL.R16F
            || format == GL.RG16F
            || format == GL.RGB16F
            || format == GL.RGBA16F
        ) {
            // Half-float formats take two bytes per channel, so the per-pixel count is doubled.
            bytesPerPixel *= 2
        } else if (format == GL.R32F
            || format == GL.RG32F
            || format == GL.RGB32F
            || format == GL.RGBA32F
        ) {
            bytesPerPixel *= 4
        } else if (format == GL.RGB565) {
            // RGB565 packs a pixel into two bytes whatever bytesPerPixel held before.
            bytesPerPixel = 2
        }
        var memSize = getWidth() * getHeight() * bytesPerPixel

        // with mipmaps every smaller level is counted too
        if ((getFilter() and 8) != 0) {
            var w = getWidth()
            var h = getHeight()
            // Halving with integer division stops when both sides reach 1. For example 4x4 adds
            // 2x2 and 1x1 levels: 16+4+1 = 21 pixels. Non-square sizes keep each side at least 1
            // until both sides reach 1.
            while (w > 1 || h > 1) {
                w = maxOf(1, w / 2)
                h = maxOf(1, h / 2)
                memSize += w * h * bytesPerPixel
            }
        }

        return memSize
    }

    override fun upload(): Boolean {
        return uploadData(getData())
    }
}
