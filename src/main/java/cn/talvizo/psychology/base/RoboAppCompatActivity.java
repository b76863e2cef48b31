/*
 * Hooks an AppCompat activity into RoboGuice. onCreate gets this context's injector, injects the
 * non-view members and keeps the event manager. Each later lifecycle callback is then re-fired as
 * the matching RoboGuice event on that manager. View members wait for onContentChanged, when the
 * content views exist. onDestroy fires the destroy event and then discards the injector for this
 * context.
 */
package cn.talvizo.psychology.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.inject.Inject;
import com.google.inject.Key;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.activity.event.OnActivityResultEvent;
import roboguice.activity.event.OnContentChangedEvent;
import roboguice.activity.event.OnNewIntentEvent;
import roboguice.activity.event.OnPauseEvent;
import roboguice.activity.event.OnRestartEvent;
import roboguice.activity.event.OnResumeEvent;
import roboguice.activity.event.OnSaveInstanceStateEvent;
import roboguice.activity.event.OnStopEvent;
import roboguice.context.event.OnConfigurationChangedEvent;
import roboguice.context.event.OnCreateEvent;
import roboguice.context.event.OnDestroyEvent;
import roboguice.context.event.OnStartEvent;
import roboguice.event.EventManager;
import roboguice.inject.ContentViewListener;
import roboguice.inject.RoboInjector;
import roboguice.util.RoboContext;

public class RoboAppCompatActivity extends AppCompatActivity implements RoboContext {
    /**
     * Returned by getScopedObjectMap; RoboGuice's context scope stores instances here by Key, so
     * each activity instance has its own set.
     */
    protected HashMap<Key<?>, Object> scopedObjectMap = new HashMap<Key<?>, Object>();

    @Override
    public Map<Key<?>, Object> getScopedObjectMap() {
        return scopedObjectMap;
    }


    /**
     * Assigned in onCreate before super.onCreate, so it is ready for every later callback that
     * fires through it.
     */
    protected EventManager eventManager;
    /**
     * Injected so that RoboGuice builds a ContentViewListener for this context; the field itself
     * is not read here.
     */
    @Inject
    ContentViewListener ignored;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        eventManager.fire(new OnActivityResultEvent(this, requestCode, resultCode, data));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Captured before super replaces the configuration, so the event can carry both the old
        // and the new one.
        final Configuration oldConfig = getResources().getConfiguration();
        super.onConfigurationChanged(newConfig);
        eventManager.fire(new OnConfigurationChangedEvent<>(this, oldConfig, newConfig));
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Views exist only once content has been set, which is why view injection happens here
        // rather than in onCreate.
        RoboGuice.getInjector(this).injectViewMembers(this);
        eventManager.fire(new OnContentChangedEvent(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so injected fields are set during super.onCreate
        // and everything after it.
        final RoboInjector injector = RoboGuice.getInjector(this);

        eventManager = injector.getInstance(EventManager.class);
        injector.injectMembersWithoutViews(this);

        super.onCreate(savedInstanceState);
        eventManager.fire(new OnCreateEvent<>(this, savedInstanceState));
    }

    @Override
    protected void onDestroy() {
        // Nested finally blocks make sure the injector is still destroyed and super.onDestroy
        // still runs even if a destroy listener throws.
        try {
            eventManager.fire(new OnDestroyEvent<>(this));
        } finally {
            try {
                RoboGuice.destroyInjector(this);
            } finally {
                super.onDestroy();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Like the other callbacks, super runs first and the event is fired afterwards.
        super.onNewIntent(intent);
        eventManager.fire(new OnNewIntentEvent(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        eventManager.fire(new OnPauseEvent(this));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        eventManager.fire(new OnRestartEvent(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        eventManager.fire(new OnResumeEvent(this));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        eventManager.fire(new OnSaveInstanceStateEvent(this, outState));
    }

    @Override
    protected void onStart() {
        super.onStart();
        eventManager.fire(new OnStartEvent<>(this));
    }

    @Override
    protected void onStop() {
        // The stop event fires before super.onStop, and the finally block still calls super if a
        // listener throws.
        try {
            eventManager.fire(new OnStopEvent(this));
        } finally {
            super.onStop();
        }
    }
}
