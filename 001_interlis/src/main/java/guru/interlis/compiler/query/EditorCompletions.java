/*
 * Builds context-aware INTERLIS completion lists on top of the generic LanguageQueries results.
 * completeNow picks the replacement range first. It then answers meta-attribute comments and
 * offers nothing elsewhere inside comments or strings. Otherwise it classifies the cursor from the
 * tokens since the last ";" or "=" and the smallest enclosing block, and chooses keywords,
 * snippets or a filtered subset of the base candidates. complete then applies the already typed
 * text as a prefix filter and the query limit, and every result keeps the base snapshot id and
 * replacement range.
 */
package guru.interlis.compiler.query;

import guru.interlis.compiler.AnalysisSnapshot;
import guru.interlis.execution.CancellationToken;
import guru.interlis.model.DomainSymbol;
import guru.interlis.model.FormattedType;
import guru.interlis.model.ModelSymbol;
import guru.interlis.model.Origin;
import guru.interlis.source.SourceRange;
import guru.interlis.syntax.AttributeDeclarationSyntax;
import guru.interlis.syntax.DomainDeclarationSyntax;
import guru.interlis.syntax.ImportSyntax;
import guru.interlis.syntax.ModelSyntax;
import guru.interlis.syntax.SyntaxNode;
import guru.interlis.syntax.SyntaxSnapshot;
import guru.interlis.syntax.SyntaxToken;
import guru.interlis.syntax.TokenKind;
import guru.interlis.syntax.TriviaKind;
import guru.interlis.syntax.TriviaSpan;
import guru.interlis.syntax.UnitDeclarationSyntax;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

