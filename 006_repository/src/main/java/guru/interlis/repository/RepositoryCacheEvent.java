/*
 * What one cache lookup did. FRESH_HIT, NOT_MODIFIED and OFFLINE_HIT served cached content;
 * DOWNLOAD fetched it, CACHE_MISS found a broken entry, OFFLINE_MISS found nothing offline, and
 * WRITE_UNAVAILABLE reports that the cache directory cannot be written.
 */
package guru.interlis.repository;

public enum RepositoryCacheEvent {
  FRESH_HIT,
  NOT_MODIFIED,
  OFFLINE_HIT,
  OFFLINE_MISS,
  DOWNLOAD,
  CACHE_MISS,
  WRITE_UNAVAILABLE
}
