/*
 * Verified source bytes keyed by their SHA-256 digest. Offline runs read pinned or locked inputs
 * from it; every verified load writes to it. put never fails a resolution: a store that cannot
 * write reports that and goes on. memory() keeps content for the life of the process, for runs
 * without a cache directory.
 */
package guru.interlis.repository;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public interface ContentStore {
  Optional<VerifiedContent> lookup(ContentDigest digest);

  void put(VerifiedContent content);

  static ContentStore memory() {
    Map<ContentDigest, VerifiedContent> contents = new ConcurrentHashMap<>();
    return new ContentStore() {
      @Override public Optional<VerifiedContent> lookup(ContentDigest digest) {
        return Optional.ofNullable(contents.get(digest));
      }

      @Override public void put(VerifiedContent content) {
        contents.putIfAbsent(content.digest(), content);
      }
    };
  }
}
