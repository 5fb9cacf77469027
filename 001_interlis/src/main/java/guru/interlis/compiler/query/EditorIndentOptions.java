/*
 * Indentation settings; unit() gives tabSize spaces or one tab, and tabSize must be 1..16.
 */
package guru.interlis.compiler.query;

public record EditorIndentOptions(int tabSize,boolean insertSpaces){public EditorIndentOptions{if(tabSize<1||tabSize>16)throw new IllegalArgumentException("tab size must be 1..16");}public String unit(){return insertSpaces?" ".repeat(tabSize):"\t";}}
