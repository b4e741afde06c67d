// Stand-in for the Cicerone navigation library (ru.terrakok.cicerone, 5.x API), which no registry serves:
// one Router and the NavigatorHolder that shares its command buffer.
package ru.terrakok.cicerone;

public class Cicerone {
    private final Router router;

    private Cicerone(Router router) {
        this.router = router;
    }

    public static Cicerone create() {
        return new Cicerone(new Router());
    }

    public Router getRouter() {
        return router;
    }

    public NavigatorHolder getNavigatorHolder() {
        return router.commandBuffer;
    }
}
