/*
 * Immutable once built through the two-argument constructor; the getters simply return the stored
 * strings.
 */
package cn.talvizo.psychology.mind.music;

/**
 * One music file of the engine's catalogue, built by the native code: its name and the sub-type it
 * is grouped under.
 */
public class MusicFile {
    private String name;
    private String type;

    /**
     * Leaves name and type null, and toString then prints them as "null".
     */
    public MusicFile() {
    }

    public MusicFile(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "MusicFile{name=" + name + ", type=" + type + "}";
    }
}
