/*
 * Parses expressions by recursive descent over the current token tok. Each level calls the next
 * tighter one: orop (ternary and ||), then andop, relativeop, concatop, addop, multiop, unaryop,
 * powerop and invokeop, down to term and factor, which build Node and Term trees. printStmt and
 * getlineStmt share isPRINTSTAT, isGETLINESTAT and cPARENNEST with orop and relativeop. At the
 * print's own paren depth a bare | or a redirect token then ends the argument instead of being
 * read as an operator. addop and unaryop fold zeros and signs, and assignop checks val
 * reassignment against the Symbols type table.
 */
package plus.lex;

import java.util.ArrayList;
import java.util.Collection;

import plus.util.NumHelper;

abstract class Expression extends Function {

    private static final LexRegx rxADDOP = new LexRegx("^([-+])$");
    /**
     * Although ** matches here, unaryop reaches powerop first, and powerop takes ** before this
     * loop sees it.
     */
    private static final LexRegx rxMULTIOP = new LexRegx("^([/%]|[*]{1,2})$");
    private static final LexRegx rxPOWEROP = new LexRegx("^([*]{2})$");
    private static final LexRegx rxRELATIVEOP = new LexRegx("^([!=]={1,2}|[<>]=?|[!]?~)$");
    private static final LexRegx rxANDOP = new LexRegx("^(&{1,2})$");
    private static final LexRegx rxOROP = new LexRegx("^([|]{1,2})$");
    /**
     * Has no end anchor, so it matches any token that starts with <, > or >>, and also |&;
     * relativeop stops on these inside a top-level print argument.
     */
    private static final LexRegx rxREDIRECT = new LexRegx("^(<|>{1,2}|[|]&)");
    /**
     * Matches the assignment tokens: plain = and compound forms such as +=, **=, <<=, >>>=, &= and
     * `~=; == does not match, because no alternative of the group yields =.
     */
    private static final LexRegx rxEXPR = new LexRegx("^(([-+/%]|[*]{1,2})|(<<|>{2,3})|[&|^]|`~|)=$");
    /**
     * Plain String tokens that can still begin another concatenated operand: (, $, ++ and --.
     */
    private static final LexRegx rxCONCATOP = new LexRegx("^([($]|[+][+]|--)$");
    /**
     * Applied to yyText, not tok, to look ahead for getline after a | token.
     */
    private static final LexRegx rxHasGETLINE = new LexRegx("^\\s*getline");
    /**
     * Tokens that, right after print or getline, mean no argument follows: a redirect, ;, ), } or
     * newline.
     */
    private static final LexRegx rxREADLINE = new LexRegx("^[<|>;)}\n]");
    private static final LexRegx rxUNARYOP = new LexRegx("^[-+!]$");

    /**
     * Non-zero turns on the T21FORVAR modifier for var and val in assignop, and makes a var
     * assignment reset the local type first.
     */
    int enableReAssign;                 // val値の再代入制限
    /**
     * Compared with yyPARENc: when they are equal, a print argument is at top level and | or
     * redirect tokens end it; in deeper parentheses they are ordinary operators.
     */
    private int cPARENNEST;             // print 開始時の括弧の深さ
    /**
     * When false, var/val declarations switch Symbols into local definition mode while the
     * declared name is read.
     */
    boolean isGlobalDef;
    /**
     * Set only while getlineStmt reads its target, so relativeop takes no relational operator and
     * < stays for the input source.
     */
    private boolean isGETLINESTAT;
    /**
     * Set while printStmt reads its argument list; see cPARENNEST.
     */
    private boolean isPRINTSTAT;

    /**
     *  配列の添字式: 複数添字、または整数でない数値は INDEX 呼び出しに変換する
     */
    private static Object index(Object[] e) {
        // An empty list is returned unchanged; two or more subscripts always go through INDEX.
        if (0 == e.length)     return e;
        if (1 < e.length)      return new Node.Call("INDEX", Type.castWrapArray(e), Flags.T07STR);
        var typ = Type.getNodeType(e[0]);
        // A single numeric, non-strnum subscript stays as it is only when it is a literal with an
        // integral value: [3] is kept, while [2.5], or [i] with i numeric, becomes INDEX(...).
        // Strings and other types fall through unchanged.
        if (Flags.isNumber(typ) && !Flags.isStrNum(typ)) {
            if (e[0] instanceof Term.NUMBER x) {
                if (0.0 == x.doubleValue() - (int) x.doubleValue())     return e;
                return new Node.Call("INDEX", Type.castWrapArray(e), Flags.T07STR);
            } else {
                return new Node.Call("INDEX", Type.castWrapArray(e), Flags.T07STR);
            }
        }
        return e;
    }

