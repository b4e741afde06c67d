// Stand-in for com.facebook.stetho.Stetho (Stetho debug bridge to Chrome DevTools / dumpapp),
// which no registry serves: App.initStetho() builds an initializer and hands it to initialize().
// The bridge needs a desktop tool on the other end, so this keeps the chosen providers and
// records that initialisation ran; it opens no sockets.
package com.facebook.stetho;

import android.content.Context;

public final class Stetho {

    private static volatile Initializer initialized;

    private Stetho() {
    }

    /** Source of the WebKit inspector modules (opaque here: no inspector is served). */
    public interface InspectorModulesProvider {
    }

    /** Source of the dumpapp plugins (opaque here: no dumpapp server is run). */
    public interface DumperPluginsProvider {
    }

    public static InitializerBuilder newInitializerBuilder(Context context) {
        return new InitializerBuilder(context);
    }

    public static InspectorModulesProvider defaultInspectorModulesProvider(final Context context) {
        return new InspectorModulesProvider() {
        };
    }

    public static DumperPluginsProvider defaultDumperPluginsProvider(final Context context) {
        return new DumperPluginsProvider() {
        };
    }

    public static void initialize(Initializer initializer) {
        if (initializer == null) {
            throw new IllegalArgumentException("initializer == null");
        }
        initialized = initializer;
    }

    public static final class InitializerBuilder {
        private final Context context;
        private InspectorModulesProvider inspectorModules;
        private DumperPluginsProvider dumperPlugins;

        private InitializerBuilder(Context context) {
            this.context = context;
        }

        public InitializerBuilder enableWebKitInspector(InspectorModulesProvider modules) {
            this.inspectorModules = modules;
            return this;
        }

        public InitializerBuilder enableDumpapp(DumperPluginsProvider plugins) {
            this.dumperPlugins = plugins;
            return this;
        }

        public Initializer build() {
            return new Initializer(context, inspectorModules, dumperPlugins);
        }
    }

    public static final class Initializer {
        private final Context context;
        private final InspectorModulesProvider inspectorModules;
        private final DumperPluginsProvider dumperPlugins;

        private Initializer(Context context, InspectorModulesProvider inspectorModules,
                            DumperPluginsProvider dumperPlugins) {
            this.context = context;
            this.inspectorModules = inspectorModules;
            this.dumperPlugins = dumperPlugins;
        }
    }
}
