// Stand-in for the Cicerone navigation library (ru.terrakok.cicerone, 5.x API), which no registry serves:
// a navigation instruction that a Router sends and a Navigator applies.
package ru.terrakok.cicerone.commands;

public interface Command {
}
