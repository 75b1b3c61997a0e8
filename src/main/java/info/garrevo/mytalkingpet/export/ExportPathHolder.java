/*
 * One static field for the whole process, null until something assigns it.
 */
package info.garrevo.mytalkingpet.export;

/**
 * Keeps the path of the latest export file.
 */
public class ExportPathHolder {
    public static String path;
}
