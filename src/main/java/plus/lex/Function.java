/*
 * Parses function declarations, function calls and Java-style method invocations. Definitions with
 * a body go into functionMap and prototypes ending in ';' go into builtinMAP. Every call site
 * merges its argument types into callMAP under the resolved function id. codeBuf is the shared
 * output buffer: a declaration saves it with unloadBuffer, lets action() fill it with the body,
 * takes the body out, then puts the saved code back with restoreBuffer. functionId holds the
 * current nesting scope joined with '$' and is empty at top level. updateFunctionDef then folds
 * the recorded call types into each definition's parameter types.
 */
package plus.lex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

abstract class Function extends ParseHelper {
    static final Object[] EMPTY_ARRAY = new Object[0];
    private static final Integer[] EMPTY_INT_ARRAY = new Integer[0];
    private static final Pattern RX_DOLLAR_SPLIT = Pattern.compile("[$]");
    private static final Pattern RX_DOT_SPLIT = Pattern.compile("[.]");
    /**
     * The pattern is anchored, so only the first character of a token is tested. Non-string tokens
     * never match.
     */
    private static final LexRegx rxENDLIST = new LexRegx("^[<|>;)}\n]");
    private static final Pattern RX_METHOD_NAME = Pattern.compile("[.][^.]+$");

    /**
     * Maps a function id to the argument types merged from all of its calls seen so far.
     */
    final Map<String, Integer[]> callMAP = new HashMap<>();
    final List<Object> codeBuf = new LexArray<>();
    /**
     * Functions with a body, while builtinMAP holds prototypes declared with a trailing ';' and an
     * empty body.
     */
    final Map<String, Node.Func> functionMap = new HashMap<>();
    private final Map<String, Node.Func> builtinMAP = new HashMap<>();

    /**
     * Running counts of closure uses and returns; functionDeclImpl measures how much each grows
     * during one body.
     */
    int cCLOSURE;
    int cRETURN;
    String functionId = "";
    int lexlinenumber;
    private int varSequence;

    abstract void action();

    /**
     * Returns an empty array for an id that was never called, so callers can bound loops by length
     * without a null check.
     */
    private Integer[] applyCallMAP(String k) {
        Integer[] x = this.callMAP.get(k);
        return null == x ? EMPTY_INT_ARRAY : x;
    }

    private Object callArgExpr(Object op) {
        return "(".equals(op) ? expression() : term();
    }

    /**
     * Reads any number of consecutive argument groups, such as f(a)(b) or f{a}, and flattens them
     * into one array. A '(' preceded by whitespace does not start a group. An empty group such as
     * f() adds nothing, and the closer is consumed only when it matches its opener.
     */
    Object[] callArguments() {
        Collection<Object> buf = new ArrayList<>();
        while ("(".equals(tok) && !this.yyHasLEFTSPACE || "{".equals(tok)) {
            Object op = tok;
            eat(tok);
            if (!rxENDLIST.find(tok)) {
                buf.add(callArgExpr(op));
                while (",".equals(tok)) {
                    eat(tok);
                    buf.add(callArgExpr(op));
                }
            }
            if ("(".equals(op) && ")".equals(tok) || "{".equals(op) && "}".equals(tok))
                advance();
        }
        return buf.toArray();
    }

    Node.YyCall callStmt(String name) {
        return callStmtImpl(getFunctionId(name), callArguments());
    }