    /**
     * True when the first element is a NUMBER term whose id text is empty; getlineStmt gives such
     * a $ target the same EMPTY_ARRAY as no target.
     */
    private static boolean isEmptyNumber(Object[] a) {
        return 1 <= a.length && a[0] instanceof Term.NUMBER && ((Term.NUMBER) a[0]).id.isEmpty();
    }

    /**
     * Left-associative + and -: a - b + c builds Calc(+, Calc(-, a, b), c).
     */
    private Object addop() {
        Object e = multiop();
        while (rxADDOP.find(tok)) {
            final String op = rxADDOP.group(1);
            eat(tok);
            Object x = multiop();

            //--------------------------------------------------------------
            // 算術演算の定数畳み込み
            //--------------------------------------------------------------
            if (x instanceof Term.NUMBER && "0".equals(((Term.NUMBER) x).id)) {
                if (Flags.isNumber(Type.getNodeType(e))) {
                    yyOPTIMIZE("addop: " + e + " (" + op + " 0)");          // e が数値型の場合
                    continue;
                } else {
                    e = new Node.IncDec("NUMBER", e);                       // any add 0 の場合は数値型化
                    continue;
                }
            }
            // Only 0 + x folds this way; 0 - x falls through to a Calc because it negates x.
            if (e instanceof Term.NUMBER && "0".equals(((Term.NUMBER) e).id) && "+".equals(op)) {
                if (Flags.isNumber(Type.getNodeType(x))) {                  // x が数値型の場合
                    yyOPTIMIZE("addop: (0 +) " + x);
                    e = x;
                    continue;
                } else {
                    e = new Node.IncDec("NUMBER", x);                       // any add 0 の場合は数値型化
                    continue;
                }
            }
            e = new Node.Calc(op, e, x);
        }
        return e;
    }

    /**
     * Both & and && build a logical Comp, with each side passed through genCompare first; a && b
     * && c nests to the left.
     */
    private Object andop() {
        Object e = relativeop();
        while (rxANDOP.find(tok)) {
            final String op = rxANDOP.group(1);
            eat(tok);
            e = new Node.Comp(op, genCompare(e), genCompare(relativeop()));
        }
        return e;
    }

    /**
     * Consumes the assignment operator in tok, reads the right side and returns a Node.Ass; id
     * tells a plain assignment (SyyASSIGN) from a var or val declaration.
     */
    private Node.Ass assignop(Keyword id, Node.YyVariable left, String sType) {
        final String name = left.name;
        // Compound operators drop their trailing =, so += gives + and >>>= gives >>>, while plain
        // = is kept.
        final String op = "=".equals(tok) ? "=" : tok.toString().replaceFirst("=$", "");
        eat(tok);
        // nl() lets the right side start on the next line.
        nl();

        //--------------------------------------------------------------
        // val v = identifier のパターンでは右辺の変数の型を生成する
        //--------------------------------------------------------------
        if (tok instanceof Node.YyVariable && (Keyword.SymVAL == id || Keyword.SymVAR == id)) {
            if (!isGlobalDef)       Symbols.setLocalDefMode(true);
            Symbols.createType(((Node.YyVariable) tok).name);
            if (!isGlobalDef)       Symbols.setLocalDefMode(false);
        }

        int modifier;
        var ex = orop();

        // For var and plain assignment, a target already typed with T19VALTYPE is rejected unless
        // it also has T21FORVAR or is still T26NIL; a var with enableReAssign set resets its local
        // type before the check.
        if (Keyword.SymVAL != id) {                     // val 宣言以外では再代入を検査する
            if (Keyword.SymVAR == id && 0 != enableReAssign) {
                Symbols.resetLocalType(name);
            }
            var typ = Symbols.getType(name);
            if (Flags.T26NIL != typ && 0 != (typ & Flags.T19VALTYPE) && 0 == (typ & Flags.T21FORVAR)) {
                throw new IllegalStateException("ERROR: reassignment to val `" + name + "`");
            }
        }

        // Modifier added beside T20ASSIGN: val gives FORVAR|VALTYPE and var gives FORVAR, both
        // only when enableReAssign is non-zero; otherwise it is 0.
        modifier = 0 != enableReAssign && Keyword.SymVAL == id ? Flags.T21FORVAR | Flags.T19VALTYPE
                 : 0 != enableReAssign && Keyword.SymVAR == id ? Flags.T21FORVAR
                 : 0 ;
        var right = assignType("VAR " + op, name, ex, modifier | Flags.T20ASSIGN);

        //--------------------------------------------------------------
        // 連鎖代入 (a = b = expr)
        //--------------------------------------------------------------
        if (rxEXPR.find(tok))  return new Node.Ass(id, op, left, assignop(id, (Node.YyVariable) ex, sType), Symbols.getType(name), sType);
        return new Node.Ass(id, op, left, right, Symbols.getType(name), sType);
    }

