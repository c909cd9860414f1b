/*
 * Operation kinds a whole task or a single entry can carry.
 */
package net.mideren.filemanagerlib.Task;

public enum TaskType
{
    COPY,
    MOVE,
    MOVE_TO,
    MOVE_FROM,
    DELETE,
    RENAME,
    CREATE_DIRECTORY,
    UPDATE,
    OVERWRITE,
    REFRESH
}
