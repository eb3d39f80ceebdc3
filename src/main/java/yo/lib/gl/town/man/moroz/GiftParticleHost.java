/*
 * Spawns bursts of gift boxes, stripes and stars from a Moroz figure and advances them each frame.
 * launchGifts creates or reuses a container placed just after Moroz among its parent's children,
 * converts Moroz's origin into that container's space, and starts a randomly sized and typed batch
 * of particles there. Particles add themselves to the active list on start and remove themselves
 * on stop. tick advances only the active particles. The container reference is dropped on dispose
 * or exit, so the next launch builds a fresh one.
 */
package yo.lib.gl.town.man.moroz;

import random.RandomUtils;

import java.util.ArrayList;

import rs.lib.mp.gl.actor.Actor2d;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Point3;

import yo.lib.gl.stage.landscape.ParticleManager;

public class GiftParticleHost {

    private static final int RANDOM = 1;
    private static final int STARS = 2;
    private final static int STAR_YELLOW = 0xFFE868;
    /**
     * Read in pairs: an even index is a body colour and the next index is its ribbon colour, so
     * the length must stay even.
     */
    private static final int[] GIFT_BOX_COLORS = {
            0x11C4FF, 0x84E1FF, 0xFF7BB9, 0xFFCCC7, 0x73DC4A, 0x9AEF79, 0xFFA500, 0xFFCA68, 0xFEE558,
            0xFFF5C0, 0xffffff, 0xDC6262
    };
    private static int ourContainerId = 0;

    private Moroz myMoroz;
    private ArrayList<GiftParticle> myParticles = new ArrayList();
    private Point3 myTempPoint = new Point3();
    private DisplayObjectContainer myParticleContainer;

    /**
     * Gravity in units per ms², 0.02 squared, or 0.0004, scaled by the host scale.
     */
    public float groundAcceleration = (float) Math.pow(0.02f, 2);
    public float scale;
    public ParticleManager particleManager;

    public GiftParticleHost(Moroz moroz) {
        myMoroz = moroz;
        scale = 1;
    }

    private GiftParticle randomiseGiftBox() {
        DisplayObjectContainer mc = (DisplayObjectContainer) myMoroz.getWelriVex().getActorsSpriteTree().createByKey("GiftBox");
        DisplayObject ribbonMc = mc.getChildByNameOrNull("ribbon");
        DisplayObject bodyMc = mc.getChildByNameOrNull("body");

        int[] colors = GIFT_BOX_COLORS;
        // Picks an even index, for example random 0.99 gives floor(5.94) = 5, so index 10 for the
        // body and 11 for the ribbon.
        int bodyColorIndex = (int) (2 * Math.floor(Math.random() * colors.length / 2));
        bodyMc.setColor(colors[bodyColorIndex]);
        ribbonMc.setColor(colors[bodyColorIndex + 1]);
        float scale =  (float) ((0.4 + Math.random() * 0.4) * myMoroz.getScale());
        mc.setScaleX(scale);
        mc.setScaleY(scale);

        GiftParticle result = new GiftParticle(this, mc);
        result.box = true;
        // The random term is multiplied by zero, so box elasticity is always 0.4.
        result.elasticity = (float) (0.4 + Math.random() * 0);

        return result;
    }

    private GiftParticle randomiseGiftStar() {
        DisplayObjectContainer mc = (DisplayObjectContainer) myMoroz.getWelriVex().getActorsSpriteTree().createByKey("GiftStar");
        mc.setColor(STAR_YELLOW);
        double scale = 0.3 + Math.random() * 0.4;
        scale *= myMoroz.getScale();
        mc.setScaleX((float) scale);
        mc.setScaleY((float) scale);

        GiftParticle result = new GiftParticle(this, mc);
        result.box = false;
        result.elasticity = (float) (0.4 + Math.random() * 0.1);

        return result;
    }

    private GiftParticle randomiseGiftStripe() {
        DisplayObjectContainer mc = (DisplayObjectContainer) myMoroz.getWelriVex().getActorsSpriteTree().createByKey("GiftStripe");
        int[] colors = GIFT_BOX_COLORS;
        int color = RandomUtils.randomItem(colors);
        mc.setColor(color);

        double scale = 0.3 + Math.random() * 0.2;
        scale *= myMoroz.getScale();
        mc.setScaleX((float) scale);
        mc.setScaleY((float) scale);

        GiftParticle result = new GiftParticle(this, mc);
        result.stripe = true;
        result.elasticity = 0.2f;
        result.stripeRotationSpeed = 0;

        return result;
    }

    /**
     * Only clears the reference; the container itself is not removed from its parent here.
     */
    public void dispose() {
        if (myParticleContainer != null) {
            myParticleContainer = null;
        }
    }

