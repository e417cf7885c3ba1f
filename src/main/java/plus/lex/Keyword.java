package plus.lex;

import java.util.HashMap;
import java.util.Map;

/**
 * Reserved words (Sym...) and the node kinds of the parser (Syy..., SymINVOKE, SymHAS).
 */
public enum Keyword {
    SymBEGIN("BEGIN"),
    SymEND("END"),
    SymFUNCTION("function"),
    SymIF("if"),
    SymELSE("else"),
    SymWHILE("while"),
    SymDO("do"),
    SymFOR("for"),
    SymBREAK("break"),
    SymCONTINUE("continue"),
    SymNEXT("next"),
    SymNEXTFILE("nextfile"),
    SymEXIT("exit"),
    SymRETURN("return"),
    SymDELETE("delete"),
    SymGETLINE("getline"),
    SymPRINT("print"),
    SymPRINTF("printf"),
    SymVAR("var"),
    SymVAL("val"),
    SymTRY("try"),
    SymCATCH("catch"),
    SymFINALLY("finally"),
    SymTHROW("throw"),
    SymPACKAGE("package"),
    SymIMPORT("import"),
    /**
     * Constants from here on have no word, so WORDS never holds them.
     */
    SymINVOKE,
    SymHAS,
    SyyARRAY,
    SyyASSIGN,
    SyyBDO,
    SyyBFOR,
    SyyBWHILE,
    SyyCALL,
    SyyFN,
    SyyFNI,
    SyyFNP,
    SyyFVal,
    SyyFValFuture,
    SyyNAME,
    SyyNEW,
    SyyQIF;

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<String, Keyword> WORDS = new HashMap<>();

    static {
        for (Keyword x : values()) {
            if (null != x.word) WORDS.put(x.word, x);
        }
    }

    /** the reserved word, or null for a node kind. */
    private final String word;

    Keyword() {
        this(null);
    }

    Keyword(String word) {
        this.word = word;
    }

    /** <code>x</code> is a reserved word. */
    public static boolean contains(String x) {
        // Case-sensitive: "begin" is not reserved.
        return WORDS.containsKey(x);
    }

    /** the constant of the reserved word <code>x</code>. */
    public static Keyword apply(String x) {
        // null for words that are not reserved, including node-kind names such as "SyyCALL".
        return WORDS.get(x);
    }

    /** the word of <code>x</code>, or its constant name for a node kind. */
    public static String toName(Keyword x) {
        // SymIF gives "if"; SyyCALL gives "SyyCALL", as error messages show.
        return null == x.word ? x.name() : x.word;
    }
}
