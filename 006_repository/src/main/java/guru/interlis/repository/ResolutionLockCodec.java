/*
 * Converts a ResolutionLock to and from XML whose root holds only empty index, model, unavailable
 * and step elements with attributes. Encoding sorts indexes, models and unavailable entries by
 * string key and keeps steps in list order, so one lock always yields the same text. Decoding
 * rejects unknown elements and attributes, stray text, nested content, duplicates and v2 entries
 * in a v1 lock; the ResolutionLock constructor does the remaining consistency checks.
 */
package guru.interlis.repository;

import guru.interlis.source.SourceId;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** Deterministic strict XML codec for resolution locks. */
public final class ResolutionLockCodec {
  public String encode(ResolutionLock lock) {
    Objects.requireNonNull(lock, "lock");
    try {
      StringWriter out = new StringWriter();
      XMLStreamWriter xml = XMLOutputFactory.newFactory().createXMLStreamWriter(out);
      xml.writeStartDocument("UTF-8", "1.0");
      xml.writeStartElement("interlis-resolution-lock");
      // Profile is written only for version 2; decode treats a profile attribute on a version 1
      // root as an unknown field.
      xml.writeAttribute("version", Integer.toString(lock.formatVersion()));
      if (lock.formatVersion() == 2) {
        xml.writeAttribute("profile", lock.selectionProfile());
      }
      // Sorting by the SourceId string means sources b and a are written as a, then b.
      TreeMap<String, ContentDigest> indexes = new TreeMap<>();
      lock.indexes().forEach((id, digest) -> indexes.put(id.value(), digest));
      for (Map.Entry<String, ContentDigest> e : indexes.entrySet()) {
        xml.writeEmptyElement("index");
        xml.writeAttribute("source", e.getKey());
        xml.writeAttribute("sha256", e.getValue().value());
      }
      // Groups are ordered by model name; pins inside a group keep the version-then-source order
      // the lock constructor gave them.
      for (List<ModelPin> group : new TreeMap<>(lock.models()).values()) {
        for (ModelPin pin : group) {
          xml.writeEmptyElement("model");
          xml.writeAttribute("name", pin.modelName());
          xml.writeAttribute("version", pin.modelVersion());
          xml.writeAttribute("source", pin.source().value());
          xml.writeAttribute("sha256", pin.digest().value());
        }
      }
      if (lock.formatVersion() == 2) {
        TreeMap<String, SourceLoadException.Reason> unavailable = new TreeMap<>();
        lock.unavailable().forEach((id, reason) -> unavailable.put(id.value(), reason));
        for (Map.Entry<String, SourceLoadException.Reason> e : unavailable.entrySet()) {
          xml.writeEmptyElement("unavailable");
          xml.writeAttribute("source", e.getKey());
          xml.writeAttribute("reason", e.getValue().name());
        }
        for (RepositorySearchStep step : lock.steps()) {
          xml.writeEmptyElement("step");
          xml.writeAttribute("model", step.modelName());
          xml.writeAttribute("repository", step.repository().toString());
          xml.writeAttribute("kind", step.kind().name());
          xml.writeAttribute("detail", step.detail());
        }
      }
      xml.writeEndElement();
      xml.writeEndDocument();
      xml.close();
      // Any CR, LF or tab here comes from attribute values; a parser normalizes such raw
      // characters to spaces, but character references come back unchanged, so decode returns the
      // same strings. One newline ends the text.
      return out.toString()
          .replace("\r", "&#xD;")
          .replace("\n", "&#xA;")
          .replace("\t", "&#x9;")
          + '\n';
    } catch (XMLStreamException invalid) {
      throw new IllegalArgumentException("lock cannot be encoded", invalid);
    }
  }

