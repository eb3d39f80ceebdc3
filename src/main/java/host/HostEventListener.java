package host;

/**
 * Progress and size events that a host screen's content reports to it.
 */
public interface HostEventListener {
    void onProgressChanged(int progress);

    void onSizeChanged(int width, int height);
}