final class EditorCompletions {
 private EditorCompletions(){}
 /**
  * Runs completeNow, then keeps only labels starting with the text between the replacement start
  * and the cursor; an empty prefix keeps every candidate.
  */
 static CompletionResult complete(AnalysisSnapshot snapshot, CompletionQuery query, CancellationToken token){
  CompletionResult value=completeNow(snapshot,query,token);
  String prefix=snapshot.syntaxSnapshot(query.cursor().source()).orElseThrow().source().text().substring(value.replacementRange().startOffset(),query.cursor().startOffset());
  var candidates=value.candidates().stream().filter(c->c.label().startsWith(prefix)).toList();
  // incomplete is raised when more candidates matched than the limit allows, e.g. 30 matches with
  // limit 20 returns the first 20 with incomplete=true; an already incomplete base result stays
  // incomplete.
  return new CompletionResult(candidates.stream().limit(query.limit()).toList(),value.replacementRange(),value.incomplete()||candidates.size()>query.limit(),value.snapshotId());
 }
 /**
  * The cases below are tried in order and the first match returns, so their order matters; a
  * statement ending in END, for instance, never reaches the IMPORTS or type checks.
  */
 private static CompletionResult completeNow(AnalysisSnapshot snapshot, CompletionQuery query, CancellationToken token){
 CompletionResult plain=LanguageQueries.create().complete(snapshot,query,token);
 SyntaxSnapshot syntax=snapshot.syntaxSnapshot(query.cursor().source()).orElseThrow();
 int at=query.cursor().startOffset();
 // With a non-empty prefix, the range becomes the identifier or keyword token the cursor sits in
 // or ends (start < cursor <= end) whose text begins with the prefix, so the whole word is
 // replaced; otherwise the base range is kept.
 SourceRange replacement=query.prefix().value().isEmpty()?plain.replacementRange():syntax.tokens().stream().filter(t->(t.kind()==TokenKind.IDENTIFIER||t.kind()==TokenKind.KEYWORD)&&t.range().startOffset()<at&&at<=t.range().endOffset()&&t.text().startsWith(query.prefix().value())).map(SyntaxToken::range).findFirst().orElse(plain.replacementRange());
 CompletionResult base=new CompletionResult(plain.candidates(),replacement,plain.incomplete(),plain.snapshotId());
 int start=base.replacementRange().startOffset();
 // Meta-attribute comments are checked before the inert test, which would otherwise reject every
 // position inside a comment.
 Optional<CompletionResult> meta=meta(snapshot,syntax,query,base); if(meta.isPresent())return meta.orElseThrow();
 if(EditorSyntax.inert(syntax,at))return result(base,List.of(),false);
 // Only tokens ending at or before the replacement start count, so the word being typed never
 // influences the classification.
 List<SyntaxToken> before=EditorSyntax.tokens(syntax).stream().filter(t->t.range().endOffset()<=start).toList();
 // The smallest block that starts before the replacement start and either still covers the cursor,
 // or has no END name and ends with only whitespace up to the start; the second case keeps an
 // unterminated block being typed as the context.
 EditorSyntax.Block block=EditorSyntax.nodes(syntax).stream().flatMap(n->EditorSyntax.block(n).stream()).map(b->EditorSyntax.withActualEnd(syntax,b)).filter(b->b.node().range().startOffset()<start&&(at<=b.node().range().endOffset()||b.endName().isEmpty()&&b.node().range().endOffset()<=start&&syntax.source().text().substring(b.node().range().endOffset(),start).isBlank())).min(Comparator.comparingInt(b->b.node().width())).orElse(null);
 String last=before.isEmpty()?"":before.getLast().text();
 // boundary is the index of the last ";" or "=", or -1 so that tail covers all earlier tokens;
 // after "TOPIC T = CLASS A EXTENDS", tail is [CLASS, A, EXTENDS].
 int boundary=priorBoundary(before,before.size());
 List<SyntaxToken> tail=before.subList(boundary+1,before.size()); List<String> words=tail.stream().map(SyntaxToken::text).toList();
 // after END, offer the name of the enclosing block
 if(last.equals("END"))return result(base,block==null?List.of():List.of(word(block.name())),false);
 // After IMPORTS, offers declared models with the same language version as this file, excluding
 // those the enclosing model already imports and the enclosing model itself; without an enclosing
 // model every matching model is offered.
 if(words.contains("IMPORTS")){Optional<ModelSyntax> existing=EditorSyntax.nodes(syntax).stream().filter(ModelSyntax.class::isInstance).map(ModelSyntax.class::cast).filter(m->m.range().startOffset()<=at&&at<=m.range().endOffset()).findFirst();Set<String> imported=existing.stream().flatMap(m->m.imports().stream()).map(ImportSyntax::modelName).collect(Collectors.toSet());return result(base,snapshot.semanticGraph().symbols().stream().filter(s->s instanceof ModelSymbol&&s.origin() instanceof Origin.DeclaredOrigin&&syntax.language().version().filter(v->v==s.languageVersion()).isPresent()&&!imported.contains(s.name().value())&&existing.map(m->!m.name().equals(s.name().value())).orElse(true)).map(s->new CompletionCandidate(s.name().value(),s.name().value(),CompletionKind.MODEL,"model/"+s.languageVersion())).toList(),base.incomplete());}
 // After EXTENDS, keeps only base candidates whose kind the header may extend, with MODEL and
 // TOPIC always kept for qualified names; an unknown header falls back to the widest set.
 if(words.contains("EXTENDS")){String kind=headerKind(tail);var allowed=switch(kind){case "CLASS"->Set.of(CompletionKind.CLASS,CompletionKind.STRUCTURE,CompletionKind.MODEL,CompletionKind.TOPIC);case "STRUCTURE"->Set.of(CompletionKind.STRUCTURE,CompletionKind.MODEL,CompletionKind.TOPIC);case "TOPIC"->Set.of(CompletionKind.TOPIC,CompletionKind.MODEL);case "DOMAIN"->Set.of(CompletionKind.DOMAIN,CompletionKind.MODEL,CompletionKind.TOPIC);case "UNIT"->Set.of(CompletionKind.UNIT,CompletionKind.MODEL);default->Set.of(CompletionKind.CLASS,CompletionKind.STRUCTURE,CompletionKind.ASSOCIATION,CompletionKind.VIEW,CompletionKind.GRAPHIC,CompletionKind.MODEL,CompletionKind.TOPIC);};return result(base,base.candidates().stream().filter(c->allowed.contains(c.kind())).toList(),base.incomplete());}
 String header=headerKind(tail);
 // A header with at least its name and no ":" yet, e.g. words [CLASS, Building], gets the
 // modifiers, EXTENDS and "="; only classes, structures and topics also get (EXTENDED), and the
 // fixed list is marked complete.
 if(Set.of("CLASS","STRUCTURE","TOPIC","DOMAIN","UNIT").contains(header)&&words.size()>=2&&!words.contains(":")){ArrayList<CompletionCandidate> items=new ArrayList<>(); for(String k:List.of("(ABSTRACT)","(FINAL)","EXTENDS","=")) items.add(word(k)); if(Set.of("CLASS","STRUCTURE","TOPIC").contains(header)) items.add(word("(EXTENDED)"));return result(base,items,false);}
 // declaration is the narrowest domain, unit or attribute declaration around the cursor; type
 // marks a type position: after ":", after "=" inside a domain declaration, or after OF or FORMAT.
 SyntaxNode declaration=EditorSyntax.nodes(syntax).stream().filter(n->(n instanceof DomainDeclarationSyntax||n instanceof UnitDeclarationSyntax||n instanceof AttributeDeclarationSyntax)&&n.range().startOffset()<=at&&at<=n.range().endOffset()).min(Comparator.comparingInt(SyntaxNode::width)).orElse(null); boolean type=words.contains(":")||(last.equals("=")&&declaration instanceof DomainDeclarationSyntax)||words.contains("OF")||words.contains("FORMAT");
 // The right side of a unit definition is recognised either by the unit node or by a UNIT header
 // ending in "=".
 if((declaration instanceof UnitDeclarationSyntax&&last.equals("="))||(last.equals("=")&&headerKind(before.subList(priorBoundary(before,before.size()-1)+1,before.size()-1)).equals("UNIT")))return result(base,units(base),base.incomplete());
 // In a type position, LIST or BAG is followed by OF or a cardinality snippet, and FORMAT accepts
 // models, topics and formatted domains. An OF in a 2.3 file allows only structures, models and
 // topics. Otherwise domains, structures, qualifiers and built-in type keywords are offered,
 // adding the 2.4-only types for 2.4, plus enumeration and range snippets.
 if(type){if(last.equals("LIST")||last.equals("BAG"))return result(base,List.of(word("OF"),new CompletionCandidate("cardinality OF","{${1:0}..${2:*}} OF ${0}",CompletionKind.KEYWORD,"collection",true)),false);if(words.contains("FORMAT"))return result(base,base.candidates().stream().filter(c->c.kind()==CompletionKind.MODEL||c.kind()==CompletionKind.TOPIC||c.kind()==CompletionKind.DOMAIN&&formatted(snapshot,c.label())).toList(),base.incomplete());boolean collection23=words.contains("OF")&&syntax.language().version().filter(v->v.literal().equals("2.3")).isPresent();ArrayList<CompletionCandidate> items=new ArrayList<>(base.candidates().stream().filter(c->c.kind()==CompletionKind.DOMAIN&&!collection23||c.kind()==CompletionKind.STRUCTURE||c.kind()==CompletionKind.MODEL||c.kind()==CompletionKind.TOPIC).toList());if(!collection23){for(String k:List.of("TEXT","MTEXT","BOOLEAN","NUMERIC","COORD","POLYLINE","SURFACE","AREA","MANDATORY","REFERENCE TO","BAG","LIST","FORMAT","INTERLIS")) items.add(word(k));if(syntax.language().version().filter(v->v.literal().equals("2.4")).isPresent())for(String k:List.of("DATE","TIMEOFDAY","DATETIME","MULTICOORD","MULTIPOLYLINE","MULTISURFACE","MULTIAREA")) items.add(word(k)); items.add(new CompletionCandidate("enumeration","(${1:first}, ${2:second})$0",CompletionKind.KEYWORD,"type",true)); items.add(new CompletionCandidate("numeric range","${1:0.0}..${2:100.0}$0",CompletionKind.KEYWORD,"type",true));}return result(base,items,base.incomplete());}
 // After a dot only names fit, so keyword candidates are dropped.
 if(last.equals(".")) return result(base,base.candidates().stream().filter(c->c.kind()!=CompletionKind.KEYWORD).toList(),base.incomplete());
 // body holds at a statement start: no token yet, or a single identifier or keyword after the last
 // ";" or "=".
 boolean body=tail.size()<=1&&(tail.isEmpty()||tail.getFirst().kind()==TokenKind.IDENTIFIER||tail.getFirst().kind()==TokenKind.KEYWORD);
 // Offers the declarations allowed in the enclosing block kind, ROOT outside all blocks, each
 // followed by its template where one exists, with CONTEXT only for 2.4. Blocks other than ROOT,
 // MODEL and TOPIC also receive the non-keyword names.
 if(body){String kind=block==null?"ROOT":block.node().kind().name();ArrayList<CompletionCandidate> items=new ArrayList<>();for(String k:declarations(kind)){if(k.equals("CONTEXT")&&syntax.language().version().filter(v->v.literal().equals("2.4")).isEmpty())continue;items.add(word(k));String snippet=template(k);if(snippet!=null)items.add(new CompletionCandidate(k+" block",snippet,CompletionKind.KEYWORD,"INTERLIS template",true));}if(!Set.of("ROOT","MODEL","TOPIC").contains(kind))items.addAll(base.candidates().stream().filter(c->c.kind()!=CompletionKind.KEYWORD).toList());return result(base,items,base.incomplete());}
 // Anywhere else, as in expressions, names remain along with the literal and logical keywords.
 return result(base,base.candidates().stream().filter(c->c.kind()!=CompletionKind.KEYWORD||Set.of("TRUE","FALSE","UNDEFINED","DEFINED","THIS","AND","OR","NOT").contains(c.label())).toList(),base.incomplete());
 }
 /**
  * True when any domain with exactly this name has an effective type resolving to a FormattedType;
  * same-named domains in different models all count.
  */
 private static boolean formatted(AnalysisSnapshot s,String name){return s.semanticGraph().symbols().stream().filter(v->v instanceof DomainSymbol&&v.name().value().equals(name)).map(DomainSymbol.class::cast).anyMatch(d->s.semanticGraph().effectiveType(d.id()).map(t->s.semanticGraph().type(t.effectiveType()).orElse(null)).filter(FormattedType.class::isInstance).isPresent());}
 /**
  * Unit and model candidates, then snippets for a bracketed base unit and a unit product.
  */
 private static List<CompletionCandidate> units(CompletionResult b){ArrayList<CompletionCandidate> items=new ArrayList<>(b.candidates().stream().filter(c->Set.of(CompletionKind.UNIT,CompletionKind.MODEL).contains(c.kind())).toList()); items.add(new CompletionCandidate("base unit","[${1:m}]$0",CompletionKind.KEYWORD,"unit",true)); items.add(new CompletionCandidate("unit product","(${1:1} [${2:INTERLIS.m}] * ${3:1} [${4:INTERLIS.m}])$0",CompletionKind.KEYWORD,"unit",true));return items;}
 /**
  * Scans from the end so the nearest header keyword wins; [CLASS, A, EXTENDS] yields CLASS, and a
  * tail without one yields "".
  */
 private static String headerKind(List<SyntaxToken> ts){for(int i=ts.size()-1;i>=0;i--)if(Set.of("MODEL","TOPIC","CLASS","STRUCTURE","ASSOCIATION","VIEW","GRAPHIC","DOMAIN","UNIT").contains(ts.get(i).text()))return ts.get(i).text();return "";}
 /**
  * Index of the last ";" or "=" before end, or -1 when there is none.
  */
 private static int priorBoundary(List<SyntaxToken> ts,int end){for(int i=end-1;i>=0;i--)if(Set.of(";","=").contains(ts.get(i).text()))return i;return -1;}
 private static CompletionCandidate word(String s){return new CompletionCandidate(s,s,CompletionKind.KEYWORD,"INTERLIS syntax");}
 /**
  * Keeps the first candidate for each label and drops later duplicates, carrying over the base
  * range and snapshot id.
  */
 private static CompletionResult result(CompletionResult base,List<CompletionCandidate> values,boolean incomplete){HashSet<String> seen=new HashSet<>();return new CompletionResult(values.stream().filter(c->seen.add(c.label())).toList(),base.replacementRange(),incomplete,base.snapshotId());}
 /**
  * Keyed by node kind name; kinds not listed, such as CLASS, get no declaration keywords.
  */
 private static List<String> declarations(String kind){return switch(kind){case "ROOT"->List.of("MODEL");case "MODEL"->List.of("TOPIC","VIEW TOPIC","CLASS","STRUCTURE","DOMAIN","UNIT","FUNCTION","CONTEXT","LINE FORM");case "TOPIC"->List.of("CLASS","STRUCTURE","ASSOCIATION","VIEW","GRAPHIC","DOMAIN","UNIT","FUNCTION","CONSTRAINTS");case "ASSOCIATION"->List.of("Role");default->List.of();};}
 /**
  * ${n:default} fields are tab stops, $0 is the final caret, and a repeated $1 copies the name
  * into END; keywords without a template give null.
  */
 static String template(String k){return switch(k){case "MODEL"->"MODEL ${1:ModelName} (${2:de})\n  AT \"${3:https://example.org}\"\n  VERSION \"${4:2026-01-01}\"\n  =\n  $0\nEND $1.";case "CLASS","STRUCTURE","TOPIC"->k+" ${1:Name} ${2}=\n  $0\nEND $1;";case "ASSOCIATION"->"ASSOCIATION ${1:Name} ${2}=\n  ${3:first} -- {${4:0..*}} ${5:FirstClass};\n  ${6:second} -- {${7:0..*}} ${8:SecondClass};\n  $0\nEND $1;";case "DOMAIN"->"DOMAIN ${1:Name} ${2}= ${0:TEXT};";case "UNIT"->"UNIT ${1:Name} ${2}= ${0:1 [INTERLIS.m]};";case "VIEW TOPIC"->"VIEW TOPIC ${1:Name} ${2}=\n  DEPENDS ON ${3:BaseTopic};\n  $0\nEND $1;";case "VIEW"->"VIEW ${1:Name} PROJECTION OF ${2:base}~${3:BaseClass};\n=\n  ALL OF $2;\n  $0\nEND $1;";case "GRAPHIC"->"GRAPHIC ${1:Name} BASED ON ${2:BaseClass} =\n  $0\nEND $1;";case "Role"->"${1:role} -- {${2:0..*}} ${3:Target};$0";default->null;};}
 private static Optional<CompletionResult> meta(AnalysisSnapshot snapshot,SyntaxSnapshot s,CompletionQuery q,CompletionResult base){int at=q.cursor().startOffset();TriviaSpan span=s.trivia().stream().filter(t->t.kind()!=TriviaKind.WHITESPACE_GAP&&t.range().startOffset()<=at&&at<=t.range().endOffset()).findFirst().orElse(null);if(span==null)return Optional.empty();String fragment=s.source().text().substring(span.range().startOffset(),at);int marker=fragment.lastIndexOf("!!@");if(marker<0)return Optional.empty();String part=fragment.substring(marker+3);if(part.contains("\n"))return Optional.of(result(base,List.of(),false));int equals=part.indexOf('=');int from=span.range().startOffset()+marker+3+(equals<0?0:equals+1);String prefix=s.source().text().substring(from,at);int leading=prefix.length()-prefix.stripLeading().length();from+=leading;prefix=prefix.stripLeading();List<CompletionCandidate> values=equals<0?MetaAttributeCatalog.names(snapshot,s,span.range().endOffset()):MetaAttributeCatalog.values(snapshot,s,span.range().endOffset(),part.substring(0,equals).strip());String filter=prefix;SourceRange range=s.source().range(from,at);return Optional.of(new CompletionResult(values.stream().filter(c->c.label().startsWith(filter)).toList(),range,false,base.snapshotId()));}
}
