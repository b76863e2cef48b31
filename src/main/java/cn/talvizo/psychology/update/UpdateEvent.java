/*
 * Public-field holder for one update offer; nothing here checks the fields or sets defaults.
 */
package cn.talvizo.psychology.update;

/**
 * A newer version found on the update server. key names the package checked, url is where the
 * new file is downloaded from and force 1 means the update may not be skipped.
 */
public class UpdateEvent {
    public String key;
    public String url;
    public String info;
    public int force;
    public int version;
}
