/*
 * The --color choice: colour when the terminal allows it, always, or never.
 */
package guru.interlis.cli;

public enum ColorMode { AUTO, ALWAYS, NEVER }
