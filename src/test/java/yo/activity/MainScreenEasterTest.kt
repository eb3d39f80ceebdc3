package yo.activity

import android.view.MotionEvent
import android.widget.TextView
import app.gl.ShadowHeadlessGles
import app.pelsaLix.PelsaLixBadge
import app.time.DateTimeUtil
import eggs.EggSprite
import input.TouchEvent
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point3
import yo.host.HostApplication
import yo.stub.AppdataServerStub

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class, qualifiers = "w540dp-h960dp-xhdpi", shadows = [ShadowHeadlessGles::class])
class MainScreenEasterTest {
    private val appdataServer = AppdataServerStub()

    @After
    fun tearDown() {
        appdataServer.close()
        System.clearProperty("yo.appdataServerUrl")
        DateTimeUtil.setOverrideDate(0)
    }

    /**
     * At Easter (5 Apr 2037): the egg hunt is on. The village shows under the HUD and the wait
     * screen goes; the hunt's badge, tapped through the stage, hints where the next egg is. The
     * village's own eggs 0 and 1 lie on its ground, inside the view; a tap finds egg 0: it goes,
     * the hunt misses 14, and it stays found when the village opens again. By day the town shows
     * its own egg 6 (the lamp's egg 7 shows at night), not the airport's egg 3; a tap finds egg 6
     * (13 missing), and it stays found when the town opens again; the airport's egg 3 is still
     * there.
     */
    @Test
    fun theEggHuntsBadgeAnswersATap() = MainScreen().use { screen ->
        DateTimeUtil.setOverrideDate(DateTimeUtil.makeDate(2037, 4, 5, 12))
        System.setProperty("yo.appdataServerUrl", appdataServer.url)
        appdataServer.putFolder(File("stubs/yo/stub/appdata"))
        screen.loadModel().start()
        screen.waitFor { screen.onGl { screen.win.glView.landscapeLoader.isReady() } }

        val at = screen.onGl {
            val badge = screen.win.glView.hud.eventBox.children.firstOrNull { it is PelsaLixBadge } as PelsaLixBadge?
            badge?.localToGlobal(Point3(badge.width / 2, badge.height / 2))
        }
        screen.win.glThread.post {
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                screen.win.glView.pixiStage.dispatchRsEvent(TouchEvent(MotionEvent.obtain(0, 0, action, at.x, at.y, 0), 0), 0)
            }
        }
        screen.waitFor {
            ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text == "Look for eggs in Village landscape"
        }

        val eggs = screen.onGl { eggsIn(screen.win.glView.pixiStage).takeIf { it.isNotEmpty() } }
        assertEquals(listOf("egg0", "egg1"), eggs.map { it.name })
        // Egg 0's shell (opposite corners) lies inside the view; the tap comes at its foot.
        val (corner, opposite, view) = screen.onGl {
            val stage = screen.win.glView.pixiStage
            listOf(eggs[0].localToGlobal(Point3(-12f, -32f)), eggs[0].localToGlobal(Point3(12f, 0f)), Point3(stage.width.toFloat(), stage.height.toFloat()))
        }
        assertTrue("egg0 $corner..$opposite in $view", listOf(corner, opposite).all { it.x in 0f..view.x && it.y in 0f..view.y })
        tap(screen.win.glThread, eggs[0], screen::waitFor)
        val model = screen.win.glView.hud.landscapeContext.pelsaLixModel
        screen.waitFor { model.getEgg(0).isFound() }
        assertEquals(listOf(false, 14), screen.onGl { listOf(eggs[0].isVisible, model.findMissingEggsCount()) })

        open(screen, "com.yowindow.town")
        val townEggs = screen.onGl { eggsIn(screen.win.glView.pixiStage).takeIf { it.isNotEmpty() } }
        assertEquals(listOf("egg6"), townEggs.map { it.name })
        tap(screen.win.glThread, townEggs[0], screen::waitFor)
        screen.waitFor { model.getEgg(6).isFound() }
        assertEquals(13, screen.onGl { model.findMissingEggsCount() })

        for ((id, eggsShown) in listOf(
            "com.yowindow.airport" to mapOf("egg3" to true),
            "com.yowindow.town" to mapOf("egg6" to false),
            "com.yowindow.village" to mapOf("egg0" to false, "egg1" to true),
        )) {
            open(screen, id)
            assertEquals(id, eggsShown, screen.onGl {
                eggsIn(screen.win.glView.pixiStage).takeIf { it.size == eggsShown.size }?.associate { it.name to it.isVisible }
            })
        }
    }

    private fun open(screen: MainScreen, id: String) {
        val task = screen.onGl { screen.win.loadLandscape(id, false) }
        screen.waitFor { task.isFinished }
        assertNull(task.error)
    }

    private fun eggsIn(dob: DisplayObject): List<EggSprite> =
        if (dob is EggSprite) listOf(dob) else (dob as? DisplayObjectContainer)?.children?.flatMap { eggsIn(it) } ?: emptyList()
}
