// Stand-in for the Cicerone navigation library (ru.terrakok.cicerone, 5.x API), which no registry serves:
// the side that turns commands into real screen changes; set on a NavigatorHolder.
package ru.terrakok.cicerone;

import ru.terrakok.cicerone.commands.Command;

public interface Navigator {
    void applyCommands(Command[] commands);
}