    /**
     * Reads adjacent operands as string concatenation and handles cmd | getline on either side.
     */
    private Object concatop() {
        var e = addop();
        assert null != tok;

        //--------------------------------------------------------------
        // command | getline
        //--------------------------------------------------------------
        if ('|' == tok.toString().charAt(0) && rxHasGETLINE.find(yyText)) {
            var op = tok.toString();
            eat(tok);
            eat(Keyword.SymGETLINE);
            e = getlineStmt(e, op);
        }

        if (e instanceof String)                        return e;

        // Empty string literals are dropped from the parts, so "" a "x" becomes cat_(a, "x"); cat_
        // is built even when only one part remains.
        if (isConcat()) {
            Collection<Object> buf = new ArrayList<>();
            if (!(e instanceof Term.STRING) || 0 != ((Term.STRING) e).id.length()) {
                buf.add(e);
            }

            while (isConcat()) {
                var x = addop();
                if (x instanceof Term.STRING && 0 == ((Term.STRING) x).id.length()) {
                    continue;                       // skip ""
                }

                if ('|' == tok.toString().charAt(0) && rxHasGETLINE.find(yyText)) {
                    var op = tok.toString();
                    eat(tok);
                    eat(Keyword.SymGETLINE);
                    buf.add(getlineStmt(x, op));
                } else {
                    buf.add(x);
                }
            }
            e = new Node.Call("cat_", buf.toArray(), Flags.T07STR);
        }
        return e;
    }

    /**
     * wantColon goes through to optType when the optional type after a variable is read; orop
     * passes true for both ternary branches.
     */
    private Object expr(boolean wantColon) {
        if (Keyword.SymVAR != tok && Keyword.SymVAL != tok) {
            var e = orop();
            // Only a bare variable can be an assignment target; any other orop result is returned
            // as it is.
            if (e instanceof Node.YyVariable x) {
                var rr = optType(x.name, wantColon);
                var typ = rr.nType;
                var sType = rr.sType;

                if (rxEXPR.find(tok)) {
                    // An explicit type annotation is stored first; only plain = passes T20ASSIGN,
                    // while compound forms such as += pass 0.
                    if (!sType.isEmpty())     Symbols.setType(x.name, typ, "=".equals(tok) ? Flags.T20ASSIGN : 0);
                    return assignop(Keyword.SyyASSIGN, x, sType);
                }
                return x;
            } else {
                return e;
            }
        } else {
            //--------------------------------------------------------------
            // var / val 宣言
            //--------------------------------------------------------------
            if (!isGlobalDef)       Symbols.setLocalDefMode(true);
            final var id = (Keyword) tok;
            eat(tok);
            var e = term();
            if (e instanceof Node.YyVariable x) {
                if (!isGlobalDef)       Symbols.setLocalDefMode(false);
                var rr = optType(x.name, false);
                var typ = rr.nType;
                var sType = rr.sType;

                // A typed declaration is stored as assigned, and val adds T19VALTYPE so that
                // assignop later rejects reassignment.
                if (!sType.isEmpty())     Symbols.setType(x.name, typ, Flags.T20ASSIGN
                                                               | (Keyword.SymVAL == id ? Flags.T19VALTYPE : 0));
                return assignop(id, x, sType);
            } else {
                // Anything but a variable after var or val is an error.
                throw new IllegalStateException("unmatch: " + e);
            }
        }
    }

