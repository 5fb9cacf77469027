/*
 * Always asks the client for a current catalog. If there is no previous catalog, or its revision
 * differs, the fresh catalog is returned; on an equal revision the previous instance is returned
 * instead.
 */
package guru.interlis.repository;

import guru.interlis.execution.CancellationToken;

import java.util.Objects;
import java.util.Optional;

public final class RepositoryRefreshService {
    private final RepositoryClient client;
    public RepositoryRefreshService(RepositoryClient client) { this.client = Objects.requireNonNull(client, "client"); }

    public RepositoryCatalog refresh(RepositoryConfig config, Optional<RepositoryCatalog> previousState, CancellationToken token) {
        RepositoryCatalog fresh = client.catalog(config, token);
        if (previousState.isEmpty() || !previousState.orElseThrow().revision().equals(fresh.revision())) return fresh;
        return previousState.orElseThrow();
    }
}
