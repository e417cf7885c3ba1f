/*
 * Parses statements and rule patterns of the script language into nodes, working down the token
 * stream from the lexer. statement dispatches on the current token to block, if, for, do, while,
 * try and function handling, or to simpleStmt for single statements. Each statement ends by
 * skipping trailing separators with nl. Compound statements save the surrounding generated code
 * with unloadBuffer and let their body fill the buffer. They then collect the body, put the saved
 * code back with restoreBuffer and gen one node holding the body. All loops share the cBREAK
 * counter: break and continue raise it, and each loop uses hasBreak to check it and rewind it
 * before picking its break-aware keyword.
 */
package plus.lex;

abstract class Action extends Expression {
    /**
     * Counter for range patterns; each two-part pattern takes the next value as the id of its
     * comparison node, so the first gets "1" and the second "2".
     */
    private int cP2PID;

	/**
	 * PATTERN is ACTION
	 */
	@Override
	void action() {
		// The body is a brace block whose statements are read until } or end of input, each
		// through optStatement so blank lines and semicolons are skipped.
		eat("{");
		nl();

		while (null != tok && !"}".equals(tok)) {
			optStatement();
		}

		eat("}");
		nl();
	}

	/**
	 * Count of break and continue statements parsed so far; a loop records it on entry and
	 * hasBreak rewinds it on exit.
	 */
	private int cBREAK;

    private void doStmt() {
        // The enclosing code is saved so the body collects on its own; it is restored before the
        // While node is added.
        Object[] backup = unloadBuffer();
        int breakCount = cBREAK;

        eat(Keyword.SymDO);
        optSEMI();

        // After the newlines, ; } or a newline means an empty body, a brace block is parsed as one
        // statement, and otherwise bare statements are read one by one until the while token.
        if (rxDOSTMT.find(tok)) {
            nl();
        } else if (Keyword.SymWHILE == tok) {
            // empty body
        } else if ("{".equals(tok)) {
            statement();
        } else {
            while (Keyword.SymWHILE != tok) {
                statement();
            }
        }

        eat(Keyword.SymWHILE);
        Object e = logicalop();
        Object[] stmt = codeBuf.toArray();

        restoreBuffer(backup);

        // SyyBDO marks a do loop whose body contained break or continue.
        gen(new Node.While(hasBreak(breakCount) ? Keyword.SyyBDO : Keyword.SymDO, e, stmt));
    }
	
	private static final LexRegx rxDOSTMT = new LexRegx("^[;}\n]");

	/**
	 * Print with no arguments, used as the action of a pattern rule that produced no code.
	 */
	private final static Node.Print EMPTY_PRINTSTMT = new Node.Print(Keyword.toName(Keyword.SymPRINT),
        Function.EMPTY_ARRAY, "", "");

    /**
     * sema selects the clause: 1 is the initialiser, parsed with enableReAssign raised; 2 is the
     * condition, passed through genCompare; 3 is the step. An empty clause, where the next token
     * is ; or ), yields Function.EMPTY_ARRAY. A trailing ; and one newline after it are consumed.
     */
    private Object forArguments(int sema) {
        if (1 == sema) {
            enableReAssign += 1;
        }

        Object e = Function.EMPTY_ARRAY;

        if (!";".equals(tok) && !")".equals(tok)) {
            e = (2 == sema) ? genCompare(expression()) : expression();
        }

        if (";".equals(tok)) {
            advance();

            if ("\n".equals(tok)) {
                advance();
            }
        }

        if (1 == sema) {
            enableReAssign -= 1;
        }

        return Type.unWrapList(e);
    }

