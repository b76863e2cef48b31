/*
 * Guice module that supplies app-wide singletons: a Picasso image loader with an on-disk download
 * cache, and one BackgroundBus and one UiBus. configure() binds nothing; every binding comes from
 * the @Provides methods.
 */
package cn.talvizo.psychology.module;

import cn.talvizo.psychology.TalvizoContext;
import cn.talvizo.psychology.bus.BackgroundBus;
import cn.talvizo.psychology.bus.UiBus;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * 用于加载全局的 Guice 依赖
 */
public class AppModule extends AbstractModule {
    @Override
    protected void configure() {

    }

    @Provides
    @Singleton
    Picasso picasso() {
        File cacheDir;
        // Uses the external cache directory, or the internal one when the external directory is
        // unavailable and the call returns null.
        if (TalvizoContext.getInstance().getContext().getExternalCacheDir() == null) {
            cacheDir = TalvizoContext.getInstance().getContext().getCacheDir();
        } else {
            cacheDir = TalvizoContext.getInstance().getContext().getExternalCacheDir();
        }
        File downloadFile = new File(cacheDir, "images");
        // Creates the images folder under the chosen cache directory on the first call.
        if (!downloadFile.exists()) {
            downloadFile.mkdirs();
        }
        // OkHttpDownloader stores downloaded images in the images folder, and Picasso uses the
        // application context from TalvizoContext.
        return new Picasso.Builder(TalvizoContext.getInstance().getContext()).
                downloader(new OkHttpDownloader(downloadFile)).build();
    }

    @Provides
    @Singleton
    BackgroundBus provideBackgroundBus() {
        return new BackgroundBus();
    }

    @Provides
    @Singleton
    UiBus provideUiBus() {
        return new UiBus();
    }
}
