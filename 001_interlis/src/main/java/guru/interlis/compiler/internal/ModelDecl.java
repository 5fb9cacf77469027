/*
 * Pairs a parsed model declaration with the source text that holds it, rejecting nulls, and
 * exposes its name, version, source id, and the start offset of its syntax range as the
 * declaration offset.
 */
package guru.interlis.compiler.internal;

import guru.interlis.source.SourceId;
import guru.interlis.source.SourceText;
import guru.interlis.syntax.ModelSyntax;

import java.util.Objects;

record ModelDecl(ModelSyntax syntax, SourceText source) {
    ModelDecl {
        Objects.requireNonNull(syntax, "syntax");
        Objects.requireNonNull(source, "source");
    }

    String name() {
        return syntax.name();
    }

    String version() {
        return syntax.modelVersion();
    }

    int declarationOffset() {
        return syntax.range().startOffset();
    }

    SourceId sourceId() {
        return source.id();
    }
}
