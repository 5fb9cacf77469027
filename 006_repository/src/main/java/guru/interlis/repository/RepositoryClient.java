/*
 * Reads every configured index once, in configuration order, and flattens them into one catalog.
 * Site links are not followed. Each selectable entry becomes a candidate whose priority is its
 * index's position in the configuration; browse-only entries are left out, as the search does.
 * An index that cannot be loaded or parsed is recorded as a failure and the rest are still read.
 * The revision hashes each index id with its byte digest or failure, so equal content gives an
 * equal revision.
 */
package guru.interlis.repository;

import guru.interlis.execution.CancellationToken;
import guru.interlis.source.SourceId;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Objects;

public final class RepositoryClient {
  private final SourceLoader loader;
  private final RepositoryIndexReader reader;

  public RepositoryClient(SourceLoader loader, RepositoryIndexReader reader) {
    this.loader = Objects.requireNonNull(loader, "loader");
    this.reader = Objects.requireNonNull(reader, "reader");
  }

  public RepositoryCatalog catalog(RepositoryConfig config, CancellationToken token) {
    Objects.requireNonNull(config, "config");
    Objects.requireNonNull(token, "token");
    var candidates = new ArrayList<ModelCandidate>();
    var failures = new LinkedHashMap<SourceId, String>();
    var revision = new StringBuilder();
    for (int priority = 0; priority < config.sources().size(); priority++) {
      token.throwIfCancellationRequested();
      RepositorySource source = config.sources().get(priority);
      SourceId id = new SourceId(source.indexLocator().location());
      String state;
      try {
        LoadedSource loaded = loader.load(source.indexLocator(), config.fetchPolicy(),
            RepositoryCacheRequest.metadata(), token);
        for (RepositoryModelMetadata model : reader.read(new IndexPayload(loaded.text()), source.base()).models()) {
          if (!model.browseOnly()) {
            candidates.add(new ModelCandidate(model, source.base(), URI.create(id.value()), priority));
          }
        }
        state = loaded.byteSha256();
      } catch (SourceLoadException failure) {
        state = failure.reason().name();
        failures.put(id, state);
      } catch (RepositoryIndexException failure) {
        state = "INVALID_INDEX";
        failures.put(id, state);
      }
      for (String part : new String[] {id.value(), state}) {
        revision.append(part.length()).append(':').append(part).append(';');
      }
    }
    return new RepositoryCatalog("sha256:" + ContentDigest.sha256(
        revision.toString().getBytes(StandardCharsets.UTF_8)).value(), candidates, failures);
  }
}
