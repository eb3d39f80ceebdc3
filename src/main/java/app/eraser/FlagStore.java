/*
 * Reads and writes boolean flags by string key, with a default used when reading.
 */
package app.eraser;

public interface FlagStore {
	void setFlag(String s, boolean value);
	boolean getFlag(String s, boolean defaultValue);
}
