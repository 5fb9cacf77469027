/*
 * Parses an in-memory ilimodels.xml document into its model entries, in document order. Entries
 * are the ModelMetadata elements of IliRepository09 or IliRepository20, matched by local name;
 * their fields are read from direct children only, since nested structures hold other elements.
 * File values are resolved against the repository base under the same link rules as site links.
 * Any parse error, missing field or rejected link surfaces as one RepositoryIndexException with
 * reason MALFORMED.
 */
package guru.interlis.repository;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/** Strict reader for INTERLIS repository model indexes. */
public final class RepositoryIndexReader {
  private static final Set<String> ENTRIES = Set.of("IliRepository09.RepositoryIndex.ModelMetadata",
      "IliRepository20.RepositoryIndex.ModelMetadata", "ModelMetadata");

  public RepositoryIndex read(IndexPayload payload, RepositoryBase base) {
    Objects.requireNonNull(payload, "payload");
    Objects.requireNonNull(base, "base");
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // The same hardening as the site reader: no DOCTYPE, nothing external.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setErrorHandler(new DefaultHandler());
      NodeList all = builder.parse(new ByteArrayInputStream(payload.content().getBytes(StandardCharsets.UTF_8)))
          .getElementsByTagName("*");
      ArrayList<RepositoryModelMetadata> models = new ArrayList<>();
      for (int i = 0; i < all.getLength(); i += 1) {
        if (!ENTRIES.contains(local(all.item(i)))) {
          continue;
        }
        Map<String, String> fields = new HashMap<>();
        for (Node child = all.item(i).getFirstChild(); child != null; child = child.getNextSibling()) {
          if (child instanceof Element) {
            fields.putIfAbsent(local(child), child.getTextContent().trim());
          }
        }
        models.add(new RepositoryModelMetadata(required(fields, "Name"), required(fields, "Version"),
            required(fields, "SchemaLanguage"), location(base, required(fields, "File")),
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

  /**
   * A relative File resolves against the base; the result must use http, https or file, carry no
   * query or fragment, and a remote index may not point at a local file.
   */
  private static URI location(RepositoryBase base, String file) {
    URI uri = base.uri().resolve(file);
    if (uri.getScheme() == null
        || !Set.of("http", "https", "file").contains(uri.getScheme().toLowerCase(Locale.ROOT))
        || uri.getQuery() != null
        || uri.getFragment() != null
        || !"file".equalsIgnoreCase(base.uri().getScheme()) && "file".equalsIgnoreCase(uri.getScheme())) {
      throw new IllegalArgumentException("unsafe model file location");
    }
    return URI.create(SourceUris.canonicalFile(uri.toString()));
  }

  /** Keeps the part after the first colon, as the site reader does. */
  private static String local(Node node) {
    String name = node.getNodeName();
    int colon = name.indexOf(':');
    return colon < 0 ? name : name.substring(colon + 1);
  }
}