    @Override
    Object expression() {
        if (Keyword.SymPRINT == tok) {
            return printStmt(Keyword.SymPRINT);
        } else if (Keyword.SymPRINTF == tok) {
            return printStmt(Keyword.SymPRINTF);
        } else {
            return expr(false);
        }
    }

    /**
     * Resolves a name already consumed by term, checking in order for field $, array element, post
     * increment, function call and then plain variable.
     */
    private Object factor(Node.NAME name) {
        final String e = name.name;

        //--------------------------------------------------------------------------------------
        // $index
        //--------------------------------------------------------------------------------------
        if ("$".equals(e)) {
            // Without parentheses, yyPARENg is raised while the index is read, so the yyPARENg <=
            // yyPARENca test in optPostIncdec can fail for the inner name and in $i++ the ++ is
            // left for the field; $(expr) needs no guard.
            boolean guardINCDEC;
            if ("(".equals(tok)) {
                guardINCDEC = false;
            } else {
                yyPARENg++;
                guardINCDEC = true;
            }
            // The index is read by nonPostSimpExp, so $-1 keeps its sign and $i + 1 parses as ($i)
            // + 1.
            var ex = new Node.Arr(e, Type.castWrapArray(nonPostSimpExp()));
            if (guardINCDEC)        yyPARENg--;

            return !"++".equals(tok) && !"--".equals(tok) ? ex : optPostIncdec(ex);
        }

        //--------------------------------------------------------------
        // Arr[index]
        //--------------------------------------------------------------
        if ("[".equals(tok)) {
            // name[...] reads its subscript list through term(), which sends [ ... ] through
            // index().
            var ex = arrayType(new Node.Arr(e, Type.castWrapArray(term())));
            return !"++".equals(tok) && !"--".equals(tok) ? ex : optPostIncdec(ex);
        }

        //--------------------------------------------------------------------------------------
        // name ++, name --
        //--------------------------------------------------------------------------------------
        if ("++".equals(tok) || "--".equals(tok)) {
            // cCLOSURE is incremented for each use of a closure variable.
            if (Symbols.isClosure(name.name))   cCLOSURE++;
            return optPostIncdec(name);
        }

        //--------------------------------------------------------------------------------------
        // 関数呼び出し: name( の直後に空白がない場合、または定義済みの関数名の場合
        //--------------------------------------------------------------------------------------
        if ("(".equals(tok) && !yyHasLEFTSPACE) {
            return callStmt(e);
        } else {
            if (hasFunction(e))    return callStmt(e);
        }
        if (Symbols.isClosure(name.name))   cCLOSURE++;
        return name;
    }

    /**
     * After . or .., either the next token is a function name to invoke, or ( or { starts an
     * anonymous function read by functionDecl.
     */
    private Node.YyCall functionValue(Keyword id) {
        if (!"(".equals(tok) && !"{".equals(tok)) {
            var name = tok.toString();
            advance();
            return invokeStmt(id, name);
        } else {
            var e = functionDecl();
            if (e instanceof Node.Call x) {
                System.err.println(x.name + ": 無名関数値　-- ここには来ないはず");
                callStmtImpl(getFunctionId(x.name), x.args);
                return new Node.Invoke(id, "", x.name, x.args, x.nType, "", true);
            } else {
                throw new IllegalStateException("unmatch: " + e);
            }
        }
    }

    /**
     * Method calls bind left to right on a term: a.b.c becomes invoke(invoke(a, b), c), with each
     * method name taken from tok as it is.
     */
    private Object invokeop() {
        var e = term();
        while (".".equals(tok)) {
            advance();
            var methd = tok.toString();
            advance();
            e = invokeStmtImpl(Keyword.SymINVOKE, e, methd);
        }
        return e;
    }