    /**
     * The parameter count and return type come from a defined function first, then a prototype. An
     * unknown id uses the argument count and a nil return type.
     */
    Node.YyCall callStmtImpl(String id, Object[] args) {
        // * 可変長引数の関数は、パラメータ数を型配列の長さとする
        boolean hasVarArgs = false;
        int argslen = args.length;
        Node.Func x = this.functionMap.get(id);
        int parmlen;
        int rtyp;
        if (null != x) {
            parmlen = x.argsLength;
            rtyp = x.nType;
            if (0 < x.argsLength && Flags.isVarArgs(x.parm[x.argsLength - 1].nType))
                hasVarArgs = true;
        } else {
            x = this.builtinMAP.get(id);
            if (null != x) {
                parmlen = x.argsLength;
                rtyp = x.nType;
                if (0 < x.argsLength && Flags.isVarArgs(x.parm[x.argsLength - 1].nType))
                    hasVarArgs = true;
            } else {
                parmlen = argslen;
                rtyp = Flags.T26NIL;
            }
        }

        Integer[] cald = applyCallMAP(id);
        int caldlen = cald.length;
        // A varargs function always records exactly its declared parameter count. Otherwise the
        // longer of this call and the earlier calls wins: f(1) then f(1,"a") gives 2 slots, and
        // slot 1 has no earlier type.
        Integer[] arr = new Integer[hasVarArgs ? parmlen : Math.max(argslen, caldlen)];
        int len = arr.length;
        for (int i = 0; len > i; i++) {
            int t1 = caldlen > i ? cald[i] : Flags.T26NIL;
            int m1 = t1 & Flags.T12X15M;
            int t2 = argslen > i ? Type.getNodeType(args[i]) : t1;
            int m2 = t2 & Flags.T12X15M;
            // Types whose T12X15M bits agree keep this call's type; otherwise checkType reconciles
            // the two.
            int t3 = m1 == m2 ? t2 : checkType(t2, t1);
            if (Flags.T26NIL == t1 && Flags.T26NIL == t2) {
                t3 = Flags.T11ANY;
            } else if (Flags.isArray(t3) && argslen > i) {
                // A named argument keeps its symbol's array type; any other expression in an array
                // slot loses the array flag.
                if (args[i] instanceof Node.NAME) {
                    int typ = Symbols.getType(((Node.NAME) args[i]).name);
                    if (Flags.isArray(typ)) t3 = typ;
                } else {
                    t3 &= ~Flags.T16ARRAY;
                }
            }
            arr[i] = (t3 & ~Flags.T20ASSIGN);
        }

        // * split, sub, gsub の出力引数の型を更新する
        if ("split".equals(id)) {
            int typ = 17439;
            // Assumes split has at least two arguments and that the second is a variable; the cast
            // fails otherwise.
            updateType((Node.YyVariable) args[1], typ, typ);
        } else if (2 < args.length && ("gsub".equals(id) || "sub".equals(id))) {
            int typ = 20480;
            updateType((Node.YyVariable) args[2], typ, typ);
        }

        // Overwrites the entry with the merged types, so the next call merges against every
        // earlier one.
        this.callMAP.put(id, arr);
        return new Node.Call(id, args, rtyp);
    }

    /**
     * Takes the name from a NAME token or a keyword, or generates one. functionId is switched to
     * the qualified name for the body so nested declarations resolve inside it. A nested function
     * also emits an FnI into the enclosing buffer. An anonymous function is returned as a
     * zero-argument Call so it runs where it is written.
     */
    Node.Root functionDecl() {
        String name;
        boolean isAnonymous;

        // *** 名前 ***
        if (tok instanceof Node.NAME) {
            Node.NAME x = (Node.NAME) tok;
            advance();
            name = x.name;
            isAnonymous = false;
        } else if (tok instanceof Keyword) {
            Keyword kw = (Keyword) tok;
            advance();
            name = Keyword.toName(kw);
            isAnonymous = false;
        } else {
            name = makeAnonymousName();
            isAnonymous = true;
        }

        String fullname = Symbols.startLocal(makeFunctionId(name));
        this.functionId = fullname;

        // *** 本体 ***
        Object[] backup = unloadBuffer();
        functionDeclImpl(fullname);
        restoreBuffer(backup);
        Advance.yyLineNumber(yyLexNumber);

        this.functionId = Symbols.endLocal(fullname);
        if (!fullname.equals(name)) gen(new Node.FnI(fullname));

        return isAnonymous
                ? new Node.Call(fullname, EMPTY_ARRAY, Symbols.getType(fullname))
                : new Node.FnI(fullname);
    }

