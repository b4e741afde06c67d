// Stand-in for the Cicerone navigation library (ru.terrakok.cicerone, 5.x API), which no registry serves:
// close the current screen (Router.exit).
package ru.terrakok.cicerone.commands;

public class Back implements Command {
}
