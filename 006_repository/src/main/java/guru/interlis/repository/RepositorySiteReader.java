/*
 * Parses an in-memory XML repository site document and collects the parent and subsidiary site
 * links it declares, resolved against the repository base. Elements are scanned in document order,
 * and a site element must appear somewhere. Each value under a parentSite or subsidiarySite
 * element is checked, canonicalized and added to its list. Any parse error or rejected link
 * surfaces as one RepositoryIndexException with reason MALFORMED.
 */
package guru.interlis.repository;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/** Strict reader for INTERLIS repository site metadata. */
public final class RepositorySiteReader {
  /** Discovered site relationships. */
  public record Site(List<URI> parents, List<URI> subsidiaries) {
    /**
     * List.copyOf makes both lists immutable, detaches them from the caller's lists and rejects
     * null elements.
     */
    public Site {
      parents = List.copyOf(parents);
      subsidiaries = List.copyOf(subsidiaries);
    }
  }

  /**
   * Reads parent and subsidiary site references from an inline repository payload.
   */
  public Site read(IndexPayload payload, RepositoryBase base) {
    Objects.requireNonNull(payload, "payload");
    Objects.requireNonNull(base, "base");
    try {
      Document document = parse(payload);
      ArrayList<URI> parents = new ArrayList<>();
      ArrayList<URI> subsidiaries = new ArrayList<>();
      boolean found = false;
      // The wildcard matches every element, prefixed or not; local strips the prefix before names
      // are compared.
      NodeList all = document.getElementsByTagName("*");
      for (int i = 0; i < all.getLength(); i += 1) {
        Element element = (Element) all.item(i);
        String name = local(element);
        if (name.equals("IliSite09.SiteMetadata.Site") || name.equals("Site")) {
          found = true;
        }
        if (!name.equals("parentSite") && !name.equals("subsidiarySite")) {
          continue;
        }
        NodeList values = element.getElementsByTagName("*");
        for (int j = 0; j < values.getLength(); j += 1) {
          if (!local(values.item(j)).equals("value")) {
            continue;
          }
          String value = values.item(j).getTextContent().trim();
          if (value.isEmpty()) {
            continue;
          }
          (name.equals("parentSite") ? parents : subsidiaries).add(link(base, value));
        }
      }
      if (!found) {
        throw new IllegalArgumentException("missing site metadata");
      }
      return new Site(parents, subsidiaries);
    } catch (Exception invalid) {
      // Also wraps the IllegalArgumentExceptions thrown above, so callers see only this one error
      // type.
      throw new RepositoryIndexException(
          RepositoryIndexException.Reason.MALFORMED, "invalid repository site metadata", invalid);
    }
  }

  /**
   * Parses a repository XML payload. DefaultHandler ignores warnings and recoverable errors instead
   * of printing them, while fatal parse errors still throw.
   */
  static Document parse(IndexPayload payload) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Refuses any DOCTYPE, so no entity or DTD in the payload is expanded; the next four
    // settings stop external entities, DTDs and schemas from being loaded.
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
    DocumentBuilder builder = factory.newDocumentBuilder();
    builder.setErrorHandler(new DefaultHandler());
    return builder.parse(new ByteArrayInputStream(payload.content().getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Resolves a link value of a repository file against its base and canonicalizes it.
   */
  static URI link(RepositoryBase base, String value) {
    // A relative value resolves against the base, while an absolute one replaces it; the
    // result must use http, https or file and carry neither a query nor a fragment.
    URI uri = base.uri().resolve(value);
    if (uri.getScheme() == null
        || !Set.of("http", "https", "file").contains(
            uri.getScheme().toLowerCase(Locale.ROOT))
        || uri.getQuery() != null
        || uri.getFragment() != null) {
      throw new IllegalArgumentException("unsafe repository site link");
    }
    // A file base may link to any allowed scheme, but a non-file base may not reach a file
    // URI.
    if (!"file".equalsIgnoreCase(base.uri().getScheme())
        && "file".equalsIgnoreCase(uri.getScheme())) {
      throw new IllegalArgumentException("remote site cannot introduce local file access");
    }
    return URI.create(SourceUris.canonicalFile(uri.toString()));
  }

  /**
   * Keeps the part after the first colon, so xs:value becomes value; a name without a colon is
   * returned whole.
   */
  static String local(Node node) {
    String name = node.getNodeName();
    int colon = name.indexOf(':');
    return colon < 0 ? name : name.substring(colon + 1);
  }
}