    /**
     * True when tok can start another operand: a non-null token that is not a Keyword, not a
     * String and not in, or one of the String tokens (, $, ++ and --. Operator tokens such as +
     * are Strings, so they end concatenation.
     */
    private boolean isConcat() {
        return (null != tok && !(tok instanceof Keyword) && !"in".equals(tok) && !(tok instanceof String))
                || rxCONCATOP.find(tok);
    }

    /**
     * Left-associative *, / and %.
     */
    private Object multiop() {
        var e = unaryop();
        // yyEnableANAREG is raised only after the first operand and lowered after the loop; the
        // two changes must stay paired.
        yyEnableANAREG++;
        while (rxMULTIOP.find(tok)) {
            final String op = rxMULTIOP.group(1);
            eat(tok);
            e = new Node.Calc(op, e, unaryop());
        }
        yyEnableANAREG--;
        return e;
    }

    /**
     * Parses new ClassName(args): the class token is consumed and resolved by className, any type
     * annotation is read, and callArguments reads the argument list.
     */
    private Node.YyCall newStmt() {
        Object e = tok;
        eat(tok);
        Term.BOXING obj = className(e);
        var rr = optType(e.toString(), false);
        var  typ = rr.nType;
        var sType = rr.sType;
        yyHasLEFTSPACE = false;
        return new Node.Invoke(Keyword.SyyNEW, obj, "", Type.castWrapArray(callArguments()), typ, sType, true);
    }

// nonPostSimpExp := { '-' | '+' } term

    private Object nonPostSimpExp() {
        // Folds any run of leading signs: - + - x has two minuses, so sign ends at 1 and x is
        // returned alone; an odd count gives Calc(-, 0, x).
        int sign = 1;
        while ("-".equals(tok) || "+".equals(tok)) {
            if ("-".equals(tok)) sign *= -1;
            eat(tok);
        }

        Object e = term();
        if (0 > sign)       e = new Node.Calc("-", Term.NUMBER_ZERO, e);

        return e;
    }

    /**
     * Builds a post increment (+-) or decrement (-+) only when yyPARENg <= yyPARENca, otherwise ++
     * or -- stays in tok; the operand must be a YyVariable, or the cast throws ClassCastException.
     */
    private Object optPostIncdec(Object e) {
        if (yyPARENg <= yyPARENca && "++".equals(tok)) {
            advance();
            return new Node.IncDec("+-", incdecNegateType((Node.YyVariable) e));
        } else if (yyPARENg <= yyPARENca && "--".equals(tok)) {
            advance();
            return new Node.IncDec("-+", incdecNegateType((Node.YyVariable) e));
        }
        return e;
    }

    private Object orop() {
        Object e = andop();
        // The condition comes from andop, and each branch is a full expr(true) that may start
        // after a newline.
        if ("?".equals(tok)) {
            eat(tok);
            nl();
            Object e1 = expr(true);
            eat(":");
            nl();
            Object e2 = expr(true);
            //--------------------------------------------------------------
            // 型不一致の警告を出す (任意型は除く)
            //--------------------------------------------------------------
            int t1 = getMaskType(e1);
            int t2 = getMaskType(e2);
            if (Flags.T11ANY != t1 && Flags.T11ANY != t2 && t1 != t2) {
                yyWARNING("TYPE UNMATCH: ? " + e1 + ":<" + Integer.toHexString(t1) + "> " + e2 + ":<" + Integer.toHexString(t2) + ">");
            }
            e = new Node.If(Keyword.SyyQIF, genCompare(e), Type.castWrapArray(e1), Type.castWrapArray(e2));
        } else {
            // Inside a print at its own paren depth a single | is left for the pipe redirect, so
            // print a | "sort" ends the argument there; || is always a logical or, and so is |
            // inside print (a | b).
            while (rxOROP.find(tok) && (!isPRINTSTAT || cPARENNEST < yyPARENc || !"|".equals(tok))) {
                final String op = rxOROP.group(1);
                eat(tok);
                e = new Node.Comp(op, genCompare(e), genCompare(andop()));
            }
        }
        return e;
    }

    /**
     * ** is left-associative here: 2 ** 3 ** 2 builds Calc(**, Calc(**, 2, 3), 2).
     */
    private Object powerop() {
        var e = invokeop();
        while (rxPOWEROP.find(tok)) {
            final String op = rxPOWEROP.group(1);
            eat(tok);

            e = new Node.Calc(op, e, invokeop());
        }
        return e;
    }