  public ResolutionLock decode(String text) {
    Objects.requireNonNull(text, "text");
    // The limit counts characters, 8 * 1024 * 1024 = 8,388,608, and applies before any parsing.
    if (text.length() > 8 * 1024 * 1024) {
      throw new IllegalArgumentException("lock exceeds limit");
    }
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Same parser settings as the site reader: any DOCTYPE is refused and nothing external is
      // loaded.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
      Element root = factory.newDocumentBuilder()
          .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)))
          .getDocumentElement();
      // A missing version reads as an empty string, so parseInt throws NumberFormatException,
      // which is an IllegalArgumentException and is rethrown unchanged.
      int version = Integer.parseInt(root.getAttribute("version"));
      if (!root.getTagName().equals("interlis-resolution-lock") || (version != 1 && version != 2)) {
        throw new IllegalArgumentException("unsupported lock format");
      }
      // A version 2 root must carry exactly version and profile, so a missing profile fails here.
      attributes(root, version == 1 ? Set.of("version") : Set.of("version", "profile"));
      String profile = version == 1 ? "explicit-v1" : root.getAttribute("profile");
      ArrayList<RepositorySearchStep> steps = new ArrayList<>();
      LinkedHashMap<SourceId, SourceLoadException.Reason> unavailable = new LinkedHashMap<>();
      LinkedHashMap<SourceId, ContentDigest> indexes = new LinkedHashMap<>();
      LinkedHashMap<String, List<ModelPin>> models = new LinkedHashMap<>();
      for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
        // Whitespace between entries is skipped; a text node or comment with visible content is
        // rejected.
        if (!(node instanceof Element element)) {
          if (!node.getTextContent().isBlank()) {
            throw new IllegalArgumentException("unexpected lock text");
          }
          continue;
        }
        if (element.hasChildNodes()) {
          throw new IllegalArgumentException("lock entries must be empty");
        }
        switch (element.getTagName()) {
          case "index" -> {
            attributes(element, Set.of("source", "sha256"));
            // putIfAbsent returns the earlier digest when a source string repeats, marking a
            // duplicate.
            if (indexes.putIfAbsent(new SourceId(element.getAttribute("source")),
                new ContentDigest("sha256", element.getAttribute("sha256"))) != null) {
              throw new IllegalArgumentException("duplicate lock index");
            }
          }
          case "model" -> {
            attributes(element, Set.of("name", "version", "source", "sha256"));
            ModelPin pin = new ModelPin(element.getAttribute("name"),
                element.getAttribute("version"), new SourceId(element.getAttribute("source")),
                new ContentDigest("sha256", element.getAttribute("sha256")));
            // Pins are grouped by name in document order; duplicate pins and ordering are left to
            // the ResolutionLock constructor.
            models.computeIfAbsent(pin.modelName(), ignored -> new ArrayList<>()).add(pin);
          }
          case "unavailable" -> {
            if (version != 2) {
              throw new IllegalArgumentException("v2 entry in v1 lock");
            }
            attributes(element, Set.of("source", "reason"));
            // valueOf throws IllegalArgumentException for a reason name that is not a constant.
            if (unavailable.putIfAbsent(new SourceId(element.getAttribute("source")),
                SourceLoadException.Reason.valueOf(element.getAttribute("reason"))) != null) {
              throw new IllegalArgumentException("duplicate unavailable input");
            }
          }
          case "step" -> {
            if (version != 2) {
              throw new IllegalArgumentException("v2 entry in v1 lock");
            }
            attributes(element, Set.of("model", "repository", "kind", "detail"));
            steps.add(new RepositorySearchStep(element.getAttribute("model"),
                URI.create(element.getAttribute("repository")),
                RepositorySearchStep.Kind.valueOf(element.getAttribute("kind")),
                element.getAttribute("detail")));
          }
          default -> throw new IllegalArgumentException("unknown lock element");
        }
      }
      return new ResolutionLock(models, indexes, version, profile, steps, unavailable);
    } catch (IllegalArgumentException invalid) {
      // Validation errors, including those from valueOf, parseInt and the lock constructor, keep
      // their own message; other failures such as parse errors are wrapped below.
      throw invalid;
    } catch (Exception invalid) {
      throw new IllegalArgumentException("invalid resolution lock", invalid);
    }
  }

  /**
   * The counts must match and every present name must be expected; since an element cannot repeat
   * an attribute, no expected name can then be missing.
   */
  private static void attributes(Element element, Set<String> expected) {
    NamedNodeMap attributes = element.getAttributes();
    if (attributes.getLength() != expected.size()) {
      throw new IllegalArgumentException("invalid lock fields");
    }
    for (int i = 0; i < attributes.getLength(); i += 1) {
      if (!expected.contains(attributes.item(i).getNodeName())) {
        throw new IllegalArgumentException("unknown lock field");
      }
    }
  }
}