    /**
     * Parameters may span several parenthesized groups, but only the first group sets the call
     * arity: f(a, b)(c) has 3 parameters and plen 2. Non-variable terms in a parameter list are
     * ignored. Local-definition mode stays on through the return type so these names are created
     * as locals.
     */
    private void functionDeclImpl(String name) {
        String[] anno = this.yyAnnotation.moveArray();
        LexArray<Node.FnP> parm = new LexArray<>();
        int linenumber = this.yyLexNumber;

        // *** パラメータ部 ***
        Symbols.setLocalDefMode(true);
        boolean hasLength = false;
        int callPrmlen = 0;
        while ("(".equals(tok)) {
            eat(tok);
            if (!rxENDLIST.find(tok)) {
                boolean hasNext = true;
                while (hasNext) {
                    Object o = term();
                    if (o instanceof Node.YyVariable) {
                        Node.YyVariable x = (Node.YyVariable) o;
                        TypeHelper.TypeInfo rr = optType(x.name, false);
                        int typ = rr.nType;
                        String sType = rr.sType;
                        parm.add(new Node.FnP(x.name, typ, sType));
                    }
                    if (",".equals(tok)) {
                        eat(tok);
                    } else {
                        hasNext = false;
                    }
                }
            }
            eat(")");
            if (!hasLength) {//　最初の呼び出しで１回だけ
                hasLength = true;
                callPrmlen = parm.size();
            }
        }

        // *** 戻り値 ***
        TypeHelper.TypeInfo rr = optType(name, false);
        int typ = rr.nType;
        String sType = rr.sType;
        Symbols.setLocalDefMode(false);

        // *** プロトタイプ宣言 ***
        int parmlen = parm.size();
        int plen = hasLength ? callPrmlen : parmlen;
        String[] comment = getCommentArray();
        if (";".equals(tok)) {
            eat(tok);
            nl();
            Node.FnP[] fnp = parm.toArray(new Node.FnP[parmlen]);
            this.builtinMAP.put(name, new Node.Func(name, fnp, plen, typ, sType, comment, anno, EMPTY_ARRAY));
            return;
        }

        // *** 本体 ***
        Object[] backup = unloadBuffer();
        int closureCount = this.cCLOSURE;
        int returnCount = this.cRETURN;
        // After the body is parsed, each parameter keeps its declared type unless that type is
        // nil, in which case it takes the type inferred from the body. The result is then checked
        // against the symbol table.
        action();
        for (int i = 0; parmlen > i; i++) {
            Node.FnP x = parm.get(i);
            int t1 = Symbols.getType(x.name);
            int w = Flags.T26NIL == x.nType ? t1 : x.nType;
            w = checkType(w, t1);
            parm.set(i, new Node.FnP(x.name, w, x.sType));
        }
        Object[] stmt = unloadBuffer();
        restoreBuffer(backup);

        // *** 関数定義 ***
        int x = Symbols.getType(name);
        int ntype = Flags.T26NIL == x ? Flags.T00VOID : x;

        closureCount = this.cCLOSURE - closureCount;
        // Resets the counter to its value before the body, so this function's closures and returns
        // do not count toward the enclosing function.
        this.cCLOSURE -= closureCount;
        if (0 < closureCount) ntype |= Flags.T22CLOSURE;

        returnCount = this.cRETURN - returnCount;
        this.cRETURN -= returnCount;
        if (1 < returnCount) ntype |= Flags.T23RETURNS;

        // 関数定義の開始行番号に戻す
        Advance.yyLineNumber(linenumber);
        Node.FnP[] fnp = parm.toArray(new Node.FnP[parmlen]);
        this.functionMap.put(name, new Node.Func(name, fnp, plen, ntype, sType, comment, anno, stmt));
    }

    void gen(Object x) {
        this.codeBuf.add(x);
    }