    public void launchGifts() {

        // A new container is needed on first launch or after it was detached from the display
        // tree.
        if (myParticleContainer == null || myParticleContainer.parent == null) {
            DisplayObjectContainer parent = myMoroz.parent;
            int momIndex = parent.getChildren().indexOf(myMoroz);
            myParticleContainer = new DisplayObjectContainer();
            myParticleContainer.name = "particleContainer";
            float z = myMoroz.getWorldZ() + 1;
            if (momIndex < parent.getChildren().size() - 1) {
                DisplayObject next = parent.getChildAt(momIndex + 1);
                float nextZ = Actor2d.getDobZ(next);
                if (!Float.isNaN(nextZ)) {
                    // Pseudo-Z halfway to the next sibling keeps gifts drawn between Moroz and
                    // what follows, for example Moroz 10 and next 14 gives 12; if Moroz is last or
                    // the next Z is NaN, Z + 1 is used.
                    z = myMoroz.getWorldZ() + (nextZ - myMoroz.getWorldZ()) / 2;
                }
            }
            myParticleContainer.setPseudoZ(z);
            parent.addChildAt(myParticleContainer, momIndex + 1);
        }

        myTempPoint.x = 0;
        myTempPoint.y = 0;
        // The launch point is Moroz's local origin re-expressed in the particle container's
        // coordinates.
        Point3 p = myMoroz.localToGlobal(myTempPoint);
        p = myParticleContainer.globalToLocal(p);

        // Particle speeds, gravity and rest thresholds all scale with this value, so a larger
        // Moroz throws gifts proportionally further.
        scale = (myMoroz.getScale() * myMoroz.vectorScale) / 0.35f;
        int count = 20;
        int randomCount = RandomUtils.randomInt(8, count);
        int launcherType = RANDOM;
        if (Math.random() < 0.1) {
            launcherType = STARS;
        }
        float speedScale = (float) (0.8 + Math.random() * 0.4);
        // In 10% of launches gifts fly at 1.5× speed with 20 of them. Otherwise, about 5% of the
        // remainder give 2.5× speed with 28 gifts. The rest use the random 0.8–1.2 scale and the
        // random count of 8 to 20.
        if (Math.random() < 0.1) {
            speedScale = 1.5f;
        } else if (Math.random() < 0.05) {
            speedScale = 2.5f;
            count = 28;
        } else {
            count = randomCount;
        }
        GiftParticle particle = null;
        for (int i = 0; i < count; i++) {
            float speedAdd = 0;
            double r = (float) Math.random();
            if (launcherType == RANDOM) {
                // In a mixed burst about 30% are boxes, which get an extra 20 in horizontal speed,
                // 60% are stripes and 10% are stars.
                if (r < 0.3) {
                    particle = randomiseGiftBox();
                    speedAdd = 20;
                } else if (r < 0.9) {
                    particle = randomiseGiftStripe();
                    speedAdd = 0;
                } else {
                    particle = randomiseGiftStar();
                    speedAdd = 0;
                }
            } else if (launcherType == STARS) {
                particle = randomiseGiftStar();
            }

            particle.x = p.x;
            particle.y = p.y;
            // Horizontal speed in units per ms, for example speedAdd 20, random 0.5, speedScale 1
            // gives (20 + 25) / 1000 = 0.045, times scale, with a random direction.
            particle.xSpeed = (float) (((speedAdd + Math.random() * 50 * speedScale) / 1000) * scale);
            if (Math.random() < 0.5) {
                particle.xSpeed *= -1;
            }
            // Negative y is upward, so every particle starts rising at 0.15 to 0.35 units per ms
            // at speedScale 1.
            particle.ySpeed = (float) (-(150 + Math.random() * 200 * speedScale) / 1000 * scale);
            // Each particle lands up to 10 scaled units below the launch point, spreading gifts
            // over a strip of ground.
            particle.yGround = (float) (p.y + 10 * Math.random() * scale);
            particle.rotation = (float) (Math.random() * Math.PI * 2);
            myParticleContainer.addChild(particle.getMc());
            if (particleManager != null) {
                // Registering with the particle manager is optional and skipped when none is set.
                particleManager.add(particle.getMc());
            }
            particle.start();
        }
    }

    public void particleStopped(GiftParticle particle) {
        // Assumes the particle is in the list; a particle not in it gives index -1 and remove
        // throws.
        int index = myParticles.indexOf(particle);
        myParticles.remove(index);
    }

    /**
     * A particle that stops during its own tick removes itself, so the index and the cached size
     * are stepped back to avoid skipping the next particle.
     */
    public void tick(long dt) {
        int n = myParticles.size();
        for (int i = 0; i < n; i++) {
            GiftParticle particle = myParticles.get(i);
            // a stopped particle removes itself from the list
            particle.tick(dt);
            if (!particle.running) {
                i--;
                n--;
            }
        }
    }

    /**
     * Called when Moroz exits, so the next launch builds a new container.
     */
    public void dropParticleContainer() {
        myParticleContainer = null;
    }

    public void particleStarted(GiftParticle particle) {
        myParticles.add(particle);
    }
}
