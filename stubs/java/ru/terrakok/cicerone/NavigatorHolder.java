// Stand-in for the Cicerone navigation library (ru.terrakok.cicerone, 5.x API), which no registry serves:
// where the screen owner attaches its Navigator while it can navigate, and detaches it after.
package ru.terrakok.cicerone;

public interface NavigatorHolder {
    void setNavigator(Navigator navigator);

    void removeNavigator();
}
