/*
 * Type inference helpers for the parser. They read node types through Type, merge them into symbol
 * types with Symbols.setType, and parse optional ":Type" annotations from the token stream. The
 * static helpers update a variable's type, while the instance methods use the parser state
 * inherited from Lex (tok, yyText, advance, eat).
 */
package plus.lex;

import java.util.Objects;

abstract class TypeHelper extends Lex {

	/**
	 * modify to update array type.
	 *
	 * <p>
	 * vars(undef) [] => vars(array)
	 */
	static Node.YyVariable arrayType(final Node.Arr e) {
		// An untyped variable used with an index becomes ANY with the array bit set.
		return updateType(e, Flags.T11ANY, Flags.T16ARRAY);
	}

	/**
	 * resolve the type of two differing types.
	 */
	static int checkType(final int t1, final int t2) {
		// Only the masked base types are compared. A nil side or equal bases give the first
		// non-nil type, an ANY side wins, then a StrNum side wins, and a number/string mix gives
		// t1 with the StrNum bit added.
		final int m1 = t1 & Flags.T12X15M;
		final int m2 = t2 & Flags.T12X15M;
		if (Flags.T26NIL == t1 || Flags.T26NIL == t2 || (m1 == m2)) {
			return Flags.T26NIL == t1 ? t2 : t1;
		} else if (Flags.T11ANY == m1) {
			return t1;
		} else if (Flags.T11ANY == m2) {
			return t2;
		} else if (Flags.isStrNum(t1)) {
			return t1;
		} else if (Flags.isStrNum(t2)) {
			return t2;
		} else if ((Flags.T01NUM == m1 || Flags.T07STR == m1) && (Flags.T01NUM == m2 || Flags.T07STR == m2)) {
			return t1 | Flags.T09STNUM;
		} else {
			return Flags.T26NIL == t1 ? t2 : t1;
		}
	}

	/**
	 * Masked node type.
	 */
	static int getMaskType(final Object e) {
		return Type.getNodeType(e) & Flags.T12X15M;
	}

	/**
	 * modify to update increment or negate type.
	 */
	static Node.YyVariable incdecNegateType(final Node.YyVariable e) {
		return updateType(e, Flags.T01NUM, Flags.T20ASSIGN);
	}

	/**
	 * modify to update type information.
	 */
	static Node.YyVariable updateType(final Node.YyVariable e, final int defaults, final int orType) {
		final int t1 = Symbols.getType(e.name);
		// A nil symbol takes defaults; getType has already thrown if the name is unknown.
		final int t2 = (Flags.T26NIL == t1) ? defaults : t1;
		if (Flags.T26NIL != t2) {
			int w = orType;
			// Any non-empty index adds the array bit to what is merged in.
			if (!Type.isEmpty(e.index)) w |= Flags.T16ARRAY;
			Symbols.setType(e.name, t2, w);
		}
		return e;
	}

	/**
	 * to set type information to symbols.
	 */
	Object assignType(final String cid, final String name, final Object e, final int optTyp) {
		final int w = Type.getNodeType(e);
		// An undefined node type becomes ANY, and the array bit is stripped so that assigning a
		// value does not mark the target as an array.
		final int t1 = ((Flags.T25UNDEFIN == w) ? Flags.T11ANY : w) & ~Flags.T16ARRAY;
		final int t2 = Symbols.setType(name, t1, Flags.T20ASSIGN | optTyp);
		final int m1 = t1 & Flags.T12X15M;
		final int m2 = t2 & Flags.T12X15M;
		// When an ANY-typed function's return value has a different base type, the function type
		// is reset and re-merged with the type that checkType resolves.
		if (m1 != m2 && Flags.isAnyType(t2) && "RETURN".equals(cid)) {
			final int t3 = checkType(t2, t1);
			if (t2 != t3) {
				Symbols.resetFunctionType(name);
				Symbols.setType(name, t3, Flags.T20ASSIGN);
			}
		}
		if (Flags.isAnyType(t1) && !Flags.isVoid(t2) && 0 == (m1 & m2)) {
			// An ANY value assigned to a non-void target that shares no base bits with it, and
			// whose masked type is at most 1, draws a warning and is wrapped in a NUMBER
			// conversion node.
			if (1 >= m2) {
				yyWARNING(cid + " ? " + name + " <" + Integer.toHexString(m2) + "> : " + e + " <" + Integer.toHexString(m1) + ">");
				return new Node.IncDec("NUMBER", e);
			}
		}
		return e;
	}

	/** optional to attributed typenames, and return type number. */
	TypeInfo optType(final String name, final boolean wantColon) {
		// When wantColon is set, the text after the ":" token must also begin with ":"; every
		// consecutive colon is then eaten.
		if (":".equals(tok) && (!wantColon || yyText.startsWith(":"))) {
			while (":".equals(tok)) eat(tok);
			nl();
			int typ;
			String sType;
			if (tok instanceof Node.NAME) {
				final Node.NAME nameNode = (Node.NAME) tok;
				if (TypeForGroovy.hasVarType(nameNode.name)) {
					typ = TypeForGroovy.getVarType(nameNode.name);
				} else {
					// Unknown names are typed as objects, but the name itself is kept in sType.
					typ = Flags.T13OBJ;
				}
				sType = nameNode.name;
			} else if (tok instanceof Term.BOXING) {
				final Term.BOXING boxing = (Term.BOXING) tok;
				typ = Flags.T13OBJ;
				sType = boxing.id;
			} else {
				throw new IllegalStateException(String.valueOf(tok));
			}
			advance();
			if ("[".equals(tok)) {
				sType += subType();
			}
			// Each trailing "*" marks the type as varargs.
			while ("*".equals(tok)) {
				typ |= Flags.T15VARG;
				advance();
			}
			// Plain names have their annotated type merged into Symbols and get the merged result
			// back; dotted names are not stored.
			return 0 > name.indexOf('.') ? new TypeInfo(Symbols.setType(name, typ, 0), sType) : new TypeInfo(typ, sType);
		}
		// With no annotation, the result is nil with an empty type name.
		return new TypeInfo(Flags.T26NIL, "");
	}

	private String subType() {
		final LexArray<String> buf = new LexArray<String>();
		eat("[");
		while (!"]".equals(tok)) {
			// Every token up to the closing "]" is collected as text, and a null token becomes "".
			buf.add(Objects.toString(tok, ""));
			eat(tok);
		}
		eat("]");
		return buf.mkString("[", ",", "]");
	}

	static class TypeInfo {
		final int nType;
		final String sType;

		TypeInfo(final int nType, final String sType) {
			this.nType = nType;
			this.sType = sType;
		}
	}
}
