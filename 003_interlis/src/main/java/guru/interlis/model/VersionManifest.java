/*
 * Carries the version strings that identify the tool, API, diagnostic catalog, protocol, language
 * profiles, output format and diagram schema. current() builds a manifest from the class constants
 * plus the diagnostic catalog's version. The constructor requires every field to be non-null and
 * non-blank.
 */
package guru.interlis.model;

import guru.interlis.diagnostics.DiagnosticCatalog;

import java.util.Objects;

public record VersionManifest(
        String toolVersion, String apiVersion, String diagnosticCatalogVersion,
        String protocolName, String protocolVersion, String languageProfiles,
        String formatVersion, String diagramSchemaVersion) {
  public static final String TOOL_VERSION="0.2.0-SNAPSHOT",API_VERSION="0.4",PROTOCOL_NAME="interlis.compiler",PROTOCOL_VERSION="1.0",LANGUAGE_PROFILES="2.3, 2.4",FORMAT_VERSION="2.0",DIAGRAM_SCHEMA_VERSION="1.0";
  public VersionManifest{Objects.requireNonNull(toolVersion,"toolVersion");Objects.requireNonNull(apiVersion,"apiVersion");Objects.requireNonNull(diagnosticCatalogVersion,"diagnosticCatalogVersion");Objects.requireNonNull(protocolName,"protocolName");Objects.requireNonNull(protocolVersion,"protocolVersion");Objects.requireNonNull(languageProfiles,"languageProfiles");Objects.requireNonNull(formatVersion,"formatVersion");Objects.requireNonNull(diagramSchemaVersion,"diagramSchemaVersion");
    // isBlank also rejects whitespace-only values such as " ", so an empty-looking field never
    // gets through.
    if(toolVersion.isBlank()||apiVersion.isBlank()||diagnosticCatalogVersion.isBlank()||protocolName.isBlank()||protocolVersion.isBlank()||languageProfiles.isBlank()||formatVersion.isBlank()||diagramSchemaVersion.isBlank())throw new IllegalArgumentException("version fields must not be blank");}
  public static VersionManifest current(){return new VersionManifest(TOOL_VERSION,API_VERSION,DiagnosticCatalog.VERSION,PROTOCOL_NAME,PROTOCOL_VERSION,LANGUAGE_PROFILES,FORMAT_VERSION,DIAGRAM_SCHEMA_VERSION);}
  /**
   * Joins the protocol name and version with a slash. With the current() values this gives
   * interlis.compiler/1.0.
   */
  public String protocolIdentifier(){return protocolName+"/"+protocolVersion;}
}
