/*
 * In-memory text of one repository metadata document, ilimodels.xml or ilisite.xml, as handed to
 * the readers.
 */
package guru.interlis.repository;

import java.util.Objects;

public record IndexPayload(String content) {
  public IndexPayload { Objects.requireNonNull(content, "content"); }
}