	private void forStmt() {
        Object e1;
        Object e2;
        Object e3;
        Object[] backup = unloadBuffer();
        Node.YyVariable left;
        Object right;
        int breakCount = cBREAK;

        eat(Keyword.SymFOR);
        eat("(");

        e1 = forArguments(1);

        // A ) right after the first clause selects the one-clause form; otherwise the three-clause
        // form follows.
        if (")".equals(tok)) {
            eat(")");

            // An assignment supplies the loop variable from its left side and the iterated value
            // from its right.
            if (e1 instanceof Node.Ass) {
                Node.Ass ass = (Node.Ass) e1;
                left = new Node.NAME(ass.id, ass.left.name);
                right = ass.right;
            } else if (e1 instanceof Node.Comp) {
                // For a comparison whose left side is a call, the call's unwrapped argument
                // becomes the loop variable. It is typed through assignType against comp.right
                // when it is a variable and is otherwise turned into a NAME; comp.right is the
                // iterated value.
                Node.Comp comp = (Node.Comp) e1;
                Node.Call call = (Node.Call) comp.left;
                Object arg = Type.unWrapList(call.args);

                if (arg instanceof Node.YyVariable) {
                    Node.YyVariable var = (Node.YyVariable) arg;
                    assignType("ForIn", var.name, comp.right, 0);
                    left = var;
                } else {
                    left = new Node.NAME(Keyword.SyyNAME, arg.toString());
                }

                right = comp.right;
            } else {
                throw new IllegalStateException("unmatch: " + e1);
            }

            optStatement();

            Object[] stmt = codeBuf.toArray();

            restoreBuffer(backup);

            // Checked only after the body is parsed, so only breaks inside this body count.
            Keyword forID = hasBreak(breakCount) ? Keyword.SyyBFOR : Keyword.SymFOR;
            gen(new Node.ForIn(forID, left, right, stmt));
        } else {
            Object cond = forArguments(2);
            // An empty condition becomes Boolean.TRUE, so for(;;) repeats until a break.
            e2 = Type.isEmpty(cond) ? Boolean.TRUE : cond;
            e3 = forArguments(3);

            eat(")");
            optStatement();

            Object[] stmt = codeBuf.toArray();

            restoreBuffer(backup);

            Keyword id = hasBreak(breakCount) ? Keyword.SyyBFOR : Keyword.SymFOR;
            gen(new Node.For(id, e1, e2, e3, stmt));
        }
    }

    /**
     * Returns whether cBREAK grew since count and rewinds it to count, so an inner loop's breaks
     * don't mark the outer loop. Example: count is 2 and one break in the body makes cBREAK 3;
     * breakCount is 1, cBREAK goes back to 2 and the result is true.
     */
    private boolean hasBreak(int count) {
        int breakCount = cBREAK - count;
        cBREAK -= breakCount;

        return 0 < breakCount;
    }

	private void ifStmt() {
        Object[] right;
        Object[] backup = unloadBuffer();

        eat(Keyword.SymIF);

        Object e = logicalop();
        optStatement();
        // The then branch is taken out right away so the else branch fills the buffer on its own.
        // With no else, the else part is empty. cBREAK is not rewound here, so breaks inside an if
        // still mark the enclosing loop.
        Object[] left = unloadBuffer(); // then

        if (Keyword.SymELSE == tok) {
            eat(tok);
            nl();
            optStatement();
            right = codeBuf.toArray(); // else
        } else {
            right = Function.EMPTY_ARRAY;
        }

        restoreBuffer(backup);

        gen(new Node.If(Keyword.SymIF, e, left, right));
    }

	private Object logicalop() {
        // Shared condition parser for if, while and do: it reads a parenthesised list when the
        // token is (, otherwise an expression, and passes the result through genCompare.
        return genCompare("(".equals(tok) ? parenlist() : expression());
    }

	private void optStatement() {
        // Records the line of the statement about to be parsed.
        lexlinenumber = yyLexNumber;
        optSEMI();

        // A ; } or newline token means an empty statement; nl skips semicolons and newlines but
        // leaves } for the caller.
        if (rxOPTSTATEMENT.find(tok)) {
            nl();
        } else {
            statement();
        }
    }

	private static final LexRegx rxOPTSTATEMENT = new LexRegx("^[;}\n]");

