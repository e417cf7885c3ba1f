/*
 * Cuts one token per call off the front of the remaining source text, trying patterns in a fixed
 * order: annotation, comment, number, double-quoted then single-quoted string, name, regexp
 * literal, and finally operators. Each match is removed with dropMatchToken before a token object
 * or an operator string is returned. Names that are not operators or keywords are also registered
 * through Symbols.createType. The order matters, because names are tried before the regexp and
 * operator patterns.
 */
package plus.lex;

import plus.util.Escape;
import plus.util.NumHelper;

abstract class Token extends Comment {
	private static final String RXNAMEC = "[A-Za-z_][A-Za-z_0-9.$]*";
	/**
	 * Matches a backquoted name, a plain name that may hold dots and $ after its first character,
	 * or a lone "$".
	 */
	private static final LexRegx rxName = new LexRegx("^(`" + RXNAMEC + "`|" + RXNAMEC + "|[$]).*");  // 識別子 GVar（$9) もどき
	/**
	 * Covers hex, binary, decimal with an optional fraction, and leading-dot fractions, each with
	 * an optional exponent and "_" as a digit separator.
	 */
	private static final LexRegx rxNumber = new LexRegx("^((?:0[Xx][0-9A-Fa-f_]+|0[Bb][01_]+|[0-9][0-9_]*[.]?[0-9_]*|[.][0-9_]+)(?:[eE][+-]?[0-9_]+)?).*");
	private static final LexRegx rxString_SingleQuote = new LexRegx("^('[^'\\\\]*(?:\\\\.[^'\\\\]*)*').*");  // 文字列 '...''...'
	private static final LexRegx rxString_DoubleQuote = new LexRegx("^(\"[^\"\\\\]*(?:\\\\.[^\"\\\\]*)*\").*");  // 文字列 "...""...", \"...""...", ...
	private static final LexRegx rxComment = new LexRegx("^(\\s*)(#.*|//.*|/\\*.*?\\*/)(.*)");  // コメント
	private static final LexRegx rxAnnotation = new LexRegx("^(@[\\w]+([(].*?[)])?).*");  // アノテーション

	// 演算子
	// @see Operator
	private static final LexRegx rxTokens = new LexRegx("^([!]?~|[|]&|[!=]={1,2}|(<<|>{2,3})=?|[<>]=?|[&|^]=|&{1,2}|[|]{1,2}|[!^?]|[+][+]|--|([-+/%]|[*]{1,2})=?|([&|^]|`~)=?|[.]{1,2}|.).*");     // ++ -- **,. &&, ||, !~, ^^. (<>)=, (x)=

	Object nextToken() {

		// Annot 付加情報
		if (rxAnnotation.find(yyText)) {
			final String a = rxAnnotation.group(1);
			dropMatchToken(a);
			yyAnnotation.add(a);
			return new Node.Annotation(a);
		}

		// コメント: 行末なら改行を返す
		if (rxComment.find(yyText)) {
			doComment();
			// A comment that runs to the end of the text yields a newline token; otherwise lexing
			// goes on with the text after the comment.
			return (yyText.isEmpty()) ? "\n" : nextToken();
		}

		// NUMBER
		if (rxNumber.find(yyText)) {
			final String a = rxNumber.group(1);
			dropMatchToken(a);
			// Underscores are removed before parsing and typing, so "1_000" becomes "1000" with
			// int type.
			final String x = a.replace("_", "");
			return new Term.NUMBER(x, NumHelper.normalise(NumHelper.doubleValue(x)));
		}

		// STRING(1): "..." 文字列
		if (rxString_DoubleQuote.find(yyText)) {
			final String a = rxString_DoubleQuote.group(1);
			dropMatchToken(a);
			final String x = a.substring(1, a.length() - 1);
			return new Term.STRING(Escape.nopFilter(x));
		}
		// STRING(2): '...' 文字列
		if (rxString_SingleQuote.find(yyText)) {
			final String a = rxString_SingleQuote.group(1);
			dropMatchToken(a);
			final String x = a.substring(1, a.length() - 1);
			// Single-quoted content gets its double quotes escaped, while double-quoted content
			// only passes through nopFilter.
			return new Term.STRING(Escape.encodeString(x, "\""));
		}

		// 識別子,OP
		if (rxName.find(yyText)) {
			final String a = rxName.group(1);
			dropMatchToken(a);

			// 予約語/識別子
			final String x = Operator.changeOperator(a);
			// A name longer than one character that holds "." or "$" becomes a BOXING, e.g.
			// "system.test"; a lone "$" goes on to the operator check.
			if (1 < x.length() && (0 <= x.indexOf('.') || 0 <= x.indexOf('$'))) {  // $case[1] or system.test...
				return new Term.BOXING(x);
			} else if (Operator.isOperator(x)) {
				return x;  // `$`, `$#`
			} else if (Keyword.contains(x)) {
				return Keyword.apply(x);
			}
			// 識別子
			Symbols.createType(x);
			return new Node.NAME(Keyword.SyyNAME, x);
		}

		// REGEXP: $_[0]~/regexp/ 記法
		final String a = LexRegx.isNativeRegexp(yyText);
		// Regexp literals are recognised only while yyEnableANAREG is zero or less.
		if (0 >= yyEnableANAREG
			&& null != a) {
			dropMatchToken(a);
			final String x = a.substring(1, a.length() - 1);
			return new Term.REGEXP(Escape.nopFilter(x));
		}

		// OP, others
		if (rxTokens.find(yyText)) {
			final String x = rxTokens.group(1);
			dropMatchToken(x);
			return Operator.changeOperator(x);
		}

		// unknow expression
		throw new IllegalStateException("Lex: " + yyText);
	}
}
