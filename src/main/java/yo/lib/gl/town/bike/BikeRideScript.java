/*
 * Script for a man riding a bike. Each tick it moves him along x by his vx, spins the bike's
 * "shatun" child while he is pedalling, and can flip between pedalling and coasting on a random
 * timer. When a target x has been set, it stops him exactly there and finishes once he passes it.
 * On a normal finish he can no longer be dragged sideways and is reported as exited.
 */
package yo.lib.gl.town.bike;

import random.RandomUtils;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBody;
import yo.lib.gl.town.man.ManScript;

public class BikeRideScript extends ManScript {
    private Bike myBike;
    private boolean myIsCycling = true;
    private float myShatunRotationSpeed = 1.0f;
    private DisplayObject myShatun;
    private float myTargetX = Float.NaN;
    private float myCycleTimer = -1.0f;

    public BikeRideScript(Man man, Bike bike) {
        super(man);
        this.myBike = bike;
    }

    @Override
    protected void doStart() {
        this.man.setCanDragHorizontally(true);
        this.myShatun = this.myBike.getMc().getChildByNameOrNull("shatun");
        ((ManBody) this.man.getBody()).startAnimation();
        updateBodyPlay();
        // With 80% chance, and only if his speed exceeds the product, which is zero here, the
        // pedal/coast timer is started; otherwise he pedals for the whole ride.
        if (Math.random() < 0.8d && this.man.getSpeed() > this.man.vectorScale * 0.0f * this.man.getScale()) {
            scheduleCycleTimer();
        }
    }

    @Override
    protected void doPlay(boolean value) {
        if (!this.creature.isDisposed()) {
            updateBodyPlay();
        }
    }

    private void updateBodyPlay() {
        // Leg animation runs only while the script plays and he is pedalling, so coasting freezes
        // the body.
        this.creature.getBody().setPlay(isPlay() && this.myIsCycling);
    }

    @Override
    protected void doTick(long timeDelta) {
        // timeDelta is in milliseconds, the same unit as the cycle timer, and vx is applied per
        // millisecond.
        this.creature.setWorldX(this.creature.getWorldX() + (this.creature.vx * ((float) timeDelta)));
        if (this.myIsCycling) {
            this.myShatun.setRotation(this.myShatun.getRotation() + (this.myBike.shatunRotationSpeed * ((float) timeDelta)));
        }
        // -1 means no timer is pending.
        if (this.myCycleTimer != -1.0f) {
            this.myCycleTimer -= (float) timeDelta;
            if (this.myCycleTimer < 0.0f) {
                ManBody body = (ManBody) this.man.getBody();
                // Pedalling and coasting keep alternating, each phase lasting 2000–8000 ms,
                // because every expiry schedules the next one.
                this.myIsCycling = !this.myIsCycling;
                updateBodyPlay();
                scheduleCycleTimer();
            }
        }
        // NaN means no target was set.
        if (!Float.isNaN(this.myTargetX)) {
            float x;
            // Direction 1 finishes when x drops below the target: with target 100, a step from 103
            // to 98 snaps him back to 100 and finishes.
            if (this.creature.getDirection() == 1) {
                x = this.myTargetX;
                if (this.creature.getWorldX() < x) {
                    this.creature.setWorldX(x);
                    finish();
                }
            } else {
                x = this.myTargetX;
                if (this.creature.getWorldX() > x) {
                    this.creature.setWorldX(x);
                    finish();
                }
            }
        }
    }

    @Override
    protected void doFinish() {
        // A cancelled ride leaves the drag flag set and does not report the man as exited.
        if (!this.isCancelled()) {
            this.man.setCanDragHorizontally(false);
            this.man.exited();
        }
    }

    private void scheduleCycleTimer() {
        if (this.myIsCycling) {
            this.myCycleTimer = RandomUtils.randomRange(2.0f, 8.0f) * 1000.0f;
        } else {
            this.myCycleTimer = RandomUtils.randomRange(2.0f, 8.0f) * 1000.0f;
        }
    }

    public void setTargetX(float targetX) {
        this.myTargetX = targetX;
    }
}