    private Node.YyStatement printStmt(Keyword id) {
        // The paren depth at print's start lets orop and relativeop tell top-level redirects from
        // operators in nested parentheses.
        cPARENNEST = yyPARENc;
        advance();
        // hasParen is taken before the arguments are read, so print (a, b) goes to commalist and
        // print a, b goes to optparenlist.
        boolean hasParen = "(".equals(tok);

        isPRINTSTAT = true;
        Object x;
        // A following redirect, ;, ), } or newline means print with no arguments, given as
        // EMPTY_ARRAY.
        if (rxREADLINE.find(tok))           x = Function.EMPTY_ARRAY;
        else if (hasParen)          x = commalist();
        else                        x = optparenlist();
        isPRINTSTAT = false;

        //--------------------------------------------------------------
        // 出力先のリダイレクト (>, >>, |)
        //--------------------------------------------------------------
        String rop = tok.toString();
        var a = Type.castWrapArray(x);
        // rop is the token left after the arguments; only one starting with > or | (>, >>, |, |&)
        // is consumed as a redirect, and its target is a full expr(false).
        if ('>' != rop.charAt(0) && '|' != rop.charAt(0))
            return new Node.Print(Keyword.toName(id), a, "", "");
        else {
            eat(tok);
            return new Node.Print(Keyword.toName(id), a, rop, expr(false));
        }
    }

    /**
     * command and op come from concatop for cmd | getline; term() passes "" for both on a plain
     * getline.
     */
    private Node.Getline getlineStmt(Object command, String op) {
        isGETLINESTAT = true;
        // With isGETLINESTAT set, relativeop takes no relational operator, so a < source after the
        // target stays in tok.
        Object v = rxREADLINE.find(tok) ? Function.EMPTY_ARRAY : term();
        isGETLINESTAT = false;

        final String rid;
        final Object f;
        // An explicit < or |& source takes precedence over a piped command.
        if ("<".equals(tok) || "|&".equals(tok)) {
            rid = tok.toString();
            eat(tok);
            f = term();
        } else {
            if (!"".equals(command)) {
                rid = op;
                f = command;
            } else {
                rid = "";
                f = "";
            }
        }
        // No target, or $ with an empty-id NUMBER index, gives EMPTY_ARRAY as the target; a
        // variable target is typed as an assigned string; any other target throws.
        if (v instanceof Object[] && 0 == ((Object[]) v).length)
            return new Node.Getline(EMPTY_ARRAY, rid, f);
        else if (v instanceof Node.Arr && "$".equals(((Node.Arr) v).name) && isEmptyNumber(((Node.Arr) v).index))
            return new Node.Getline(EMPTY_ARRAY, rid, f);
        else if (v instanceof Node.YyVariable x) {
            updateType(x, Flags.T07STR, Flags.T20ASSIGN);
            // With no source at all, the node gets "" for both the redirect and the source.
            if ("".equals(f))
               return new Node.Getline(Type.castWrapArray(x), "", "");
            else
            return new Node.Getline(Type.castWrapArray(x), rid, f);
        } else {
            throw new IllegalStateException("unmatch: " + v);
        }
    }

    private Object relativeop() {
        Object e = concatop();

        // is/as take the next token as a class name and wrap the left side as the subject of a
        // Comp.
        if ("is".equals(tok) || "as".equals(tok)) {
            var id = tok.toString();
            eat(tok);
            Object ex = tok;
            eat(tok);
            Object obj = className(ex);
            return new Node.Comp(id, Type.castWrapArray(e), obj);
        }

        if ("in".equals(tok)) {
            eat(tok);
            Object ex = concatop();
            // For x in e, a method call on the left becomes a SymHAS Invoke built from the right
            // operand and the call's name and arguments. A varargs right side keeps the raw left;
            // otherwise the left is wrapped in INDEX, as a subscript is.
            if (e instanceof Node.Invoke call)       return new Node.Invoke(Keyword.SymHAS, ex, call.name, call.args, Flags.T27DISABLE, "", true);
            else if (Flags.isVarArgs(Type.getNodeType(ex)))
                return new Node.Comp("in", e, ex);
            else {
                return new Node.Comp("in", new Node.Call("INDEX", Type.castWrapArray(e), Flags.T07STR), ex);
            }
        }

        Object ex = e;
        //--------------------------------------------------------------
        // print 引数中の <, >, |& はリダイレクトとして扱う
        //--------------------------------------------------------------
        while (!isGETLINESTAT && rxRELATIVEOP.find(tok)
        && (!isPRINTSTAT || cPARENNEST < yyPARENc || !rxREDIRECT.find(tok))) {
            final String op = rxRELATIVEOP.group(1);
            eat(tok);
            Object e2 = concatop();
            ex = new Node.Comp(op, ex, e2);
        }
        return ex;
    }

