package rs.lib.mp.pixi;

import android.opengl.GLES20;
import java.nio.Buffer;

import app.render.GL;
import render.TextureData;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventSignal;

/**
 * A GL texture of a renderer: its size and pixel format, the pixels to upload, and the GL name
 * once uploaded. Written in Java so that Kotlin callers may use both texture.width and
 * texture.getWidth().
 */
public class Texture {
    /** Bit of the flags: build mipmaps and sample them. */
    public static final int FLAG_MIPMAPS = 8;

    private final TextureManager manager;
    private final int target;
    private int format = GLES20.GL_RGBA;
    private int type = GLES20.GL_UNSIGNED_BYTE;
    private int width;
    private int height;
    private int totalHeight;
    private int extraHeight = -1;
    private int bytesPerPixel = 4;
    private int filter;
    private int textureId;
    private String name;
    private String sourcePath;
    private String taskName;
    private TextureData data;
    private TextureTask.Factory loadTaskFactory;
    private boolean added;
    private boolean blackTint;
    private boolean flipped;
    private boolean loaded;
    private boolean disposed;
    private boolean dirty;
    private boolean lost;
    private float resolution = 1f;
    private int sizeIndex = -1;
    private int frameCount = 1;

    private final EventSignal<Event> onChange = new EventSignal<>();
    private final EventSignal<Event> reloadEvent = new EventSignal<>();

    public Texture(TextureManager manager, int target) {
        this.manager = manager;
        this.target = target;
    }

    public Texture(TextureManager manager, int target, int format, int type, int width, int height) {
        this(manager, target);
        this.format = format;
        this.type = type;
        this.width = width;
        this.height = height;
        this.totalHeight = height;
    }

    public Texture(TextureManager manager, int target, int format, int type, TextureData data, int flags) {
        this(manager, target);
        this.format = format;
        this.type = type;
        this.data = data;
        this.filter = flags;
    }

    public TextureManager getManager() {
        return manager;
    }

    /** The manager that holds this texture, for checks that it is registered. */
    public TextureManager getCache() {
        return manager;
    }

    public int getTarget() {
        return target;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int value) {
        format = value;
    }

    public int getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int value) {
        width = value;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int value) {
        height = value;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.totalHeight = height;
    }

    /** The height allocated in GL, at least the height of the pixels. */
    public int getTotalHeight() {
        return totalHeight;
    }

    public void setTotalHeight(int value) {
        totalHeight = value;
    }

    /** Height to allocate beyond the pixels, -1 for none. */
    public int getExtraHeight() {
        return extraHeight;
    }

    public void setExtraHeight(int value) {
        extraHeight = value;
    }

    public int getBytesPerPixel() {
        return bytesPerPixel;
    }

    public void setBytesPerPixel(int value) {
        bytesPerPixel = value;
    }

    public int getFilter() {
        return filter;
    }

    public void setFilter(int value) {
        filter = value;
    }

    public int getTextureId() {
        return textureId;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    /** The path of the file that the pixels came from, set by the atlas load. */
    public void setPath(String value) {
        sourcePath = value;
        if (name == null) name = value;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    /** Names the task that loads this texture, for reports on failed loads. */
    public void registerTaskName(String value) {
        taskName = value;
    }

    public String getTaskName() {
        return taskName;
    }

    public TextureData getData() {
        return data;
    }

    public void setData(TextureData value) {
        data = value;
    }

    public TextureTask.Factory getLoadTaskFactory() {
        return loadTaskFactory;
    }

    public void setLoadTaskFactory(TextureTask.Factory value) {
        loadTaskFactory = value;
    }

    public void setFactory(TextureTask.Factory value) {
        setLoadTaskFactory(value);
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean value) {
        added = value;
    }

    public boolean isBlackTint() {
        return blackTint;
    }

    public void setBlackTint(boolean value) {
        blackTint = value;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean value) {
        flipped = value;
    }

    /** The scale the pixels were made for; sprites of this texture take it as their scale. */
    public float getResolution() {
        return resolution;
    }

    public void setScale(float value) {
        resolution = value;
    }

    public int getSizeIndex() {
        return sizeIndex;
    }

    public void setSizeIndex(int value) {
        sizeIndex = value;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int value) {
        frameCount = value;
    }

    public EventSignal<Event> getOnChange() {
        return onChange;
    }

    public EventSignal<Event> getReloadEvent() {
        return reloadEvent;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isInitialized() {
        return textureId != 0;
    }

    public boolean isReady() {
        return loaded && !disposed;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public boolean isDirty() {
        return dirty;
    }

    /** Marks pixels changed in GL memory (e.g. glyphs drawn into it) since the last upload. */
    public void markDirty() {
        dirty = true;
    }

    /** Marks the pixels changed after drawing into the texture through a framebuffer. */
    public void invalidate() {
        markDirty();
    }

    public boolean isReloadable() {
        return false;
    }

    public int getByteSize() {
        return width * totalHeight * bytesPerPixel;
    }

    /** Sends the pixels to GL; false while there is nothing to send yet. */
    public boolean upload() {
        return uploadData(data);
    }

    protected boolean uploadData(TextureData data) {
        if (disposed) return false;
        int[] ids = new int[1];
        if (textureId == 0) {
            GLES20.glGenTextures(1, ids, 0);
            textureId = ids[0];
        }
        GLES20.glBindTexture(target, textureId);
        boolean mipmaps = (filter & FLAG_MIPMAPS) != 0;
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER,
            mipmaps ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        int allocatedHeight = Math.max(totalHeight, Math.max(height, extraHeight));
        Buffer pixels = data != null ? data.pixels() : null;
        if (pixels != null && allocatedHeight > height) {
            GLES20.glTexImage2D(target, 0, format, width, allocatedHeight, 0, format, type, null);
            GLES20.glTexSubImage2D(target, 0, 0, 0, width, height, format, type, pixels.position(0));
        } else {
            GLES20.glTexImage2D(target, 0, format, width, allocatedHeight, 0, format, type,
                pixels != null ? pixels.position(0) : null);
        }
        if (mipmaps) GLES20.glGenerateMipmap(target);
        loaded = true;
        dirty = false;
        if (lost) {
            lost = false;
            reloadEvent.dispatch(null);
        }
        return true;
    }

    /** The GL context is gone with its textures; the next upload sends the pixels again. */
    public void onContextLost() {
        textureId = 0;
        loaded = false;
        lost = true;
    }

    /** Makes sure the texture exists in GL (a render target before anything was drawn into it). */
    public void prepare() {
        if (textureId == 0) upload();
    }

    public void bind(int unit) {
        GL.INSTANCE.activeTexture(unit);
        GLES20.glBindTexture(target, textureId);
    }

    public void dispose() {
        if (disposed) return;
        disposed = true;
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
        loaded = false;
        data = null;
        manager.remove(this);
    }
}
