/*
 * Syntax-tree helpers for editor queries: flattening nodes, filtering real source tokens and
 * finding the innermost named block around an offset. block maps declaration nodes to a Block, and
 * withActualEnd takes the END name from the tokens, so callers see a name even when the parsed
 * node has none.
 */
package guru.interlis.compiler.query;

import guru.interlis.model.Modifier;
import guru.interlis.syntax.AssociationDeclarationSyntax;
import guru.interlis.syntax.ClassDeclarationSyntax;
import guru.interlis.syntax.GraphicDeclarationSyntax;
import guru.interlis.syntax.ModelSyntax;
import guru.interlis.syntax.StructureDeclarationSyntax;
import guru.interlis.syntax.SyntaxNode;
import guru.interlis.syntax.SyntaxSnapshot;
import guru.interlis.syntax.SyntaxToken;
import guru.interlis.syntax.TokenKind;
import guru.interlis.syntax.TokenOrigin;
import guru.interlis.syntax.TopicSyntax;
import guru.interlis.syntax.TriviaKind;
import guru.interlis.syntax.ViewDeclarationSyntax;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

final class EditorSyntax {
 private EditorSyntax(){}
 /**
  * model marks MODEL nodes; viewTopic marks topics carrying the VIEW modifier.
  */
 record Block(SyntaxNode node,String name,Optional<String> endName,boolean model,boolean viewTopic){}
 /**
  * Structures always start with an empty END name, so only withActualEnd can supply one.
  */
 static Optional<Block> block(SyntaxNode n){return switch(n){case ModelSyntax m->Optional.of(new Block(n,m.name(),m.endName(),true,false));case TopicSyntax t->Optional.of(new Block(n,t.name(),t.endName(),false,t.modifiers().contains(Modifier.VIEW)));case ClassDeclarationSyntax c->Optional.of(new Block(n,c.name(),c.endName(),false,false));case StructureDeclarationSyntax s->Optional.of(new Block(n,s.name(),Optional.empty(),false,false));case AssociationDeclarationSyntax a->Optional.of(new Block(n,a.name(),a.endName(),false,false));case ViewDeclarationSyntax v->Optional.of(new Block(n,v.name(),v.endName(),false,false));case GraphicDeclarationSyntax g->Optional.of(new Block(n,g.name(),g.endName(),false,false));default->Optional.empty();};}
 /**
  * Takes the last END at or after the end of the final child that is followed by an identifier, so
  * END lines of nested children are skipped; a node without children is searched from its start.
  */
 static Block withActualEnd(SyntaxSnapshot syntax,Block b){List<SyntaxToken> ts=tokens(syntax).stream().filter(t->t.range().startOffset()>=b.node.range().startOffset()&&t.range().endOffset()<=b.node.range().endOffset()).toList();int childEnd=b.node.children().stream().mapToInt(n->n.range().endOffset()).max().orElse(b.node.range().startOffset());for(int i=ts.size()-2;i>=0;i--)if(ts.get(i).text().equals("END")&&ts.get(i).range().startOffset()>=childEnd&&ts.get(i+1).kind()==TokenKind.IDENTIFIER)return new Block(b.node,b.name,Optional.of(ts.get(i+1).text()),b.model,b.viewTopic);return b;}
 static List<SyntaxNode> nodes(SyntaxSnapshot s){ArrayList<SyntaxNode> out=new ArrayList<>();collect(s.root(),out);return out;}
 /**
  * Pre-order, so the root comes first and each node precedes its descendants.
  */
 private static void collect(SyntaxNode n,List<SyntaxNode> out){out.add(n);for(SyntaxNode c:n.children())collect(c,out);}
 /**
  * Keeps default-channel tokens from the source, dropping EOF, tokens of any other origin and
  * tokens whose range equals a trivia span.
  */
 static List<SyntaxToken> tokens(SyntaxSnapshot s){return s.tokens().stream().filter(t->t.origin()==TokenOrigin.SOURCE&&t.kind()!=TokenKind.EOF&&t.channel()==0&&s.trivia().stream().noneMatch(v->v.range().equals(t.range()))).toList();}
 /**
  * Comment trivia includes both edges but strings count only strictly inside, so a cursor right
  * after a closing quote is not inert.
  */
 static boolean inert(SyntaxSnapshot s,int offset){return s.trivia().stream().anyMatch(t->t.kind()!=TriviaKind.WHITESPACE_GAP&&t.range().startOffset()<=offset&&offset<=t.range().endOffset())||s.tokens().stream().anyMatch(t->t.kind()==TokenKind.STRING&&t.range().startOffset()<offset&&offset<t.range().endOffset());}
 /**
  * The smallest block whose range includes the offset, both ends inclusive.
  */
 static Optional<Block> enclosing(SyntaxSnapshot s,int offset){return nodes(s).stream().flatMap(n->block(n).stream()).map(b->withActualEnd(s,b)).filter(b->b.node.range().startOffset()<=offset&&offset<=b.node.range().endOffset()).min(Comparator.comparingInt(b->b.node.width()));}
}
