package yo.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.gl.ShadowHeadlessGles
import app.landscape.ui.putLandscapeExtras
import app.landscape5.FileLandscapeRepository
import app.state2.StorageSettings
import app.building.TownLandscape
import app.core2.DirectionMath
import app.time.DateTimeUtil
import app.welrivex.StreetLandscape
import app.welrivex.TrainsPart
import balloons.BalloonsPart
import landscape.LandscapeSelection
import java.awt.image.BufferedImage
import kotlin.math.abs
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.TextureSprite
import yo.app.R
import yo.host.HostApplication
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.lib.gl.creature.CreatureWalkBehavior
import yo.lib.gl.town.dog.Dog
import yo.lib.gl.town.house.window.ClassicWindowBox
import yo.lib.gl.town.house.window.Window
import yo.lib.gl.town.house.window.WindowBox
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.StreetDoorLocation
import yo.lib.gl.town.street.StreetLocation
import yo.lib.gl.town.train.GoodsVan
import yo.lib.gl.town.train.SteamerLocomotive
import yo.lib.gl.town.train.Train
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.stub.AppdataServerStub

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "xhdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenOrganizerTest {
    private val appdataServer = AppdataServerStub()

    @After
    fun tearDown() {
        appdataServer.close()
        System.clearProperty("yo.appdataServerUrl")
        DateTimeUtil.setOverrideDate(0)
    }

    /**
     * From the main screen: the landscape button opens the organizer for its result, the
     * window paused under it; the landscape picked there (the town, its season art from the app's
     * data server) is shown in the window, after a reset to home, and is loaded once. Opened while
     * one of the user's landscapes is shown, it lists all of the user's landscapes with Add....
     * At night the town's lit windows, whose people and cats come from its season art, file no
     * crash report either, and its New Year tree stands (December 15); nor do the station's
     * windows, and a train called there by a tap on the weathercock comes on screen, its vans
     * touching, leaves by the far border and the next comes after its delay (set near each border,
     * the train moves by its own ticks), and now and then a goods train comes instead; by a calm
     * dry day a balloon (its art in the season art) rises over the station. A walked dog leaves the
     * town at its walk's end.
     */
    @Test
    fun landscapePickedInTheOrganizerIsShownInTheWindow() = MainScreen().use { screen ->
        System.setProperty("yo.appdataServerUrl", appdataServer.url)
        appdataServer.putFolder(File("stubs/yo/stub/appdata"))
        // Night, and the windows' own debug switch: their people come at once, not in up to 2 minutes.
        DateTimeUtil.setOverrideDate(DateTimeUtil.makeDate(2037, 12, 15, 22, 0))
        ClassicWindowBox::class.java.getDeclaredField("DEBUG").apply { isAccessible = true }.set(null, true)
        screen.loadModel()
        val calm = """{"provider":{"id":"metar"},"updateTime":{"value":"${DateTimeUtil.formatDateTime(DateTimeUtil.now())}"},"wind":{"speed":{"value":"1"}}}"""
        screen.server.putWeather(YoModel.locationManager.createWeatherRequest(YoModel.locationManager.resolveHomeId(), "current").locationId, "current", calm)
        // Home shows one of the user's three landscapes.
        StorageSettings.setEnabled(false)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val ids = listOf("Beach", "Garden", "Hill").map(::userLandscape)
        LocationInfoCollection.get(YoModel.locationManager.resolveHomeId()).apply { setLandscapeId(ids[1]); apply() }
        screen.start()
        // A reset to home keeps the home that is shown ("#home"): nothing is selected again.
        screen.win.resetToHome()
        screen.onGl { }
        assertEquals("#home", YoModel.locationManager.getSelectedId())
        val shown = screen.onGl { screen.win.glView.getScreen()?.landscape?.info?.id }

        // The button's tap reaches it on the GL thread; the organizer opens on the main thread.
        tap(screen.win.glThread, checkNotNull(screen.win.glView.getScreen()).header.secondaryButton, screen::waitFor)
        screen.waitFor { shadowOf(screen.activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(LandscapeOrganizerActivity::class.java.name, request.intent.component!!.className)
        assertEquals(listOf(ids[1], ids[1]), listOf(shown, request.intent.getStringExtra("selectedLandscapeId")))
        assertTrue(screen.win.hasNativeWindow)
        // The organizer (its info loaded) lists all of the user's landscapes with Add..., not that
        // one and two empty slots.
        val list = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java, request.intent).setup().get().findViewById<RecyclerView>(R.id.categories_list)
        val mine = { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.title)?.text?.toString() == "My landscapes" } }
        screen.waitFor { mine()?.findViewById<View>(R.id.add_button)?.visibility == View.VISIBLE }
        assertEquals(3, mine()!!.findViewById<RecyclerView>(R.id.list).childCount)

        // The organizer's answer, as it finishes on a tap on the Town card.
        ShadowLog.clear()
        val result = Intent().also { LandscapeSelection("com.yowindow.town", "native").putLandscapeExtras(it) }
        shadowOf(screen.activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        screen.waitFor { screen.onGl { screen.win.glView.getScreen()?.landscape?.info?.id } == "com.yowindow.town" }
        assertFalse(screen.win.hasNativeWindow)
        val night = System.currentTimeMillis() + 3000
        screen.waitFor { System.currentTimeMillis() > night }
        // Its lit windows' boxes have their window's size (36x44 in the placeholder art, tall enough for a figure to show), not 0x0
        val boxes = screen.onGl { windowBoxes(screen.win.glView.getScreen()!!.landscape!!).map { "${it.width}x${it.height}" }.takeIf { it.isNotEmpty() } }
        assertEquals(setOf("36.0x44.0"), boxes.toSet())
        // Its New Year tree (the garlands are up from December 1) shows its art, not an empty container
        val tree = screen.onGl { (screen.win.glView.getScreen()!!.landscape as TownLandscape).welriVex.container.getChildByNameOrNull("newyearTree") as? DisplayObjectContainer }
        assertTrue(screen.onGl { tree.isVisible && tree.children.any { it is TextureSprite && DisplayUtil.getWidthOf(it) > 0 } })
        // Its walkers stand on its streets' ground, between the art's far (1061) and near (1179) ground lines, not up in the sky at y 0
        val townWalkers = screen.onGl { (screen.win.glView.getScreen()!!.landscape as TownLandscape).welriVex.container.children.filterIsInstance<Man>().map { it.y } }
        assertTrue("$townWalkers", townWalkers.isNotEmpty() && townWalkers.all { it in 1061 * 1.0666667f..1179 * 1.0666667f })
        // and walk along them by the landscape's ticks: one of them is soon elsewhere
        val walkerXs = screen.onGl { (screen.win.glView.getScreen()!!.landscape as TownLandscape).welriVex.container.children.filterIsInstance<Man>().associateWith { it.x } }
        screen.waitFor { screen.onGl { walkerXs.any { (man, x) -> abs(man.x - x) > 5 } } }
        // A newcomer sent to a door comes out of it onto the street, and the door is free again
        val life = screen.onGl { (screen.win.glView.getScreen()!!.landscape as TownLandscape).welriVex }
        val door = screen.onGl { life.entranceLocations.first { !it.isBusy() } }
        val newcomer = screen.onGl { life.menController.createRandomMan().also { door.spawn(it) } }
        screen.waitFor { screen.onGl { newcomer.parent === life.container && !door.isBusy() } }
        // A car sent to a door for a pick-up starts off screen at its lane's entrance and drives toward the door, not away from it
        val pickUp = screen.onGl { life.gateLocations.filterIsInstance<StreetDoorLocation>().first() }
        val car = screen.onGl { life.carsController!!.factory.randomise().also { it.setStreetLocation(StreetLocation().apply { lane = pickUp.carStreet.lanes[0]; anchor = 1 }) } }
        assertTrue("car x ${car.x} dir ${car.direction}, door x ${pickUp.x}", (pickUp.x - car.x) * car.directionSign > 0)
        // A walked dog, set at its walk's end, leaves the town with its walk, not left off screen for good
        val dog = screen.onGl { life.container.children.toSet().let { old -> life.dogWalkersController!!.spawn(false); life.container.children.filterIsInstance<Dog>().single { it !in old } } }
        val walk = dog.script as CreatureWalkBehavior
        screen.onGl { dog.worldX = walk.targetX + DirectionMath.getDirectionSign(dog.direction) }
        screen.waitFor { walk.isFinished }
        assertTrue(screen.onGl { dog.parent == null && dog.isDisposed })
        // One load of the town: its art is not downloaded twice at once (a crash report)
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("YoPrint").filter { it.msg == "crash report" }.map { "${it.throwable}" })

        // The station picked for home at night: its windows' people and a train; then by day a balloon.
        LocationInfoCollection.get(YoModel.locationManager.resolveHomeId()).apply { setLandscapeId("com.yowindow.station"); apply() }
        YoModel.locationManager.apply()
        val station = { screen.win.glView.getScreen()?.landscape as? StreetLandscape }
        screen.waitFor { screen.onGl { station()?.balloons?.isAttached } == true }
        // Its 11 lit boxes too; a figure passing a lit one shows in it (its top inside the box, its foot under the sill).
        val lit = screen.onGl { windowBoxes(station()!!) }
        assertEquals(List(11) { "36.0x44.0" }, lit.map { "${it.width}x${it.height}" })
        val passing = { lit.firstNotNullOfOrNull { b -> b.children.firstOrNull { it.name.orEmpty().endsWith("Profile") }?.let { b to it } } }
        // Their rooms' lights on (the lights' own debug switch): at 22:00 a room's light is on only
        // while its people are awake and in, so none of them might be for the whole wait.
        screen.onGl { lit.forEach { (WindowBox::class.java.getDeclaredField("myWindow").apply { isAccessible = true }.get(it) as Window).room.light.apply { debugOn = true; update() } } }
        screen.waitFor { screen.onGl { passing() } != null }
        val (top, foot, sill) = screen.onGl { passing()!!.let { (b, f) -> listOf(f.y - DisplayUtil.getHeightOf(f), f.y, b.height) } }
        assertTrue("figure top $top, foot $foot, box $sill", top in 0f..sill - 1f && foot > sill)
        // The weathercock's train: set just off the land's near edge, it comes on screen by its own
        // ticks; set its length short of the far border, it leaves by it (onExit), and the next
        // comes after its delay.
        val trains = station()!!.trainsPart
        val train = { TrainsPart::class.java.getDeclaredField("train").apply { isAccessible = true }.get(trains) as Train? }
        // The user taps the weathercock on house3's roof (not the barber's scissors at its foot).
        tap(screen.win.glThread, station()!!.houseLine.getHouseThree().container.getChildByName("cock"), screen::waitFor)
        val called = screen.onGl { train() }
        val land = trains.view.landWidth.toFloat()
        screen.onGl { called.x = called.x.coerceIn(-10f, land + 10f) }
        screen.waitFor { screen.onGl { called.x in 0f..land } }
        // On the rails, at the art's size.
        assertEquals(listOf(trains.container.parent!!.getChildByNameOrNull("rails")!!.y, 1f), screen.onGl { listOf(called.y, abs(called.scaleX)) })
        // Its vans touch, each where the one ahead ends (the art drawn at the landscape's vectorScale, as their couplings are), not 31 and 23 units apart.
        val spans = screen.onGl { called.getContainer()!!.children.map { van -> artXs(van, called).let { it.min()..it.max() } } }
        assertTrue("$spans", spans.zipWithNext().all { (a, b) -> abs(b.start - a.endInclusive) <= 1f })
        val length = Train::class.java.getDeclaredField("endX").apply { isAccessible = true }.getFloat(called)
        screen.onGl { called.x = (if (called.directionSign > 0) called.rightBorderX else called.leftBorderX) + called.directionSign * (length - 10) }
        screen.waitFor { screen.onGl { train() == null } }
        screen.onGl { TrainsPart::class.java.getDeclaredField("delayMs").apply { isAccessible = true }.set(trains, 1000L) }
        screen.waitFor { screen.onGl { train() != null } }
        // Now and then a goods train comes instead (trains called till one does): a steam locomotive, its smoke and steam by it, and goods vans each loaded with a kind GoodsVan randomises, touching; the scissors start it.
        val goods = screen.onGl { train()?.takeIf { it.type == "goods" } ?: run { trains.prepareForShot(); null } }
        val kinds = setOf("openContainer", "wood", "tank", "ntv", "container", "barrels")
        assertTrue("${goods.getContainer()!!.children}", screen.onGl { goods.getContainer()!!.children.let { v -> v[0] is SteamerLocomotive && v.drop(1).all { it is GoodsVan && it.type in kinds } } && listOf("smokePuffContainer", "steamPuffContainer").all { goods.parent!!.getChildByNameOrNull(it) != null } })
        val goodsSpans = screen.onGl { goods.getContainer()!!.children.map { van -> artXs(van, goods).let { it.min()..it.max() } } }
        assertTrue("$goodsSpans", goodsSpans.zipWithNext().all { (a, b) -> abs(b.start - a.endInclusive) <= 1f })
        val goodsX = screen.onGl { trains.onScissorsTap(); goods.x }
        screen.waitFor { screen.onGl { goods.x != goodsX } }
        DateTimeUtil.setOverrideDate(DateTimeUtil.makeDate(2037, 12, 16, 12, 0))
        screen.waitFor { screen.onGl { station()!!.context.isNight() } == false }
        // By day its walkers stand on the street's ground (the art's 1163..1170 for the street's depths) at about their art's size, not at y 0 and scale 0.009
        val walkers = screen.onGl { station()!!.welriVex.container.children.filterIsInstance<Man>().map { listOf(it.y, abs(it.scaleY)) } }
        assertTrue("$walkers", walkers.isNotEmpty() && walkers.all { (y, s) -> y in 1162.5f * 1.0666667f..1171 * 1.0666667f && s in 0.9f..1.2f })
        // Its delay cut while it waits (a tick while the day's weather reloads puts off the balloon again)
        val delay = BalloonsPart::class.java.getDeclaredField("delayMs").apply { isAccessible = true }
        screen.waitFor { screen.onGl { delay.set(station()!!.balloons, 0L); station()!!.balloons.container.children.any { it.name == "BalloonSymbol" } } }
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("YoPrint").filter { it.msg == "crash report" }.map { "${it.throwable}" })
    }

    /** The x of the edges of [dob]'s art (its sprites, not its people) in [space]. */
    private fun artXs(dob: DisplayObject, space: DisplayObject): List<Float> = when {
        !dob.isVisible || dob is Man -> emptyList()
        dob is TextureSprite -> listOf(0f, DisplayUtil.getWidthOf(dob)).map { space.globalToLocal(dob.localToGlobal(Point3(it, 0f))).x }
        else -> (dob as? DisplayObjectContainer)?.children?.flatMap { artXs(it, space) }.orEmpty()
    }

    private fun windowBoxes(dob: DisplayObject): List<ClassicWindowBox> =
        if (dob is ClassicWindowBox) listOf(dob) else (dob as? DisplayObjectContainer)?.children?.flatMap(::windowBoxes).orEmpty()

    /** A photo landscape of the user's (manifest, photo, sky mask) in their folder; its id. */
    private fun userLandscape(name: String): String {
        val file = File(FileLandscapeRepository.resolveDirForType(1), "$name.yla").apply { parentFile!!.mkdirs() }
        val mask = BufferedImage(80, 60, BufferedImage.TYPE_INT_ARGB).apply { for (x in 0 until 80) setRGB(x, 0, -65536) }
        ZipOutputStream(file.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("landscape.ywlj"))
            zip.write("""{"name":"$name","type":"picture","horizonLevel":30}""".toByteArray())
            zip.putNextEntry(ZipEntry("photo.jpg"))
            ImageIO.write(BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", zip)
            zip.putNextEntry(ZipEntry("mask.png"))
            ImageIO.write(mask, "png", zip)
        }
        return Uri.fromFile(file).toString()
    }
}
