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
		return updateType(e, 31, 1024);
	}

	/**
	 * resolve the type of two differing types.
	 */
	static int checkType(final int t1, final int t2) {
		final int m1 = t1 & 0x1f;
		final int m2 = t2 & 0x1f;
		if (524323 == t1 || 524323 == t2 || (m1 == m2)) {
			return 524323 == t1 ? t2 : t1;
		} else if (31 == m1) {
			return t1;
		} else if (31 == m2) {
			return t2;
		} else if (Flags.isStrNum(t1)) {
			return t1;
		} else if (Flags.isStrNum(t2)) {
			return t2;
		} else if ((1 == m1 || 2 == m1) && (1 == m2 || 2 == m2)) {
			return t1 | 0x23;
		} else {
			return 524323 == t1 ? t2 : t1;
		}
	}

	/**
	 * Masked node type.
	 */
	static int getMaskType(final Object e) {
		return Type.getNodeType(e) & 0x1f;
	}

	/**
	 * modify to update increment or negate type.
	 */
	static Node.YyVariable incdecNegateType(final Node.YyVariable e) {
		return updateType(e, 1, 16384);
	}

	/**
	 * modify to update type information.
	 */
	static Node.YyVariable updateType(final Node.YyVariable e, final int defaults, final int orType) {
		final int t1 = Symbols.getType(e.name);
		final int t2 = (524323 == t1) ? defaults : t1;
		if (524323 != t2) {
			int w = orType;
			if (!Type.isEmpty(e.index)) w |= 0x400;
			Symbols.setType(e.name, t2, w);
		}
		return e;
	}

	/**
	 * to set type information to symbols.
	 */
	Object assignType(final String cid, final String name, final Object e, final int optTyp) {
		final int w = Type.getNodeType(e);
		final int t1 = ((524288 == w) ? 31 : w) & ~0x400;
		final int t2 = Symbols.setType(name, t1, 0x4000 | optTyp);
		final int m1 = t1 & 0x1f;
		final int m2 = t2 & 0x1f;
		if (m1 != m2 && Flags.isAnyType(t2) && "RETURN".equals(cid)) {
			final int t3 = checkType(t2, t1);
			if (t2 != t3) {
				Symbols.resetFunctionType(name);
				Symbols.setType(name, t3, 16384);
			}
		}
		if (Flags.isAnyType(t1) && !Flags.isVoid(t2) && 0 == (m1 & m2)) {
			if (1 >= m2) {
				yyWARNING(cid + " ? " + name + " <" + Integer.toHexString(m2) + "> : " + e + " <" + Integer.toHexString(m1) + ">");
				return new Node.IncDec("NUMBER", e);
			}
		}
		return e;
	}

	/** optional to attributed typenames, and return type number. */
	T4Types optType(final String name, final boolean wantColon) {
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
					typ = 287;
				}
				sType = nameNode.name;
			} else if (tok instanceof Term.BOXING) {
				final Term.BOXING boxing = (Term.BOXING) tok;
				typ = 287;
				sType = boxing.id;
			} else {
				throw new IllegalStateException(String.valueOf(tok));
			}
			advance();
			if ("[".equals(tok)) {
				sType += subType();
			}
			while ("*".equals(tok)) {
				typ |= 0x200;
				advance();
			}
			return 0 > name.indexOf('.') ? new T4Types(Symbols.setType(name, typ, 0), sType) : new T4Types(typ, sType);
		}
		return new T4Types(524323, "");
	}

	private String subType() {
		final LexArray<String> buf = new LexArray<String>();
		eat("[");
		while (!"]".equals(tok)) {
			buf.add(Objects.toString(tok, ""));
			eat(tok);
		}
		eat("]");
		return buf.mkString("[", ",", "]");
	}

	static class T4Types {
		final int nType;
		final String sType;

		T4Types(final int nType, final String sType) {
			this.nType = nType;
			this.sType = sType;
		}
	}
}
