/*
 * Parses an in-memory ilimodels.xml document into its model entries, in document order. Entries
 * are the ModelMetadata elements of IliRepository09 or IliRepository20, matched by local name;
 * their fields are read from direct children only, since nested structures hold other elements.
 * File values are resolved against the repository base by the site reader's link rules.
 * Any parse error, missing field or rejected link surfaces as one RepositoryIndexException with
 * reason MALFORMED.
 */
package guru.interlis.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Strict reader for INTERLIS repository model indexes. */
public final class RepositoryIndexReader {
  private static final Set<String> ENTRIES = Set.of("IliRepository09.RepositoryIndex.ModelMetadata",
      "IliRepository20.RepositoryIndex.ModelMetadata", "ModelMetadata");

  public RepositoryIndex read(IndexPayload payload, RepositoryBase base) {
    Objects.requireNonNull(payload, "payload");
    Objects.requireNonNull(base, "base");
    try {
      NodeList all = RepositorySiteReader.parse(payload).getElementsByTagName("*");
      ArrayList<RepositoryModelMetadata> models = new ArrayList<>();
      for (int i = 0; i < all.getLength(); i += 1) {
        if (!ENTRIES.contains(RepositorySiteReader.local(all.item(i)))) {
          continue;
        }
        Map<String, String> fields = new HashMap<>();
        for (Node child = all.item(i).getFirstChild(); child != null; child = child.getNextSibling()) {
          if (child instanceof Element) {
            fields.putIfAbsent(RepositorySiteReader.local(child), child.getTextContent().trim());
          }
        }
        models.add(new RepositoryModelMetadata(required(fields, "Name"), required(fields, "Version"),
            required(fields, "SchemaLanguage"), RepositorySiteReader.link(base, required(fields, "File")),
            optional(fields, "precursorVersion"), optional(fields, "browseOnly").orElse("false").equals("true"),
            optional(fields, "md5")));
      }
      return new RepositoryIndex(models);
    } catch (Exception invalid) {
      throw new RepositoryIndexException(
          RepositoryIndexException.Reason.MALFORMED, "invalid repository index", invalid);
    }
  }

  private static String required(Map<String, String> fields, String name) {
    return optional(fields, name).orElseThrow(() -> new IllegalArgumentException("missing " + name));
  }

  private static Optional<String> optional(Map<String, String> fields, String name) {
    return Optional.ofNullable(fields.get(name)).filter(value -> !value.isEmpty());
  }
}
