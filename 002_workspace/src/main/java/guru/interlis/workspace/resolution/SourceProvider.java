package guru.interlis.workspace.resolution;

/** Supplies consistent workspace and headers. */
@FunctionalInterface
public interface SourceProvider { SourceInventory snapshot(); }
