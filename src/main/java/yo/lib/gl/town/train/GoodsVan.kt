/*
 * Builds the artwork of one goods van on a train by adding sprites for a chosen cargo type to the
 * van's display containers. The public `randomise` resolves the cargo type, then hands off to one
 * private builder per type. Each builder resolves its settings in the same order: the van's own
 * field, then the shared `Template`, then a random or fixed default. Because `randomise` only
 * reads the template, `Template.randomise` has to run first for the template to supply anything.
 * Most builders also recolour the trolley top before adding their own sprites.
 */
package yo.lib.gl.town.train

import random.RandomUtils
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.gl.town.train.GoodsVanKt.vanTypeRandomiser
import yo.lib.gl.town.train.GoodsVanKt.tankDesignRandomiser
import yo.lib.gl.town.train.GoodsVanKt.containerDesignRandomiser
import yo.lib.gl.town.train.GoodsVanKt.openContainerTypes
import yo.lib.gl.town.train.GoodsVanKt.COLORS_MILK
import yo.lib.gl.town.train.GoodsVanKt.COLORS_CHEM
import yo.lib.gl.town.train.GoodsVanKt.ICONS_CHEM
import yo.lib.gl.town.train.GoodsVanKt.COLORS_CHINESE_CONTAINER
import yo.lib.gl.town.train.GoodsVanKt.COLORS_SUNRISE_CONTAINER
import yo.lib.gl.town.train.GoodsVanKt.COLORS_COLOMBOS_CONTAINER
import yo.lib.gl.town.train.GoodsVanKt.COLORS_WHEAT_CONTAINER
import yo.lib.gl.town.train.GoodsVanKt.COLORS_BANANAS_CONTAINER
import yo.lib.gl.town.train.GoodsVanKt.COLORS_NTV
import yo.lib.gl.town.train.GoodsVanKt.COLORS_CONTAINER
import yo.lib.gl.town.train.GoodsVanKt.COAL_POINT
import yo.lib.gl.town.train.GoodsVanKt.SAND_POINT
import yo.lib.gl.town.train.GoodsVanKt.OPEN_CONTAINER_POINT
import yo.lib.gl.town.train.GoodsVanKt.CONTAINER_POINT
import yo.lib.gl.town.train.GoodsVanKt.TANK_POINT
import yo.lib.gl.town.train.GoodsVanKt.TANK_CENTER_POINT
import yo.lib.gl.town.train.GoodsVanKt.FLAT_CAR_POINT
import yo.lib.gl.town.train.GoodsVanKt.FLAT_CAR_POLES_POINT
import yo.lib.gl.town.train.GoodsVanKt.WOOD_POINT
import yo.lib.gl.town.train.GoodsVanKt.BARRELS_POINT
import yo.lib.gl.town.train.GoodsVanKt.NTV_POINT

/**
 * The `spriteTree` supplies every cargo sprite, either by key or by name. The `attachX` value set
 * in `init` is scaled by `landscapeVectorScale`.
 */
class GoodsVan(train: Train, val spriteTree: SpriteTree, landscapeView: LandscapeView, dob: DisplayObject) : Van(train, landscapeView, dob) {

    /**
     * Holds cargo settings that several vans can fall back on. An Int of -1 and a null String both
     * mean the setting is unset.
     */
    class Template {
        var type: String? = null
        var design: String? = null
        /**
         * Stays -1 unless `randomise` picks a colour for the ntv, container, milk, chem or oink
         * cases.
         */
        var primaryColor: Int = -1
        var textureName: String? = null
        var logoColor: Int = -1
        var iconName: String? = null
        /**
         * Starts as "empty" rather than null. So when a template exists, `randomiseOpenContainer`
         * never reaches its own "empty" default.
         */
        var openContainerLoad: String = "empty"

