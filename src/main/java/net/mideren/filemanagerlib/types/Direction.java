/*
 * The four compass directions: North, South, East and West.
 */
package net.mideren.filemanagerlib.types;

public enum Direction {
    North,
    South,
    East,
    West
}
