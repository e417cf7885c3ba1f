/*
 * Reads script lines and turns them into tokens in tok, one token per advance call; subclasses
 * supply readline, nextToken and doComment. advance fetches a new logical line whenever the text
 * is used up or the last token was a newline. It joins backslash-continued lines, folds
 * triple-quoted strings that span lines into one quoted literal, counts the line and strips
 * comments. yyText holds the unread rest of the line, always ending in a newline that is returned
 * as its own token. advance also tracks bracket depth, while eat and nl let the parser check
 * tokens and skip separators.
 */
package plus.lex;

import org.jetbrains.annotations.Nullable;

import plus.util.Escape;

abstract class Advance {
	static final String YYEOL = "\n";

	final LexArray<String> yyAnnotation = new LexArray<>();

	/**
	 * Matches a line that begins with a comment; used only to stop a trailing backslash on such a
	 * line from joining the next line.
	 */
	private static final LexRegx rxComment = new LexRegx("^(\\s*)(#.*|//.*|/\\*.*?\\*/)(.*)");

	/**
	 * Tokens after which eat also skips following newlines, so an expression or block may continue
	 * on the next line.
	 */
	private static final LexRegx rxEat = new LexRegx("^([?,:{}(]|(&&)|(\\|\\|)|do|else)$");

	private static final LexRegx rxLTrim = new LexRegx("^(\\s+).*");

	private static final LexRegx rxNL = new LexRegx("^\n");

	private static final LexRegx rxNlSemi = new LexRegx("^[;\n]");

	/**
	 * Static, so triple-quoted text is gathered in one buffer shared by every instance.
	 */
	private static final StringBuilder buf3str = new StringBuilder();

    /**
     * yyLineNumber is error line number
     */
    private static int yyLineNumber;

	String yyScriptName;

	int yyEnableANAREG;

	boolean yyHasLEFTSPACE;

    int yyLexColumn;
	int yyLexNumber;

    String yyOline = "";

	/**
	 * yyPARENa is the open depth of ( and [ together, and yyPARENc the depth of ( alone.
	 */
	int yyPARENc;
	int yyPARENca;

	int yyPARENg;

    String yyText = "";

    Object tok;

    private boolean yyHasRIGHTSPACE;

	private int yyPARENa;

    public static int yyLineNumber() {
        return yyLineNumber;
    }

    static void yyLineNumber(int lineno) {
        yyLineNumber = lineno;
    }

	private static void append3qt(String x) {
		// Drops leading blanks up to a | margin and the line's own newline, then appends a newline
		// unless the line ends in a backslash, which joins it to the next. Example: "  |ab"
		// appends "ab\n".
		String xx = x.replaceAll("(^\\s*[|])|(\n$)", "");

		if (xx.endsWith("\\")) {
			buf3str.append(xx, 0, xx.length() - 1);
		} else {
            buf3str.append(xx).append('\n');
        }
	}

	private static String finish3qt() {
        // Only the final newline is removed before escaping and quoting.
        String w = buf3str.toString().replaceFirst("\n$", "");

		w = Escape.encodeString(w, "\"");

		return "\"" + w + "\"";
	}

