/*
 * Loads a set of skeleton binaries from assets as children of one composite task, plus a texture
 * when a renderer is present, and turns them into an ArmatureFactoryRegistry. addSkeletonPaths
 * queues one load task per path. This must happen before the task starts, because doInit adds the
 * queued tasks as children. On a successful finish, doFinish parses each loaded table into
 * skeleton data scaled by its extra scale, registers it under the task name, removes the child
 * task and then exposes the registry in result.
 */
package rs.lib.gl.dragonBones

import app.zenvaza.ZenvaZaLoadTask
import app.zenvaza.NativeWrapper
import com.google.flatbuffers.Table
import dragonBones.objects.DragonBonesData
import dragonBones.objects.fb.DragonBonesDataParser
import log.Logger
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import fb.FbArmature
import text.StringUtils
import java.nio.ByteBuffer

class ArmatureFactoryCollectionLoadTask(basePath: String): CompositeTask() {
    private var skeletonTasks = ArrayList<ZenvaZaLoadTask>()
    /**
     * The trailing slash lets file names be appended directly.
     */
    private var basePath = "$basePath/"
    /**
     * Assigned only in doFinish after success; reading it earlier throws.
     */
    lateinit var result: ArmatureFactoryRegistry
    private var renderer: MpPixiRenderer? = null
    private var textureName: String? = null
    private var startTimeMillis = 0L
    private var textureTask: TextureLoadTask? = null

    init {
        name = "ArmatureFactoryCollectionLoadTask(), basePath=${basePath}"
    }

    fun addSkeletonPaths(skeletonPaths: Array<String>, extraScale: Float) {
        val n = skeletonPaths.size
        var i = 0
        while (i < n) {
            var dirPath = this.basePath
            var path = skeletonPaths[i]
            // a path with its own directory part is not resolved against basePath
            val slashIndex = StringUtils.lastIndexOf(path, "/")
            if (slashIndex != -1) {
                dirPath = path.substring(0, slashIndex + 1)
                path = path.substring(slashIndex + 1)
            }
            val task = ZenvaZaLoadTask("assets://" + dirPath + path + ".bin", ArmatureTableParser())
            task.name = path
            task.putFloat("extra_scale", extraScale)
            skeletonTasks.add(task)
            i++
        }
    }

    class ArmatureTableParser: ZenvaZaLoadTask.Parser<Table> {
        override fun parse(byteBuffer: ByteBuffer): Table {
            return FbArmature.parse(byteBuffer)
        }
    }


    override fun doStart() {
        super.doStart()
        startTimeMillis = System.currentTimeMillis()
    }

    override fun doInit() {
        val renderer = this.renderer
        if (renderer != null) {
            // Without a renderer no texture task is added, and the registry gets a null sprite
            // tree.
            val textureTask = TextureLoadTask(renderer, this.basePath + this.textureName, 4)
            add(textureTask)
            this.textureTask = textureTask
        }
        val n = skeletonTasks.size
        for (i in 0 until n) {
            val task = skeletonTasks[i]
            add(task)
        }
    }

    override fun doFinish(event: TaskEvent) {
        if (!isSuccess) return
        var spriteTree: SpriteTree? = null
        // A texture task that finished without a sprite tree makes this throw.
        textureTask?.let { spriteTree = it.spriteTree ?: error("Required value was null.") }
        val result = ArmatureFactoryRegistry(spriteTree)
        val n = skeletonTasks.size
        for (i in 0 until n) {
            val task = skeletonTasks[i]
            val name = task.name ?: error("Required value was null.")
            val skeletonData: DragonBonesData = DragonBonesDataParser.parseSkeletonData(NativeWrapper(task.result as FbArmature).getNative())
            skeletonData.scale = task.args.getFloat("extra_scale")
            result.addSkeletonData(name, skeletonData)
            remove(task)
        }
        this.result = result
        if (Logger.isDebugEnabled) {
            // Measured from doStart, so it covers all child loads and the parsing above.
            var ms = System.currentTimeMillis() - startTimeMillis
            Logger.logTime("ArmatureFactoryCollectionLoadTask", "doFinish: finished in %d ms", ms)
        }
    }
}
