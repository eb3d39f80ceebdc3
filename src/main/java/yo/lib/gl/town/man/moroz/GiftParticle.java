/*
 * Simulates one thrown gift sprite in 2D: gravity while above its ground line, friction and
 * bouncing on the ground, and spin tied to horizontal speed. Each tick integrates speeds and
 * position in milliseconds, then writes x, y and rotation to the display object. start and stop
 * register and unregister the particle with its host. The host's tick drives tick, and stop is
 * called from inside tick once both speeds settle to zero.
 */
package yo.lib.gl.town.man.moroz;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

public class GiftParticle {

    private static long ourId;
    public float x = 0;
    public float y = 0;
    public float xSpeed = 0;
    public float ySpeed = 0;

    public float rotation = 0;
    public float elasticity = 0.4f;
    public float stripeRotation = 0;
    public float stripeRotationSpeed = 0.6f;
    public float yGround = 0;
    public boolean box = false;
    public boolean stripe = false;
    public boolean running = false;

    /**
     * Gives each particle a unique display name suffix taken from a shared counter.
     */
    private long myId = ourId++;
    private GiftParticleHost myHost;
    private float myStartScaleX;
    private float myStartScaleY;

    protected DisplayObject myMc;

    public GiftParticle(GiftParticleHost host, DisplayObjectContainer mc) {
        myHost = host;
        myMc = mc;
        mc.name = "particle-" + myId;
        mc.setInteractive(false);
    }

    public void start() {
        running = true;
        myStartScaleX = myMc.getScaleX();
        myStartScaleY = myMc.getScaleY();
        myHost.particleStarted(this);
    }

    public void stop() {
        myHost.particleStopped(this);
        running = false;
    }

    public void tick(long dt) {
        float ay = 0;
        float ax = 0;

        // Caps the step at 50 ms so a long frame cannot throw the particle far past the ground.
        if (dt > 50) {
            dt = 50;
        }

        if (y < yGround) {
            ay = myHost.groundAcceleration * myHost.scale;
        }

        // ground friction
        if (y == yGround && xSpeed != 0) {
            // Deceleration proportional to speed; if one step would reverse the sign of xSpeed,
            // the particle is stopped instead of sliding back.
            ax = -1.5f * xSpeed / 1000;
            if ((xSpeed + ax * dt) * (xSpeed) < 0) {
                xSpeed = 0;
                ax = 0;
            }
        }
        xSpeed += ax * dt;
        if ((ySpeed + ay * dt) * (ySpeed) == -1) {
            ay = 0;
        }
        // Drops gravity for a step that would carry the particle below the ground line.
        if ((ySpeed + ay * dt) * dt + y > yGround) {
            ay = 0;
        }
        ySpeed += ay * dt;
        x += xSpeed * dt;
        y += ySpeed * dt;
        // Bounce: snap to the ground, keep 75% of horizontal speed and reverse vertical speed
        // scaled by elasticity; a small rebound counts as resting.
        if (ySpeed > 0 && y > yGround) {
            y = yGround;
            xSpeed *= 0.75;
            ySpeed *= -1 * elasticity;
            if (Math.abs(ySpeed) < myHost.scale * 0.01f) {
                ySpeed = 0;
                if (xSpeed == 0) {
                    stop();
                    return;
                }
            }
        }
        // Thresholds scale with the host scale, so larger scenes settle at proportionally larger
        // speeds.
        if (Math.abs(xSpeed) < myHost.scale * 0.005f) {
            xSpeed = 0;
            if (ySpeed == 0) {
                stop();
                return;
            }
        }

        // rotation
        float maxrotspeed = 0.0055f;
        float rotspeed = 0.15f * xSpeed / myHost.scale;
        // A slow-rolling box keeps turning at the minimum speed until its rotation wraps past 0 or
        // 2π, then it rests at exactly 0, so boxes settle upright.
        if (box && xSpeed != 0 && Math.abs(rotspeed) < maxrotspeed) {
            rotspeed = 0;
            if (rotation != 0) {
                float sign = xSpeed > 0 ? 1 : -1;
                float newrot = rotation + sign * maxrotspeed * dt;
                if ((sign > 0 && newrot > 2 * Math.PI) || (sign < 0 && newrot < 0)) {
                    rotation = 0;
                } else {
                    rotspeed = sign * maxrotspeed;
                }
            }
        }
        // Adding 2π before the modulo keeps the result in [0, 2π) for small negative steps.
        rotation = (float) ((rotation + rotspeed * dt + 2 * Math.PI) % (2 * Math.PI));

        // display
        myMc.setX(x);
        myMc.setY(y);
        myMc.setRotation(rotation);
    }

    public DisplayObject getMc() {
        return myMc;
    }

}
