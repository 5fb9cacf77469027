/*
 * One recorded step of a repository search: the model, the repository, what happened and a
 * free-text detail. The repository URI is passed through safeUri on construction. warning() counts
 * every kind except LOOKUP and SELECTED.
 */
package guru.interlis.repository;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

public record RepositorySearchStep(
        String modelName,
        URI repository,
        Kind kind,
        String detail
) {
    public RepositorySearchStep {
        Objects.requireNonNull(modelName, "modelName");
        Objects.requireNonNull(repository, "repository");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(detail, "detail");
        repository = URI.create(safeUri(repository.toString()));
    }

    public enum Kind {
        LOOKUP,
        SELECTED,
        DUPLICATE_ROOT,
        DUPLICATE_SUCCESSOR,
        BROKEN_CHAIN,
        NO_ROOT,
        REPOSITORY_UNAVAILABLE,
        SITE_UNAVAILABLE
    }

    public boolean warning() {
        return kind != Kind.LOOKUP && kind != Kind.SELECTED;
    }

    public static String safeUri(String value) {
        try {
            URI uri = URI.create(value);
            return new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(),
                    uri.getPath(), null, null).toString();
        } catch (URISyntaxException | IllegalArgumentException invalid) {
            return "<source>";
        }
    }
}
