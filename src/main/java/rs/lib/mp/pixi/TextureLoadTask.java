package rs.lib.mp.pixi;

import android.opengl.GLES20;

import app.core2.AppContext;
import app.device.FbDisplayObject;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import kotlin.Unit;
import kotlin.io.ByteStreamsKt;

/**
 * A task that loads a texture. Built with a renderer and a path, it loads the image path + ".png"
 * (and its sprite tree, where path + ".bin" describes one);
 * subclasses (such as the bitmap loader) load their source themselves. The texture's GL target,
 * extra height, tint and sampling are set here before the load starts. Written in Java so that
 * Kotlin callers may use both task.texture and task.getTexture().
 */
public class TextureLoadTask extends TextureTask {
    protected MpPixiRenderer renderer;
    protected String path;
    private int priority = 1;
    private int loadMode = -1;
    private boolean useMipmaps;
    private boolean blackTint;
    private int target = GLES20.GL_TEXTURE_2D;
    private int extraHeight = -1;
    /** The sprite tree cut from the loaded texture, when the loader builds one. */
    private SpriteTree spriteTree;

    public TextureLoadTask() {
    }

    public TextureLoadTask(MpPixiRenderer renderer) {
        this.renderer = renderer;
    }

    public TextureLoadTask(MpPixiRenderer renderer, String path, int priority) {
        this.renderer = renderer;
        this.path = path;
        this.priority = priority;
        setName(path);
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int value) {
        priority = value;
    }

    /** The size the image is loaded at, -1 for its own size. */
    public int getLoadMode() {
        return loadMode;
    }

    public void setLoadMode(int value) {
        loadMode = value;
    }

    public boolean isUseMipmaps() {
        return useMipmaps;
    }

    public void setUseMipmaps(boolean value) {
        useMipmaps = value;
    }

    /** A black tint loads the image's alpha over black instead of white. */
    public boolean isBlackTint() {
        return blackTint;
    }

    public void setBlackTint(boolean value) {
        blackTint = value;
    }

    public int getTarget() {
        return target;
    }

    public void setTarget(int value) {
        target = value;
    }

    public SpriteTree getSpriteTree() {
        return spriteTree;
    }

    /** The sprite tree once loaded, under the name the season books read it by. */
    public SpriteTree getLoadedTree() {
        return spriteTree;
    }

    public void setSpriteTree(SpriteTree value) {
        spriteTree = value;
    }

    public int getExtraHeight() {
        return extraHeight;
    }

    public void setExtraHeight(int value) {
        extraHeight = value;
    }

    @Override
    protected void doInit() {
        if (renderer == null || path == null) return;
        final TextureLoadTask loader = LoaderFactory.INSTANCE.createLoaderForPath(renderer, path + ".png", getTexture());
        loader.setPriority(priority);
        loader.setLoadMode(loadMode);
        loader.setUseMipmaps(useMipmaps);
        loader.setBlackTint(blackTint);
        loader.setTarget(target);
        loader.setExtraHeight(extraHeight);
        loader.onFinishSignal.addFunction(e -> {
            if (loader.isSuccess()) {
                setTexture(loader.getTexture());
                // The image's sprite tree, where its description path.bin lies beside it.
                byte[] tree = readTree(path + ".bin");
                if (tree != null) spriteTree = new SpriteTree(loader.getTexture(), FbDisplayObject.Companion.parse(tree));
            }
            return Unit.INSTANCE;
        });
        add(loader);
    }

    private static byte[] readTree(String binPath) {
        String name = binPath.startsWith("assets://") ? binPath.substring(9) : binPath;
        try (InputStream in = name.startsWith("/") ? new FileInputStream(name) : AppContext.INSTANCE.getContext().getAssets().open(name)) {
            return ByteStreamsKt.readBytes(in);
        } catch (IOException e) {
            return null;
        }
    }
}
