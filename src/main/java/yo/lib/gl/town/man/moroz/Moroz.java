/*
 * A gentleman figure that throws a burst of gifts each time it is tapped. It owns one gift
 * particle host, advances it after its own tick, and drops or disposes the host's container when
 * it exits or is disposed.
 */
package yo.lib.gl.town.man.moroz;

import rs.lib.mp.pixi.DisplayEvent;

import yo.lib.gl.town.creature.StreetCreatureContext;
import yo.lib.gl.town.man.Gentleman;

public class Moroz extends Gentleman {

    private GiftParticleHost myParticleHost;

    public Moroz(StreetCreatureContext sccx) {
        super(sccx);
        // Sets the inherited flags for profile projection and turns off the big variant.
        profileProjection = true;
        canBeBig = false;
        myParticleHost = new GiftParticleHost(this);
    }

    @Override
    protected void doDispose() {
        myParticleHost.dispose();
        super.doDispose();
    }

    @Override
    public void doExited() {
        super.doExited();
        myParticleHost.dropParticleContainer();
    }

    @Override
    protected void doTap(DisplayEvent e) {
        super.doTap(e);
        launchGifts();
    }

    @Override
    public void tick(long dt) {
        super.tick(dt);
        myParticleHost.tick(dt);
    }


    @Override
    protected boolean doNeedUmbrellaHand() {
        // The umbrella hand is needed only while the role is MOROZ.
        return role == MOROZ;
    }

    public GiftParticleHost getParticleHost() {
        return myParticleHost;
    }

    public void launchGifts() {
        myParticleHost.launchGifts();
    }
}
