/*
 * Event holder with one UpdateEvent per package whose newer version was found.
 */
package cn.talvizo.psychology.bean;

import cn.talvizo.psychology.update.UpdateEvent;

import java.util.List;

/**
 * The packages that have a newer version on the update server, posted by UpdateChecker.
 */
public class GameAppUpdate {
    public List<UpdateEvent> mList;
}