    /**
     * Qualifies the name in the current scope. If no match is found and the name has no '.', it
     * tries each enclosing scope from the outermost inward, checking functionMap only. With
     * functionId "main$outer" and name "f" it tries "main$outer$f" first, then "main$f", then
     * "main$outer$f" again. If nothing matches it returns the bare name.
     */
    String getFunctionId(String name) {
        String k = makeFunctionId(name);
        if (name.equals(this.functionId)
                || k.equals(this.functionId)
                || this.functionMap.containsKey(k)
                || this.builtinMAP.containsKey(k)) {
            return k;
        }
        // スコープを含む場合には、関数スコープを含まない処理
        if (0 <= name.indexOf('.')) {
            return name;
        }
        // 現プログラムスコープから順次上位スコープをチェック
        String[] parts = RX_DOLLAR_SPLIT.split(this.functionId);
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part).append('$');
            String key = sb.append(name).toString();
            if (this.functionMap.containsKey(key)) {
                return key;
            }
            sb.setLength(sb.length() - name.length());
        }
        return name;
    }

    boolean hasFunction(String name) {
        String id = getFunctionId(name);
        return this.builtinMAP.containsKey(id) || this.functionMap.containsKey(id);
    }

    /**
     * With exactly two parts and a known symbol as receiver, this is an instance call on that
     * variable. With more parts, it is a static call whose receiver is the name minus its last
     * segment: "java.lang.Math.abs" gives "java.lang.Math" and "abs". A single part gets an empty
     * receiver.
     */
    Node.Invoke invokeStmt(Keyword id, String name) {
        // Javaクラスメソッド呼び出し
        String[] parts = RX_DOT_SPLIT.split(name);
        parts[parts.length - 1] = getFunctionId(parts[parts.length - 1]);

        Object obj;
        String method;
        if (2 == parts.length && Symbols.findType(parts[0])) {
            if (Symbols.isClosure(parts[0])) this.cCLOSURE++;
            obj = new Node.NAME(Keyword.SyyNAME, parts[0]);
            method = parts[1];
        } else if (1 < parts.length) {
            //　callStaticMethod
            obj = new Term.BOXING(RX_METHOD_NAME.matcher(name).replaceFirst(""));
            method = parts[parts.length - 1];
        } else {
            obj = new Term.BOXING("");
            method = parts[parts.length - 1];
        }

        return invokeStmtImpl(id, obj, method);
    }

    /**
     * Only a following '(' yields arguments and marks a method call rather than a field access. An
     * explicit type is read only when the current token is ':' and the text there starts with ':'.
     */
    Node.Invoke invokeStmtImpl(Keyword id, Object obj, String method) {
        Object[] args = EMPTY_ARRAY;
        boolean isMethod = false;
        if ("(".equals(tok)) {
            args = parenlist();
            isMethod = true;
        }

        int type;
        String sType;
        if (":".equals(tok) && this.yyText.startsWith(":")) {
            TypeHelper.TypeInfo rr = optType(obj + "." + method, false);
            type = rr.nType;
            sType = rr.sType;
        } else {
            type = Flags.T11ANY;
            sType = "";
        }

        // A plain call with no receiver also records its argument types in callMAP. The returned
        // Call node is discarded.
        if (obj.toString().isEmpty() && isMethod) callStmtImpl(method, args);
        return new Node.Invoke(id, obj, method, args, type, sType, isMethod);
    }

    private String makeAnonymousName() {
        return "_anon" + (++this.varSequence) + "_";
    }

    /**
     * With functionId "a$b", name "c" becomes "a$b$c", while "b" stays "a$b" because the scope
     * already ends with "$b". At top level the name is returned unchanged.
     */
    private String makeFunctionId(String name) {
        if (!this.functionId.isEmpty() && !name.equals(this.functionId)) {
            String x = "$" + name;
            return this.functionId.endsWith(x) ? this.functionId : this.functionId + x;
        }
        return name;
    }

    /**
     * Replaces the whole buffer with the saved code. It also resets the line number, because
     * parsing a body moves it forward.
     */
    void restoreBuffer(Object[] saved) {
        this.codeBuf.clear();
        this.codeBuf.addAll(Arrays.asList(saved));
        Advance.yyLineNumber(this.lexlinenumber);
    }

    abstract Object term();

    Object[] unloadBuffer() {
        Object[] x = this.codeBuf.toArray();
        this.codeBuf.clear();
        return x;
    }

    /**
     * For each function, a nil declared parameter type takes the type from its call sites. A
     * parameter beyond the call arity that is still untyped gets an INFO message. Setting the
     * column to 0 makes that message show only the line.
     */
    void updateFunctionDef() {
        for (Map.Entry<String, Node.Func> e : this.functionMap.entrySet()) {
            String k = e.getKey();
            Node.Func x = e.getValue();
            Advance.yyLineNumber(x.linenumber);
            yyLexColumn = 0;

            boolean hasCall = this.callMAP.containsKey(k);
            Integer[] cald = applyCallMAP(k);
            int caldlen = cald.length;
            int parmlen = x.parm.length;
            Node.FnP[] arr = new Node.FnP[parmlen];
            for (int i = 0; parmlen > i; i++) {
                int t1 = caldlen > i ? cald[i] : Flags.T26NIL;
                int t2 = x.parm[i].nType;
                int typ = Flags.T26NIL == t2 ? t1 : t2;
                if (Flags.T26NIL == typ && !(x.argsLength > i)) {
                    yyINFORMATION("uninitialized Function Parameter: " + k + "( " + x.parm[i].name + " )");
                }
                arr[i] = new Node.FnP(x.parm[i].name, typ, x.parm[i].sType);
            }
            // Only when every parameter is part of the call list and the recorded call width
            // differs does the arity become that width. For f(a, b) called only as f(1), it
            // becomes 1.
            int siz = parmlen == x.argsLength ? hasCall && parmlen != caldlen ? caldlen : x.argsLength : x.argsLength;
            this.functionMap.put(k, new Node.Func(k, arr, siz, x.nType, x.sType, x.comment, x.annotation, x.stmt));
            assert parmlen >= caldlen;
        }
    }
}