        /**
         * Fills in the unset settings for the current `type`. The type and design are kept if
         * already set, but the colour rules differ by case. For example, a container's
         * `primaryColor` and an open container's load are rolled again on every call.
         */
        fun randomise() {
            if (type == null) {
                type = vanTypeRandomiser.random() as String
            }
            // For ntv, an existing colour is kept and only -1 is replaced.
            if (type == "ntv") {
                if (primaryColor == -1) {
                    primaryColor = RandomUtils.randomItem(COLORS_NTV) as Int
                }
            }
            // For a container, the colour list depends on the design, and `primaryColor` is
            // overwritten even if it was already set. Any design not named below, including one
            // that was set by hand, uses `COLORS_CONTAINER`.
            if (type == "container") {
                if (design == null) {
                    design = containerDesignRandomiser.random() as String
                }
                if (design == "chinese") {
                    primaryColor = COLORS_CHINESE_CONTAINER.random() as Int
                } else if (design == "sunrise") {
                    primaryColor = COLORS_SUNRISE_CONTAINER.random() as Int
                } else if (design == "colombos") {
                    primaryColor = COLORS_COLOMBOS_CONTAINER.random() as Int
                } else if (design == "wheat") {
                    primaryColor = COLORS_WHEAT_CONTAINER.random() as Int
                } else if (design == "bananas") {
                    primaryColor = COLORS_BANANAS_CONTAINER.random() as Int
                } else {
                    primaryColor = RandomUtils.randomItem(COLORS_CONTAINER) as Int
                }
            }
            if (type == "openContainer") {
                openContainerLoad = RandomUtils.randomStringItem(openContainerTypes)
            }
            // Tank designs other than milk, chem and oink leave `primaryColor` as it is. Those
            // designs get a colour inside `randomiseTank` instead.
            if (type == "tank") {
                if (design == null) {
                    design = tankDesignRandomiser.random() as String
                }
                if (design == "milk") {
                    primaryColor = COLORS_MILK.random() as Int
                }
                if (design == "chem") {
                    primaryColor = COLORS_CHEM.random() as Int
                    iconName = ICONS_CHEM.random() as String
                }
                if (design == "oink") {
                    // Each of the two body colours has a 0.5 chance. A logo colour is set only on
                    // the 0x46413a body, with a 0.7 chance, so about 0.35 of oink templates carry
                    // a `logoColor`. Otherwise `logoColor` keeps its earlier value.
                    primaryColor = if (Math.random() < 0.5) 0xffffff else 0x46413a
                    if (primaryColor == 0x46413a) {
                        if (Math.random() < 0.7) {
                            logoColor = 0xd77aa2
                        }
                    }
                }
            }
        }
    }

    /**
     * These per-van fields take priority over the template. `design` and `textureName` count as
     * unset when null, and `primaryColor` counts as unset when -1.
     */
    var design: String? = null
    var primaryColor = -1

    var textureName: String? = null
    /**
     * "random" means the type is taken from the template. After `randomise`, this field holds the
     * type that was resolved.
     */
    var type = "random"

    /**
     * Null means the load comes from the template, or "empty" when there is no template.
     */
    var openContainerLoad: String? = null

    /**
     * Settings used where this van's own ones are not set
     */
    var template: Template? = null

    init {
        attachX = VAN_CENTER_X * landscapeVectorScale
    }

    /**
     * Draws a barrel load on a flat car. The barrels are added first, then the flat car, and each
     * one is given a fixed colour.
     */
    private fun randomiseBarrels() {
        softBlackTrolleyTop()

        var child = spriteTree.createByKey("Barrels") as DisplayObject
        child.x = BARRELS_POINT.x * landscapeVectorScale
        child.y = BARRELS_POINT.y * landscapeVectorScale
        container.addChild(child)
        child.name = "barrels"
        ColorMatrixUtil.colorize(child.requestColorTransform(), 0x8f7147)
        child.applyColorTransform()

        child = spriteTree.createByKey("FlatCar") as DisplayObject
        child.x = FLAT_CAR_POINT.x * landscapeVectorScale
        child.y = FLAT_CAR_POINT.y * landscapeVectorScale
        container.addChild(child)
        child.name = "flatCar"
        ColorMatrixUtil.colorize(child.requestColorTransform(), 0x785440)
        child.applyColorTransform()
    }

    /**
     * Puts a coal heap at index 0 of the van container, so it sits beneath the children already
     * there. Its position comes straight from `COAL_POINT`, and its colour transform is set by
     * tint rather than colorize.
     */
    private fun randomiseCoal() {
        val container = spriteTree.createByKey("Coal") as DisplayObjectContainer
        container.x = COAL_POINT.x
        container.y = COAL_POINT.y
        // The local `container` shadows the property here, so `this.container` is needed to reach
        // the van's own container.
        this.container.addChildAt(container, 0)
        container.name = "coal"
        ColorMatrixUtil.tint(container.requestColorTransform(), 0x222222)
    }

