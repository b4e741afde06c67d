// Stand-in for the Cicerone navigation library (ru.terrakok.cicerone, 5.x API), which no registry serves:
// base of every screen a Router is asked to show (BundleScreen extends it).
package ru.terrakok.cicerone;

public abstract class Screen {

    /** Class name by default, so every screen class has its own key. */
    public String getScreenKey() {
        // The library returns the canonical name as it is, so null for anonymous and local
        // classes; this falls back to getName.
        String name = getClass().getCanonicalName();
        return name != null ? name : getClass().getName();
    }
}
