/*
 * Binds a symbol id to its snapshot so a symbol is addressed together with the snapshot it came
 * from; both parts are required.
 */
package guru.interlis.model;

import java.util.Objects;

/**
 * Snapshotgebundene Symbolreferenz.
 *
 * @param snapshot Snapshotidentitaet
 * @param symbol referenziertes Symbol
 */
public record SymbolRef(SnapshotId snapshot, SymbolId symbol) {
    public SymbolRef {
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(symbol, "symbol");
    }
}
