/*
 * Enforces an analysis budget and cancellation while parsing, acting as both parse tree listener
 * and error listener. Rule entry and exit track nesting depth, each syntax error counts as a
 * recovery, and crossing either AnalysisBudget limit throws AnalysisBudgetExceededException.
 */
package guru.interlis.compiler.internal.antlr;

import guru.interlis.compiler.AnalysisBudget;
import guru.interlis.compiler.internal.AnalysisBudgetExceededException;
import guru.interlis.execution.CancellationToken;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.TerminalNode;

final class ParseBudget extends BaseErrorListener implements ParseTreeListener {
  private final AnalysisBudget budget;
  private final CancellationToken cancellation;
  /**
   * Counters never reset, so a reused instance carries counts into the next parse.
   */
  private int depth;
  private int recoveries;

  ParseBudget(AnalysisBudget budget, CancellationToken cancellation) {
    this.budget = budget;
    this.cancellation = cancellation;
  }

  @Override
  public void enterEveryRule(ParserRuleContext context) {
    cancellation.throwIfCancellationRequested();
    // Incremented before the check, so with maxParseRuleDepth 3 the fourth nested rule throws.
    if (++depth > budget.maxParseRuleDepth()) {
      throw new AnalysisBudgetExceededException(
          "maxParseRuleDepth", budget.maxParseRuleDepth());
    }
  }

  @Override
  public void exitEveryRule(ParserRuleContext context) {
    // Balances enterEveryRule so depth is current nesting, not total rules entered.
    depth--;
  }

  @Override
  public void visitTerminal(TerminalNode terminal) {
    cancellation.throwIfCancellationRequested();
  }

  @Override
  public void visitErrorNode(ErrorNode error) {
    cancellation.throwIfCancellationRequested();
  }

  @Override
  public void syntaxError(
      Recognizer<?, ?> recognizer,
      Object symbol,
      int line,
      int column,
      String message,
      RecognitionException error) {
    cancellation.throwIfCancellationRequested();
    // With maxRecoveryEvents 2, the third reported syntax error throws.
    if (++recoveries > budget.maxRecoveryEvents()) {
      throw new AnalysisBudgetExceededException(
          "maxRecoveryEvents", budget.maxRecoveryEvents());
    }
  }
}