    /**
     * Builds a shipping container on the van. Each of design, colour and top texture comes from
     * the van first, then the template. A colour still unset after that is picked at random from
     * `COLORS_CONTAINER`.
     */
    private fun randomiseContainer() {
        softBlackTrolleyTop()

        var design = design
        if (design == null) {
            template?.let { design = it.design }
        }
        var primaryColor = primaryColor
        if (primaryColor == -1) {
            template?.let { primaryColor = it.primaryColor }
        }
        var textureName = textureName
        if (textureName == null) {
            template?.let { textureName = it.textureName }
        }

        val containerDob = spriteTree.createByName("Container") as DisplayObject
        containerDob.x = CONTAINER_POINT.x * landscapeVectorScale
        containerDob.y = CONTAINER_POINT.y * landscapeVectorScale
        container.addChild(containerDob)
        containerDob.name = "container"
        // From this line on, `container` refers to the new container sprite, so every later
        // `addChildByKey` call places its part inside that sprite.
        val container = containerDob as DisplayObjectContainer

        if (primaryColor == -1) primaryColor = RandomUtils.randomItem(COLORS_CONTAINER) as Int

        // The top texture is added only when a texture name was resolved. It is coloured with the
        // value that `primaryColor` holds at this point, before the "green" design can change it.
        if (textureName != null) {
            val topDob = spriteTree.addChildByKey(container, textureName) as DisplayObject
            ColorMatrixUtil.colorize(topDob.requestColorTransform(), primaryColor)
            topDob.applyColorTransform()
        }

        // Each known design adds one overlay whose data is set to "mirror". All of them get 0.8
        // alpha except "chinese", which keeps its own alpha. An unknown or null design adds no
        // overlay.
        if (design == "horizon") {
            spriteTree.addChildByKey(container, "horizon").let {
                (it as DisplayObject).alpha = 0.8f
                it.data = "mirror"
            }
        }
        if (design == "chinese") {
            spriteTree.addChildByKey(container, "chinese").let {
                (it as DisplayObject).data = "mirror"
            }
        }
        if (design == "sunrise") {
            spriteTree.addChildByKey(container, "sunrise").let {
                (it as DisplayObject).alpha = 0.8f
                it.data = "mirror"
            }
        }
        if (design == "colombos") {
            spriteTree.addChildByKey(container, "colombos").let {
                (it as DisplayObject).alpha = 0.8f
                it.data = "mirror"
            }
        }
        if (design == "wheat") {
            spriteTree.addChildByKey(container, "wheat").let {
                (it as DisplayObject).alpha = 0.8f
                it.data = "mirror"
            }
        }
        if (design == "bananas") {
            spriteTree.addChildByKey(container, "bananas").let {
                (it as DisplayObject).alpha = 0.8f
                it.data = "mirror"
            }
        }
        // The "green" design replaces the resolved colour, so the body is drawn with 0x3a9c5f. A
        // top texture added earlier keeps the colour it was given before this change.
        if (design == "green") {
            primaryColor = 0x3a9c5f
            spriteTree.addChildByKey(container, "green").let {
                (it as DisplayObject).alpha = 0.8f
                it.data = "mirror"
            }
        }

        // The body and label are added after the top and overlays, and only the body is
        // colourised.
        val bodyDob = spriteTree.addChildByKey(container, "body") as DisplayObject
        ColorMatrixUtil.colorize(bodyDob.requestColorTransform(), primaryColor)
        bodyDob.applyColorTransform()

        val labelDob = spriteTree.addChildByKey(container, "label") as DisplayObject
        labelDob.alpha = 0.5f
    }