	/**
	 * PATTERN
	 */
	Object[] pattern(boolean gencall) {
		Object p1;
		Object p2;
		Object stmt;
		// A rule with only { } becomes its body, or the default print when gencall is set and no
		// code was produced. Otherwise an expression pattern guards the action in an If with no
		// else. A second pattern may follow a comma to form a range, and a missing or empty action
		// becomes the default print.
		if ("{".equals(tok)) {
			action();
			stmt = gencall && codeBuf.isEmpty() ? EMPTY_PRINTSTMT : codeBuf.toArray();
		} else {
			p1 = expression();
			p2 = null;

			if (",".equals(tok)) {
				eat(",");
				p2 = expression();
			}
			
			if ("{".equals(tok)) {
				action();
			}

            Object ex = codeBuf.isEmpty() ? EMPTY_PRINTSTMT : codeBuf.toArray();
            Object cc;

			if (null == p2) {
                cc = genCompare(p1);
			} else {
                cc = new Node.Comp(Integer.toString(++cP2PID), genCompare(p1), genCompare(p2));
			}
			stmt = new Node.If(Keyword.SymIF, cc, Type.castWrapArray(ex), Function.EMPTY_ARRAY);
        }

        nl();
        // Cleared so the next rule starts with an empty code buffer.
        codeBuf.clear();

        return Type.castWrapArray(stmt);
	}

	private void simpleStmt() {
		// Annotations are consumed without generating code.
		if (tok instanceof Node.Annotation) {
			eat(tok);
		} else if (Keyword.SymDELETE == tok) {
			advance();

			Object o = term();
			// delete needs a variable term, optionally followed by a : type.
			Node.YyVariable var = (Node.YyVariable) o;

			if (":".equals(tok)) {
				optType(var.name, false);
			}

			updateType(var, Flags.T11ANY, 17408);
			gen(new Node.Del(var));
		} else if (Keyword.SymBREAK == tok) {
			eat(tok);
			// break and continue both raise cBREAK, so either one marks the enclosing loop through
			// hasBreak.
			cBREAK++;
			gen(new Node.Stmt(Keyword.SymBREAK, Function.EMPTY_ARRAY, Flags.T00VOID));
		} else if (Keyword.SymCONTINUE == tok) {
			eat(tok);
			cBREAK++;
			gen(new Node.Stmt(Keyword.SymCONTINUE, Function.EMPTY_ARRAY, Flags.T00VOID));
		} else if (Keyword.SymEXIT == tok) {
			advance();

			// exit with no expression exits with zero; a non-numeric value draws a warning and is
			// wrapped in a NUMBER conversion.
			Object e = rxOPTSTATEMENT.find(tok) ? Term.NUMBER_ZERO : expression();

			if (!Flags.isNumber(Type.getNodeType(e))) {
				yyWARNING("ToNUMBER: exit(" + e + ")");

				e = new Node.IncDec("NUMBER", e);
			}

			gen(new Node.Stmt(Keyword.SymEXIT, e, Flags.T00VOID));
		} else if (Keyword.SymRETURN == tok) {
			advance();

			cRETURN++;

			// A bare return yields Function.EMPTY_ARRAY. The value is checked against the current
			// function through assignType, and a function still typed T26NIL is given a new type.
			Object e = rxOPTSTATEMENT.find(tok) ? Function.EMPTY_ARRAY : expression();
			Object ex = assignType("RETURN", functionId, e, 0);

			if (Flags.T26NIL == Symbols.getType(functionId)) {
				Symbols.setType(functionId, 16415, 0);
			}

			gen(new Node.Stmt(Keyword.SymRETURN, ex, Type.getNodeType(ex)));
        } else if (Keyword.SymNEXT == tok) {
			eat(tok);
			gen(new Node.Stmt(Keyword.SymNEXT, Function.EMPTY_ARRAY, Flags.T00VOID));
		} else if (Keyword.SymNEXTFILE == tok) {
			eat(tok);
			gen(new Node.Stmt(Keyword.SymNEXTFILE, Function.EMPTY_ARRAY, Flags.T00VOID));
		} else if (Keyword.SymTHROW == tok) {
			advance();

			Object e = expression();

			gen(new Node.Throw(e));
		} else {
			// Any other token starts an expression statement.
			gen(expression());
		}
	}