    @Override
    Object term() {
        var x = tok;
        if ("(".equals(x))            return parenlist();
        if ("[".equals(x)) {
            eat(tok);
            // [ ... ] is a subscript list; index() decides whether it stays a plain array or
            // becomes INDEX.
            Object[] ex = optparenlist();
            eat("]");

            return index(ex);
        }

        // Prefix `~, ++ and -- need a variable operand, which is read by a recursive term().
        if ("`~".equals(x)) {
            advance();
            return new Node.IncDec("~", incdecNegateType((Node.YyVariable) term()));
        }
        if ("++".equals(x)) {
            advance();
            return new Node.IncDec("++", incdecNegateType((Node.YyVariable) term()));
        }
        if ("--".equals(x)) {
            advance();
            return new Node.IncDec("--", incdecNegateType((Node.YyVariable) term()));
        }
        // A bare getline has no command, so getlineStmt gets "" for both command and op.
        if (Keyword.SymGETLINE == x) {
            advance();
            return getlineStmt("", "");
        }
        if (Keyword.SymPRINT == x)      return printStmt(Keyword.SymPRINT);
        if (Keyword.SymPRINTF == x)     return printStmt(Keyword.SymPRINTF);
        //--------------------------------------------------------------
        // 関数値 ( . または .. )
        //--------------------------------------------------------------
        if (x.toString().matches("^[.]{1,2}")) {
            final var id = 1 == x.toString().length() ? Keyword.SyyFVal : Keyword.SyyFValFuture;
            advance();
            return functionValue(id);
        }
        if (x instanceof Term.BOXING) {
            advance();
            return invokeStmt(Keyword.SymINVOKE, ((Term.BOXING) x).id);
        }
        if (x instanceof Node.NAME && "new".equals(((Node.NAME) x).name)) {
            advance();
            return newStmt();
        }
        if (x instanceof Node.NAME) {
            advance();
            return factor((Node.NAME) x);
        }
        // Any other token, such as a literal, is consumed and returned as its own node.
        advance();
        return x;
    }

    /**
     * The operand is read by powerop, so -2 ** 2 applies the sign after the power: -(2 ** 2).
     */
    private Object unaryop() {
        if (rxUNARYOP.find(tok)) {
            final String op = tok.toString();
            eat(tok);
            Object e = powerop();
            var ea = Type.castWrapArray(e);

            // ! always produces a B00l node, even on a constant.
            if ("!".equals(op))  return new Node.B00l("!", ea);

            if (e instanceof Term.NUMBER) {

                // For a literal the negation is computed now: -5 gives dd = -5.0, which is
                // normalised by NumHelper and stored as a new NUMBER; 0 and unary + return the
                // literal wrapped by castWrapArray.
                double dd = 0.0 - ((Term.NUMBER) e).doubleValue();
                //--------------------------------------------------------------
                // 数値定数の符号反転を畳み込む (0 と unary + はそのまま)
                //--------------------------------------------------------------
                if (0.0 == dd || "+".equals(op))     return ea;

                Number num = NumHelper.normalise(dd);
                return new Term.NUMBER(num.toString(), num);
            }

            // On non-literals, - becomes 0 - e and unary + is dropped after logging.
            if ("-".equals(op))         return new Node.Calc(op, Term.NUMBER_ZERO, ea);
            else {
                yyOPTIMIZE("unaryop: (" + op + ") " + Type.unWrapList(e));
                return ea;
            }
        } else {
            return powerop();
        }
    }

}
