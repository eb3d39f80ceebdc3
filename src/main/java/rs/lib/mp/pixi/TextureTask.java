package rs.lib.mp.pixi;

import rs.lib.mp.task.CompositeTask;

/**
 * A task that ends with a texture: it may be handed the texture to fill, or create it. A texture
 * keeps a Factory to build the task again when it must be loaded anew.
 */
public abstract class TextureTask extends CompositeTask {

    public abstract static class Factory {
        public abstract TextureTask create();
    }

    private Texture texture;
    private int priority = 1;

    /** The load priority that the task hands to the loads it starts. */
    public int getPriority() {
        return priority;
    }

    public void setPriority(int value) {
        priority = value;
    }

    public Texture getTexture() {
        return texture;
    }

    public void setTexture(Texture value) {
        texture = value;
    }

    /** The texture that the task ended with. */
    public Texture getResult() {
        return texture;
    }

    /** The loaded texture; as requireTexture. */
    public Texture texture() {
        return requireTexture();
    }

    public Texture requireTexture() {
        if (texture == null) throw new IllegalStateException("texture is null, name=" + getName());
        return texture;
    }
}
