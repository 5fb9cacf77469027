/*
 * Binds a scope id to the snapshot it belongs to; both parts are required, and record equality
 * compares both.
 */
package guru.interlis.model;

import java.util.Objects;

/**
 * Snapshotgebundene Scope-Referenz.
 *
 * @param snapshot Snapshotidentitaet
 * @param scope referenzierter Scope
 */
public record ScopeRef(SnapshotId snapshot, ScopeId scope) {
    public ScopeRef {
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(scope, "scope");
    }
}