	final void advance() {
        String line;

        // Null text means input has ended, so tok stays null from then on.
        if (null == yyText) {
            tok = null;
            return;
        } else {
            // The space after the previous token is the space before this one.
            yyHasLEFTSPACE = yyHasRIGHTSPACE;
        }

        while (yyText.isEmpty() || YYEOL.equals(tok)) {
            buf3str.setLength(0);
            tok = null;

            yyText = null;

            boolean hasNext = true;
            boolean has3str = false;
            // text in front of a triple-quoted string
            String prefix = "";

            while (hasNext && (line = readline()) != null) {
                // Each """ switches between code and string: text before an opening one goes to
                // prefix, string text goes to buf3str, and lines keep being read until the closing
                // one or end of input. Example: x = """ab on one line and cd""" y on the next
                // become x = , the quoted text of ab and cd joined by a newline, then y.
                if (line.contains("\"\"\"")) {
                    while (has3str || line.contains("\"\"\"")) {
                        int ix = line.indexOf("\"\"\"");

                        if (0 <= ix) {
                            String head = line.substring(0, ix);
                            String tail = line.substring(3 + ix);

                            if (has3str) {
                                append3qt(head);
                                line = tail;
                                has3str = false;
                            } else {
                                // a string already closed on this line stays in front
                                prefix = 0 < buf3str.length() ? prefix + finish3qt() + head : head;
                                int iy = tail.indexOf("\"\"\"");

                                buf3str.setLength(0);

                                if (0 > iy) {
                                    append3qt(tail);
                                    line = "";
                                    has3str = true;
                                } else {
                                    append3qt(tail.substring(0, iy));
                                    line = tail.substring(3 + iy);
                                    has3str = false;
                                }
                            }
                        } else {
                            append3qt(line);
                            line = "";
                        }

                        if (!has3str) {
                            continue;
                        }

                        line = readline();

                        if (null == line) {
                            hasNext = false;
                            break;
                        }
                    }

					line = prefix + finish3qt() + (null == line ? "" : line);
					has3str = false;
					buf3str.setLength(0);
				}

                if (hasNext) {
                    // A trailing backslash joins the next line unless the line starts with a
                    // comment; reading stops at the first line without one.
                    if (line.endsWith("\\") && !rxComment.find(line)) {
                        line = line.substring(0, line.length() - 1);
                    } else {
                        hasNext = false;
                    }

                    yyText = (null == yyText) ? line : yyText + line;
                }
            }

            yyOline = yyText;

			if (null == yyText) {
				return;
			}

            // Counted once per logical line, so lines joined by a backslash share one number.
            yyLineNumber(++yyLexNumber);
            yyLexColumn = 0;

            if (0 < lTrim()) {
                yyText = yyText.trim();
            }

            doComment();

            // Text left after comments gets a newline; a blank or comment-only line stays empty,
            // so the loop reads another.
            if (!yyText.isEmpty()) {
                yyText = yyText + YYEOL;
            }
        }

		if (YYEOL.equals(yyText)) {
            yyText = "";
            tok = YYEOL;
            yyHasRIGHTSPACE = true;
        } else {
            yyText = yyText.trim();
			// A full-width space consumed by nextToken is reported together with the original
			// line.
			boolean hasDblsp = yyText.contains("\u3000");
			String oldText = yyText;

            tok = nextToken();

			if (hasDblsp && !yyText.contains("\u3000")) {
				yyINFORMATION("\u5168\u89d2\u7a7a\u767d >>" + oldText + "<<");
			}

            // Spaces after the token are trimmed now and remembered as the next token's left-space
            // flag.
            yyHasRIGHTSPACE = 0 < lTrim();

            yyText += YYEOL;
        }

        // yyPARENg takes the depth change made by the previous token, so it trails yyPARENa by one
        // token: after ( then x, it rises by 1 only when x is read.
        yyPARENg += yyPARENa - yyPARENca;
		yyPARENca = yyPARENa;

		if (1 == tok.toString().length()) {
			if ("[".equals(tok)) {
				yyPARENa += 1;
			} else if ("]".equals(tok)) {
				yyPARENa -= 1;
			} else if ("(".equals(tok)) {
				yyPARENa += 1;
				yyPARENc += 1;
			} else if (")".equals(tok)) {
				yyPARENa -= 1;
				yyPARENc -= 1;
			}
		}
	}

	final void eat(Object x) {
        // Throws with the whole source line when the current token is not x.
        if (!x.equals(tok)) {
            throw new IllegalStateException(yyOline + "\nexpect <" + x + "> actual <" + tok + ">");
        }

        advance();

        // Because nl is used here, semicolons after these tokens are skipped along with the
        // newlines.
        if (rxNL.find(tok) && rxEat.find(x)) {
            nl();
        }
    }

	void requireLeftBraces() {
		if (!"{".equals(tok)) {
			throw new IllegalStateException("Lex '{' : '" + tok + "'");
		}
	}

    abstract Object nextToken();
    abstract void doComment();

    final int lTrim() {
        if (rxLTrim.find(yyText)) {
            String w = rxLTrim.group(1);

            dropMatchToken(w);

            return w.length();
        }

        return 0;
    }

    void dropMatchToken(String x) {
        int len = x.length();

        yyLexColumn += len;
        // Dropping at least the whole text leaves it empty.
        yyText = (yyText.length() <= len) ? "" : yyText.substring(len);
    }

    final void nl() {
        // Skips any run of ; and newline tokens.
        while (rxNlSemi.find(tok)) {
            advance();
        }
    }

    final void optSEMI() {
        // Skips newline tokens only; a ; is left for the caller.
        while ("\\n".equals(tok) || rxNL.find(tok)) {
            advance();
        }
    }

    @Nullable
    abstract String readline();

    abstract void yyINFORMATION(Object x);
}
