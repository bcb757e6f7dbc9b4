package logging;

import support.LogPrinter;

/** A printer that a printer set ({@link TlvParser} kind 0) hands each line to. */
public interface LogAppender extends LogPrinter {
}
