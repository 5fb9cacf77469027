/*
 * Replays a format-2 resolution lock without a live search. Only the indexes the lock pins are
 * read, each once, never a site file, so unavailable inputs and unlisted files are not touched.
 * Index priorities follow the lock's recorded search: indexes whose repository produced a
 * selection come first, in the order of those selections, then the configured indexes, then the
 * rest by name. select keeps the entries that match the query the way a live search would and
 * that the lock pins by version and location.
 */
package guru.interlis.repository;

import guru.interlis.compiler.ModelSelector;
import guru.interlis.execution.CancellationToken;
import guru.interlis.model.LanguageVersion;
import guru.interlis.source.SourceId;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

final class LockedRepositoryCatalog {
  private final RepositoryConfig config;
  private final SourceLoader loader;
  private final CancellationToken token;
  /** Locked index ids in priority order. */
  private final List<SourceId> order;
  /** Parsed indexes, filled on first use. */
  private final Map<SourceId, RepositoryIndex> indexes = new LinkedHashMap<>();

  LockedRepositoryCatalog(ResolutionLock lock, RepositoryConfig config, SourceLoader loader,
      CancellationToken token) {
    Objects.requireNonNull(lock, "lock");
    this.config = Objects.requireNonNull(config, "config");
    this.loader = Objects.requireNonNull(loader, "loader");
    this.token = Objects.requireNonNull(token, "token");
    List<String> selected = lock.steps().stream()
        .filter(step -> step.kind() == RepositorySearchStep.Kind.SELECTED)
        .map(step -> step.repository().toString()).distinct().toList();
    List<String> configured = config.sources().stream().map(source -> source.indexLocator().location()).toList();
    this.order = lock.indexes().keySet().stream().sorted(Comparator
        .comparingInt((SourceId id) -> position(selected, RepositorySearchStep.safeUri(base(id).uri().toString())))
        .thenComparingInt(id -> position(configured, id.value()))
        .thenComparing(SourceId::value)).toList();
  }

  List<ModelCandidate> select(ModelSelector.ByName query, Optional<LanguageVersion> language,
      ResolutionLock lock) {
    List<ModelPin> pins = lock.models().getOrDefault(query.modelName(), List.of());
    for (String schema : RepositorySearch.schemas(language)) {
      List<ModelCandidate> matching = new ArrayList<>();
      for (int priority = 0; priority < order.size(); priority++) {
        token.throwIfCancellationRequested();
        SourceId id = order.get(priority);
        for (RepositoryModelMetadata model : index(id).models()) {
          if (RepositorySearch.matches(model, query, schema)
              && pins.stream().anyMatch(pin -> pin.modelVersion().equals(model.version())
                  && pin.source().value().equals(model.location().toString()))) {
            matching.add(new ModelCandidate(model, base(id), URI.create(id.value()), priority));
          }
        }
      }
      if (!matching.isEmpty()) return matching;
    }
    return List.of();
  }

  private RepositoryIndex index(SourceId id) {
    RepositoryIndex index = indexes.get(id);
    if (index == null) {
      LoadedSource loaded = loader.load(new SourceLocator(id.value()), config.fetchPolicy(),
          RepositoryCacheRequest.metadata(), token);
      index = new RepositoryIndexReader().read(new IndexPayload(loaded.text()), base(id));
      indexes.put(id, index);
    }
    return index;
  }

  /** The configured base of this index, or the folder the index lies in. */
  private RepositoryBase base(SourceId id) {
    return config.sources().stream().filter(source -> source.indexLocator().location().equals(id.value()))
        .map(RepositorySource::base).findFirst().orElse(new RepositoryBase(URI.create(id.value()).resolve(".")));
  }

  private static int position(List<String> values, String value) {
    int position = values.indexOf(value);
    return position < 0 ? Integer.MAX_VALUE : position;
  }
}