	private void statement() {
		// Buffered comments are emitted first as one node, with each line prefixed: lines "a" and
		// "b" become "//a\n\t//b".
		if (hasComment()) {
			gen(new Node.Comment(getComment().mkString("//", "\n\t//", "")));
		}

		Object o = tok;

		if ("{".equals(o)) {
			eat("{");
			nl();

			// Unlike action, a nested block calls statement directly and does not skip leading
			// semicolons.
			while (null != tok && !"}".equals(tok)) {
				statement();
			}

			eat("}");
		} else if (Keyword.SymIF == o) {
			ifStmt();
		} else if (Keyword.SymFOR == o) {
			forStmt();
		} else if (Keyword.SymDO == o) {
			doStmt();
		} else if (Keyword.SymWHILE == o) {
			whileStmt();
		} else if (Keyword.SymTRY == o) {
			tryCatchStmt();
		} else if (Keyword.SymFUNCTION == o) {
			eat(tok);
			functionDecl();
        } else {
			simpleStmt();
		}

		// Trailing semicolons and newlines end every statement.
		nl();
	}

	private void tryCatchStmt() {
        Term.BOXING claz;
        LexArray<String> exceptions;
        Object xx;
        Node.NAME name;
        Object[] catstmt;
        LexArray<Node.Catch> catchs = new LexArray<>();
        Object[] backup = unloadBuffer();

        eat(Keyword.SymTRY);
        optStatement();

        Object[] trystmt = unloadBuffer();

        while (Keyword.SymCATCH == tok) {
            exceptions = new LexArray<>();
            eat(tok);
            eat("(");

            // A catch lists one or more class names joined by |, then a variable name; a token
            // that is not a class name, or a missing NAME, throws.
            while (true) {
                xx = tok;
                claz = classNameOrNull(xx);

                if (null == claz) {
                    throw new IllegalArgumentException("Var type mistake! '" + xx + "' " + xx.getClass());
                }

                eat(tok);

                exceptions.add(claz.value.toString());

                if (!"|".equals(tok)) {
                    break;
                }

                eat("|");
            }

            xx = tok;

            if (!(xx instanceof Node.NAME)) {
                throw new IllegalArgumentException("Var type mistake! '" + xx + "' " + xx.getClass());
            }

            name = (Node.NAME) xx;

            eat(tok);
            eat(")");

            // The catch variable is declared with type T11ANY before its body is parsed, so the
            // body can refer to it.
            Symbols.createType(name.name);
            Symbols.setType(name.name, Flags.T11ANY, Flags.T20ASSIGN);

            optStatement();

            catstmt = unloadBuffer(); // catch

            catchs.add(new Node.Catch(name.name, exceptions.toArray(new String[0]), catstmt));
        }

        if (Keyword.SymFINALLY == tok) {
            eat(tok);
            optStatement();
        }

        Object[] finalstmt = unloadBuffer(); // finally
        Object w = new Node.Try(trystmt, catchs.toArray(new Node.Catch[0]), finalstmt);

        restoreBuffer(backup);
        gen(w);
    }

	private void whileStmt() {
        Object[] backup = unloadBuffer();
        int breakCount = cBREAK;

        eat(Keyword.SymWHILE);

        Object e = logicalop();
        optStatement();
        Object[] stmt = codeBuf.toArray();

        restoreBuffer(backup);

        // SyyBWHILE marks a while loop whose body contained break or continue.
        gen(new Node.While(hasBreak(breakCount) ? Keyword.SyyBWHILE : Keyword.SymWHILE, e, stmt));
    }

}