    /**
     * Builds an ntv van, where the body and top share one resolved colour. That colour comes from
     * the van, then the template, then a random pick from `COLORS_NTV`.
     */
    private fun randomiseNtv() {
        softBlackTrolleyTop()

        var primaryColor = primaryColor
        if (primaryColor == -1) {
            template?.let { primaryColor = it.primaryColor }
        }

        var design = design
        if (design == null) {
            template?.let { design = it.design }
        }

        val ntvDob = spriteTree.createByName("NtvVan")
        val ntv = ntvDob as DisplayObjectContainer
        ntv.x = NTV_POINT.x * landscapeVectorScale
        ntv.y = NTV_POINT.y * landscapeVectorScale
        // The outer `container` is added to here, not the ntv sprite. The ntv sprite is passed to
        // `addChildByKey` explicitly below.
        container.addChild(ntvDob)
        ntv.name = "ntv"

        if (primaryColor == -1) primaryColor = RandomUtils.randomItem(COLORS_NTV) as Int
        val bodyDob = spriteTree.addChildByKey(ntv, "body") as DisplayObject
        ColorMatrixUtil.colorize(bodyDob.requestColorTransform(), primaryColor)
        bodyDob.applyColorTransform()

        val topDob = spriteTree.addChildByKey(ntv, "top") as DisplayObject
        ColorMatrixUtil.colorize(topDob.requestColorTransform(), primaryColor)
        topDob.applyColorTransform()

        val labelDob = spriteTree.addChildByKey(ntv, "label") as DisplayObject
        labelDob.alpha = 0.5f

        // Only the "post" design adds a horn. Any other design, or none, leaves the ntv without
        // one.
        if (design == "post") {
            spriteTree.addChildByKey(ntv, "horn") as DisplayObject
        }
    }

    /**
     * Builds an open container that is attached to `content`, unlike the other builders, which use
     * `container`. This path does not recolour the trolley top.
     */
    private fun randomiseOpenContainer() {
        val openContainerDob = spriteTree.createByKey("VanContainer")
        val openContainer = openContainerDob as DisplayObjectContainer
        openContainer.x = OPEN_CONTAINER_POINT.x
        openContainer.y = OPEN_CONTAINER_POINT.y
        (content as DisplayObjectContainer).addChild(openContainerDob)
        openContainer.name = "container"

        // The "VanContainer" sprite must have a child named "body", otherwise the cast fails.
        val bodyDob = openContainer.getChildByNameOrNull("body") as DisplayObject
        ColorMatrixUtil.colorize(bodyDob.requestColorTransform(), 0x61403b)
        bodyDob.applyColorTransform()

        var openContainerLoad = openContainerLoad
        if (openContainerLoad == null) openContainerLoad = template?.openContainerLoad
        if (openContainerLoad == null) openContainerLoad = "empty"
        // Only "coal" and "sand" add a load sprite. "empty" and any other value leave the
        // container bare.
        if (openContainerLoad == "coal") {
            randomiseCoal()
        } else if (openContainerLoad == "sand") {
            randomiseSand()
        }
    }

    /**
     * Works the same way as `randomiseCoal`: the sand sprite is inserted at index 0 and given a
     * tint.
     */
    private fun randomiseSand() {
        val dob = spriteTree.createByKey("Sand") as DisplayObject
        dob.x = SAND_POINT.x
        dob.y = SAND_POINT.y
        container.addChildAt(dob, 0)
        dob.name = "sand"
        ColorMatrixUtil.tint(
            dob.requestColorTransform(),
            0xa68c3c
        )
    }

