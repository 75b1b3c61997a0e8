/*
 * Connects Glide's startup to the app's GlideAppModule. Glide calls applyOptions and
 * registerComponents while it builds its singleton, and each call goes straight on to the one
 * GlideAppModule held here. Manifest parsing follows that module's answer and no module class is
 * excluded. The factory makes every request manager a GlideRequestManager, so that is the type
 * behind every request the app starts.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import info.garrevo.mytalkingpet.ui.GlideAppModule;
import info.garrevo.mytalkingpet.ui.GlideRequestManager;

import java.util.Collections;
import java.util.Set;

/**
 * The class Glide's annotation processor generates for an app's AppGlideModule, written out: Glide
 * looks it up by this name, applies GlideAppModule and builds every request manager as
 * GlideRequestManager.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * One instance answers every call, so options, components and the manifest flag all come from
     * the same object.
     */
    private final GlideAppModule appGlideModule = new GlideAppModule();

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // Empty, so no module found by manifest parsing is skipped on account of this one.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle,
                                        RequestManagerTreeNode treeNode, Context context) {
                return new GlideRequestManager(glide, lifecycle, treeNode, context);
            }
        };
    }
}
