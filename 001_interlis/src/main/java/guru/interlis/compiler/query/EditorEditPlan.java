/*
 * An immutable plan of text edits against one source revision of one snapshot, with a caret offset
 * for the editor.
 */
package guru.interlis.compiler.query;

import guru.interlis.model.SnapshotId;
import guru.interlis.source.SourceId;
import guru.interlis.source.SourceRevision;
import guru.interlis.source.TextEdit;

import java.util.List;
import java.util.Objects;

public record EditorEditPlan(String id,String title,SnapshotId snapshotId,SourceId source,SourceRevision revision,List<TextEdit> edits,int caretOffset){
 public EditorEditPlan{Objects.requireNonNull(id);Objects.requireNonNull(title);Objects.requireNonNull(snapshotId);Objects.requireNonNull(source);Objects.requireNonNull(revision);edits=List.copyOf(edits);
  // Every edit must target this plan's source and revision; a single mismatch rejects the whole
  // plan.
  for(TextEdit e:edits)if(!e.range().source().equals(source)||!e.range().revision().equals(revision))throw new IllegalArgumentException("foreign editor edit");}
}
