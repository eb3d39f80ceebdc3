package app.texture

import android.content.Context
import app.core2.AppContext
import assets.ResourceLocator
import rs.lib.mp.pixi.DensityBuckets

/**
 * Where the UI texture atlas of a resolution is packaged: the raw resources "<density>_ui" (the
 * image) and "<density>_ui_bin" (its atlas description), e.g. xhdpi_ui and xhdpi_ui_bin.
 */
object Layer {
    fun atlasPathFor(resolution: Int): ResourceLocator = RawResource(DensityBuckets.getSizeFolders()[resolution] + "_ui")

    fun atlasNameFor(resolution: Int): ResourceLocator = RawResource(DensityBuckets.getSizeFolders()[resolution] + "_ui_bin")

    /**
     * A raw resource by name; its id is 0 when the build does not package it.
     */
    private class RawResource(private val name: String) : ResourceLocator {
        override fun source(): Context = AppContext.context

        override fun id(): Int = source().resources.getIdentifier(name, "raw", source().packageName)

        override fun toString(): String = "raw/$name"
    }
}