    /**
     * Builds a tank wagon. Design and colour come from the van, then the template. `logoColor`
     * comes only from the template. The design decides which overlays are added and may force a
     * fixed body colour.
     */
    private fun randomiseTank() {
        softBlackTrolleyTop()

        var design = design
        if (design == null) {
            template?.let { design = it.design }
        }
        var primaryColor = primaryColor
        if (primaryColor == -1) {
            template?.let { primaryColor = it.primaryColor }
        }
        var logoColor = -1
        template?.let { logoColor = it.logoColor }
        var centerLogo: String? = null

        val tankDob = spriteTree.createByName("Tank")
        val tank = tankDob as DisplayObjectContainer
        tank.x = TANK_POINT.x
        tank.y = TANK_POINT.y
        container.addChild(tankDob)
        tank.name = "tank"

        // The body, rails, left plate and right plate are added for every design. Later steps
        // recolour the body, the right plate and (when visible) the rails.
        val bodyDob = spriteTree.addChildByKey(tank, "body") as DisplayObject
        val railsDob = spriteTree.addChildByKey(tank, "rails") as DisplayObject
        val leftPlate = spriteTree.addChildByKey(tank, "leftPlate") as DisplayObject
        val rightPlate = spriteTree.addChildByKey(tank, "rightPlate") as DisplayObject

        // The milk design adds no colour of its own, so the body uses whatever the van or template
        // resolved.
        if (design == "milk") {
            val milkContainer = spriteTree.addChildByKey(tank, "milk") as DisplayObjectContainer
            val milkLabelDob = milkContainer.getChildByNameOrNull("label") as DisplayObject
            milkLabelDob.data = "mirror"
        } else if (design == "chem") {
            if (primaryColor == -1) primaryColor = COLORS_CHEM.random() as Int
            val chemContainer = spriteTree.addChildWithDataByKey(tank, "chem") as DisplayObjectContainer
            var iconName = template?.iconName
            if (iconName == null) iconName = ICONS_CHEM.random() as String?
            spriteTree.addChildByKey(chemContainer, checkNotNull(iconName)) as DisplayObject
            spriteTree.addChildByKey(chemContainer, "stripe")
            if (Math.random() < 0.2) {
                spriteTree.addChildByKey(chemContainer, "dirt")
            }
            val chemLabelDob = spriteTree.addChildByKey(chemContainer, "label") as DisplayObject
            chemLabelDob.data = "mirror"

        } else if (design == "sulfuric") {
            val chemContainer = spriteTree.addChildWithDataByKey(tank, "chem") as DisplayObjectContainer
            val biohazardDob = spriteTree.addChildByKey(chemContainer, "biohazard") as DisplayObject
            biohazardDob.color = 0xe1b365
            val dirtDob = spriteTree.addChildByKey(chemContainer, "dirt") as DisplayObject
            dirtDob.color = 0x474747
            val sulfuricContainer = spriteTree.addChildByKey(chemContainer, "sulfuric") as DisplayObjectContainer
            spriteTree.addChildByKey(chemContainer, "plateRight")
            val plateRightDob = spriteTree.addChildByKey(chemContainer, "plateRight") as DisplayObject
            plateRightDob.color = 0x555555
            val sulfuricLabelDob = sulfuricContainer.getChildByNameOrNull("label") as DisplayObject
            sulfuricLabelDob.data = "mirror"
            primaryColor = 0x686867
        } else if (design == "propane") {
            val chemContainer = spriteTree.addChildWithDataByKey(tank, "chem") as DisplayObjectContainer
            val propaneContainer = spriteTree.addChildByKey(chemContainer, "propane") as DisplayObjectContainer
            val plateRightDob = spriteTree.addChildByKey(chemContainer, "plateRight") as DisplayObject
            plateRightDob.color = 0x555555
            propaneContainer.data = "mirror"
        } else if (design == "alcohol") {
            val alcoholDob = spriteTree.addChildByKey(tank, "alcohol") as DisplayObjectContainer
            alcoholDob.data = "mirror"
        } else if (design == "oink") {
            val oinkContainer = spriteTree.addChildByKey(tank, "oink") as DisplayObjectContainer
            if (primaryColor == -1) {
                if (Math.random() < 0.5) primaryColor = 0xffffff else primaryColor = 0x46413a
            }
            val fontColor = if (primaryColor == 0xffffff) 0x46413a else -1
            if (logoColor != -1) oinkContainer.color = logoColor
            val labelDob = oinkContainer.getChildByNameOrNull("label") as DisplayObject
            labelDob.data = "mirror"
            if (fontColor != -1) labelDob.color = fontColor
            val plateLabelDob = oinkContainer.getChildByNameOrNull("plateLabel") as DisplayObject
            if (fontColor != -1) plateLabelDob.color = fontColor
        } else if (design == "vegOil") {
            val vegOilContainer = spriteTree.addChildByKey(tank, "vegOil") as DisplayObjectContainer
            val labelDob = vegOilContainer.getChildByNameOrNull("label") as DisplayObject
            labelDob.data = "mirror"
            val plateLabelDob = vegOilContainer.getChildByNameOrNull("plateLabel") as DisplayObject
            plateLabelDob.data = "mirror"
            // The vegOil design returns here. As a result, the body, right plate and rails are not
            // recoloured, and no centre logo is added.
            return
        } else if (design == "water") {
            val waterContainer = spriteTree.addChildByKey(tank, "water") as DisplayObjectContainer
            val labelDob = waterContainer.getChildByNameOrNull("label") as DisplayObject
            labelDob.data = "mirror"
            val plateLabelDob = waterContainer.getChildByNameOrNull("plateLabel") as DisplayObject
            plateLabelDob.data = "mirror"
            // The water design also returns early, so its body keeps the sprite's own colour.
            return
        } else if (design == "oil") {
            railsDob.isVisible = true
            centerLogo = "Oil"
            primaryColor = 0x46413a
        } else if (design == "well") {
            centerLogo = "WellLogo"
            primaryColor = 0xffdc6b
        } else if (design == "empty") {
            primaryColor = 0x46413a
        }

        // center logo
        if (centerLogo != null) {
            // The centre logo is created outside the tank and placed at the scaled
            // `TANK_CENTER_POINT` before it is added to the tank.
            val centerLogoDob = spriteTree.createByKey(centerLogo) as DisplayObject
            centerLogoDob.x = TANK_CENTER_POINT.x * landscapeVectorScale
            centerLogoDob.y = TANK_CENTER_POINT.y * landscapeVectorScale
            if (design == "oil") centerLogoDob.alpha = 0.15f
            centerLogoDob.data = "mirror"
            tank.addChild(centerLogoDob)
        }

        ColorMatrixUtil.colorize(bodyDob.requestColorTransform(), primaryColor)
        bodyDob.applyColorTransform()
        ColorMatrixUtil.colorize(rightPlate.requestColorTransform(), primaryColor)
        rightPlate.applyColorTransform()
        // Rails are recoloured only while visible. Their starting visibility comes from the
        // sprite, and only the oil design sets it here.
        if (railsDob.isVisible) {
            ColorMatrixUtil.colorize(railsDob.requestColorTransform(), primaryColor)
            railsDob.applyColorTransform()
        }
    }

