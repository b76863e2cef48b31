/*
 * Base for controllers that keep the application context and the UI bus and register themselves
 * with the background bus when built.
 */
package cn.talvizo.psychology.controller;

import android.content.Context;

import cn.talvizo.psychology.bus.BackgroundBus;
import cn.talvizo.psychology.bus.UiBus;

public abstract class Controller {

    final Context appContext;
    final UiBus uiBus;

    public Controller(Context appContext, UiBus uiBus, BackgroundBus bus) {
        this.appContext = appContext.getApplicationContext();
        this.uiBus = uiBus;
        bus.register(this);
    }

}
