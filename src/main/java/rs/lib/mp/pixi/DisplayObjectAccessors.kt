/*
 * Each function reads or writes through the property itself, so any logic in that property's own
 * accessors still runs, and nothing is cached or checked here. Because of the JvmName, Java sees
 * these as static methods of DisplayObjectAccessors that take the object as their first argument,
 * e.g. DisplayObjectAccessors.getX(obj). Values that have no setter here can only be read through
 * these forms: the world transform, alpha and clip, the thread controller and the motion signal.
 */
@file:JvmName("DisplayObjectAccessors")

package rs.lib.mp.pixi

import rs.lib.mp.event.EventSignal
import rs.lib.mp.thread.ThreadController

// Accessor-style forms (getX(), setVisible(v), ...) of the display objects' properties, for the
// Kotlin callers that use them; Java callers reach the generated accessors themselves.

fun DisplayObject.getX(): Float = x
fun DisplayObject.setX(value: Float) { x = value }
fun DisplayObject.getY(): Float = y
fun DisplayObject.setY(value: Float) { y = value }
fun DisplayObject.getAlpha(): Float = alpha
fun DisplayObject.setAlpha(value: Float) { alpha = value }
fun DisplayObject.getPivotX(): Float = pivotX
fun DisplayObject.setPivotX(value: Float) { pivotX = value }
fun DisplayObject.getPivotY(): Float = pivotY
fun DisplayObject.setPivotY(value: Float) { pivotY = value }
fun DisplayObject.getScaleX(): Float = scaleX
fun DisplayObject.setScaleX(value: Float) { scaleX = value }
fun DisplayObject.getScaleY(): Float = scaleY
fun DisplayObject.setScaleY(value: Float) { scaleY = value }
fun DisplayObject.getScale(): Float = scale
fun DisplayObject.setScale(value: Float) { scale = value }
fun DisplayObject.getRotation(): Float = rotation
fun DisplayObject.setRotation(value: Float) { rotation = value }
fun DisplayObject.getName(): String? = name
fun DisplayObject.setName(value: String?) { name = value }
fun DisplayObject.getColor(): Int = color
fun DisplayObject.setColor(value: Int) { color = value }
fun DisplayObject.getMultColor(): Int = multColor
fun DisplayObject.setMultColor(value: Int) { multColor = value }
fun DisplayObject.getPseudoZ(): Float = pseudoZ
fun DisplayObject.setPseudoZ(value: Float) { pseudoZ = value }
fun DisplayObject.getDistance(): Float = distance
fun DisplayObject.setDistance(value: Float) { distance = value }
fun DisplayObject.getStage(): PixiStage? = stage
fun DisplayObject.setStage(value: PixiStage?) { stage = value }
fun DisplayObject.getStageRoot(): PixiStage? = stageRoot
/**
 * On a DisplayObjectContainer this goes through its stageRoot setter, which hands the stage to
 * every child in turn and, for a non-null stage, calls doAfterChildrenAdded.
 */
fun DisplayObject.setStageRoot(value: PixiStage?) { stageRoot = value }
fun DisplayObject.getHitRect(): Rectangle? = hitRect
fun DisplayObject.setHitRect(value: Rectangle?) { hitRect = value }
fun DisplayObject.getData(): Any? = data
fun DisplayObject.setData(value: Any?) { data = value }
/**
 * There is no setter here: a parent is set by addChild or addChildAt and cleared by removeChild,
 * which also update the child's stage root and, when adding, invalidate its world state.
 */
fun DisplayObject.getParent(): DisplayObjectContainer? = parent
fun DisplayObject.getThreadController(): ThreadController = threadController
fun DisplayObject.getOnMotion(): EventSignal<DisplayEvent> = onMotion
fun DisplayObject.getColorTransform(): FloatArray? = colorTransform
fun DisplayObject.getWorldTransform(): FloatArray = worldTransform
fun DisplayObject.getWorldAlpha(): Float = worldAlpha
fun DisplayObject.getWorldClipRect(): Rectangle = worldClipRect
/**
 * Returns the container's own list, not a copy, so adding or removing through it skips the parent,
 * stage-root and invalidation bookkeeping of addChild and removeChild.
 */
fun DisplayObjectContainer.getChildren(): java.util.ArrayList<DisplayObject> = children
/**
 * Sizable and StageAware each get their own pair, chosen by the static type of the receiver.
 */
fun Sizable.getWidth(): Float = width
fun Sizable.setWidth(value: Float) { width = value }
fun Sizable.getHeight(): Float = height
fun Sizable.setHeight(value: Float) { height = value }
fun StageAware.getWidth(): Float = width
fun StageAware.setWidth(value: Float) { width = value }
fun StageAware.getHeight(): Float = height
fun StageAware.setHeight(value: Float) { height = value }
fun DisplayObject.isVisible(): Boolean = isVisible
fun DisplayObject.setVisible(value: Boolean) { isVisible = value }
fun DisplayObject.isInteractive(): Boolean = isInteractive
fun DisplayObject.setInteractive(value: Boolean) { isInteractive = value }
fun DisplayObject.isDisposed(): Boolean = isDisposed
fun DisplayObject.isHit(): Boolean = isHit
fun DisplayObject.setHit(value: Boolean) { isHit = value }
fun DisplayObject.isOnStage(): Boolean = isOnStage
/**
 * Counts the same live list, so the count drops by one as soon as removeChild returns.
 */
fun DisplayObjectContainer.getChildCount(): Int = children.size
fun TextureSprite.getTextureFlags(): Int = textureFlags
fun TextureSprite.setTextureFlags(value: Int) { textureFlags = value }
fun TextureSprite.getTextureOrThrow(): SubTexture = textureOrThrow
fun PixiStage.getSceneTracker(): scene.SceneTracker = sceneTracker
fun PixiStage.getRendererHelper(): text2.FontManager = rendererHelper
fun PixiStage.isAscending(): Boolean = isAscending
/** The stage's scratch colour transform, for one use at a time. */
fun PixiStage.getColorTransformBuffer(): FloatArray = v
fun scene.SceneTracker.getOnChange(): EventSignal<rs.lib.mp.event.Event> = onChange
/**
 * Both accessors get the JVM name visibleValue and still differ by their parameters; the default
 * name setVisible(DisplayObject, boolean) would clash with the setVisible function above.
 */
var DisplayObject.visible: Boolean
    @JvmName("visibleValue") get() = isVisible
    @JvmName("visibleValue") set(value) { isVisible = value }
/**
 * The same naming keeps this setter apart from setInteractive above.
 */
var DisplayObject.interactive: Boolean
    @JvmName("interactiveValue") get() = isInteractive
    @JvmName("interactiveValue") set(value) { isInteractive = value }
fun MpPixiRenderer.getResourceCache(): app.render.ShaderCache = resourceCache
fun MpPixiRenderer.getSpriteBatch(): SpriteBatch = spriteBatch