    /**
     * Builds a timber load on a flat car. Wood, poles and flat car are added in that order, each
     * at its own scaled point with a fixed colour.
     */
    private fun randomiseWood() {
        softBlackTrolleyTop()

        var child = spriteTree.createByKey("Wood") as DisplayObject
        child.x = WOOD_POINT.x * landscapeVectorScale
        child.y = WOOD_POINT.y * landscapeVectorScale
        container.addChild(child)
        child.name = "wood"
        ColorMatrixUtil.colorize(child.requestColorTransform(), 0xd99647)
        child.applyColorTransform()

        child = spriteTree.createByKey("FlatCarPoles") as DisplayObject
        child.x = FLAT_CAR_POLES_POINT.x * landscapeVectorScale
        child.y = FLAT_CAR_POLES_POINT.y * landscapeVectorScale
        container.addChild(child)
        child.name = "poles"
        ColorMatrixUtil.colorize(child.requestColorTransform(), 0x785440)
        child.applyColorTransform()

        child = spriteTree.createByKey("FlatCar") as DisplayObject
        child.x = FLAT_CAR_POINT.x * landscapeVectorScale
        child.y = FLAT_CAR_POINT.y * landscapeVectorScale
        container.addChild(child)
        child.name = "flatCar"
        ColorMatrixUtil.colorize(child.requestColorTransform(), 0x785440)
        child.applyColorTransform()
    }

    /**
     * Recolours the "top" child of the van's "trolley" child. Both children must exist, otherwise
     * the casts fail. The barrels, container, ntv, tank and wood builders call this first, but the
     * open-container, coal and sand paths do not.
     */
    private fun softBlackTrolleyTop() {
        // alter top color
        val trolley = container.getChildByNameOrNull("trolley") as DisplayObjectContainer
        val trolleyTopDob = trolley.getChildByNameOrNull("top") as DisplayObject
        ColorMatrixUtil.colorize(trolleyTopDob.requestColorTransform(), 0x5555555)
        trolleyTopDob.applyColorTransform()
    }

    /**
     * A "random" type takes the template's type when one is set. If no template type is set, no
     * builder matches and nothing is drawn, and the same happens for any unknown type. For
     * example, `type` = "random" with a template type of "tank" builds a tank and stores "tank" in
     * `this.type`.
     */
    override fun randomise() {

        var type = type
        if (type == "random") {
            template?.type?.let { type = it }
        }

        if (type == "openContainer") {
            randomiseOpenContainer()
        } else if (type == "tank") {
            randomiseTank()
        } else if (type == "wood") {
            randomiseWood()
        } else if (type == "barrels") {
            randomiseBarrels()
        } else if (type == "ntv") {
            randomiseNtv()
        } else if (type == "container") {
            randomiseContainer()
        }

        // save
        this.type = type
    }

    companion object {
        /**
         * Horizontal centre of the van artwork in unscaled units. `init` multiplies it by
         * `landscapeVectorScale` to get `attachX`.
         */
        private const val VAN_CENTER_X = 257.2f
    }
}
