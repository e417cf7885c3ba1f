/*
 * Defines the bit flags that describe a value's type and attributes, and the tests that read them.
 * The low five bits hold a base kind, and higher bits refine it or add attributes. Each test
 * therefore masks with T11ANY, masks with T14X512M, or checks a single attribute bit.
 */
package plus.lex;

/**
 *  型処理の汎用フラグ定数 Flags 群
 */
public final class Flags {

    static final int  T00VOID     = 0x10 ;          // 空値
    static final int  T01NUM      = 0x01 ;          // 数値
    static final int  T02BOOL     = 0x11 ;          // 真偽値
    public  static final int  T03INT      = 0x21 ;  // 整数
    static final int  T04LONG     = 0x41 ;          // 長整数
    static final int  T05FLOAT    = 0x81 ;          // 単精度浮動小数
    public  static final int  T06DBL      = 0x101 ; // 倍精度浮動小数
    public  static final int  T07STR      = 0x02 ;  // 文字列
    static final int  T08REGX     = 0x12 ;          // 正規表現
    static final int  T09STNUM    = 0x23 ;          // 文字列数値
    static final int  T10CLAZ     = 0x08 ;          // クラス参照
    public  static final int  T11ANY      = 0x1f ;  // 任意型
    /**
     * Same value as T11ANY; masking with it drops subtype bits, e.g. T03INT 0x21 & 0x1f = 0x01, a
     * plain number.
     */
    static final int  T12X15M     = 0x1f ;          // 下位 5 ビットの型マスク
    static final int  T13OBJ      = 0x11f ;         // オブジェクト
    /**
     * Also keeps the subtype bits, so isInteger and isDouble can tell 0x21 from 0x101.
     */
    static final int  T14X512M    = 0x1ff ;         // 下位 9 ビットの型マスク
    static final int  T15VARG     = 0x200 ;         // 可変長引数
    public  static final int  T16ARRAY    = 0x400 ; // 配列
    static final int  T17FVAL     = 0x800 ;         // 関数値
    static final int  T18REF      = 0x1000 ;        // 参照
    static final int  T19VALTYPE  = 0x2000 ;        // val (再代入不可)
    static final int  T20ASSIGN   = 0x4000 ;        // 代入
    static final int  T21FORVAR   = 0x00008000 ;
    static final int  T22CLOSURE  = 0x00010000 ;    // クロージャ
    public  static final int  T23RETURNS  = 0x00020000 ;
    public  static final int  T24ATOM     = 0x00040000 ;
    static final int  T25UNDEFIN  = 0x80000 ;       // 未定義
    /**
     * T25UNDEFIN combined with the bits of T09STNUM: 0x80000 | 0x23.
     */
    public  static final int  T26NIL      = 0x80023 ;
    /**
     * -1 has every bit set, so each single-bit test such as isArray is true for it.
     */
    static final int  T27DISABLE  = -1   ;

    private Flags() {}

    /**
     *  @return 代入済みの任意型なら真
     */
    public static boolean isAnyRefReturn(int x)     { return (Flags.T20ASSIGN | Flags.T11ANY) == x; }
    /**
     * True only when all five low bits are set: T11ANY and T13OBJ (0x11f) pass, T07STR does not.
     */
    static boolean isAnyType(int x)                 { return Flags.T11ANY == (x & Flags.T11ANY); }
    public static boolean isArray(int x)            { return 0 != (x & Flags.T16ARRAY); }
    public static boolean isAssign(int x)           { return 0 != (x & Flags.T20ASSIGN); }
    public static boolean isAtomic(int x)           { return 0 != (x & Flags.T24ATOM); }
    /**
     * T02BOOL 0x11 masked by 0x1f is not 0x01, so isNumber does not treat booleans as numbers.
     */
    static boolean isBoolean(int x)                 { return Flags.T02BOOL == (x & Flags.T14X512M); }
    static boolean isClass(int x)                   { return Flags.T10CLAZ == (x & Flags.T11ANY); }
    public static boolean isClosure(int x)          { return 0 != (x & Flags.T22CLOSURE); }
    static boolean isDouble(int x)                  { return Flags.T06DBL == (x & Flags.T14X512M); }
    public static boolean isFuncVar(int x)          { return 0 != (x & Flags.T17FVAL); }
    public static boolean isInteger(int x)          { return Flags.T03INT == (x & Flags.T14X512M); }
    /**
     * T03INT, T04LONG, T05FLOAT and T06DBL all reduce to 0x01 under T11ANY, so each counts as a
     * number.
     */
    public static boolean isNumber(int x)           { return Flags.T01NUM == (x & Flags.T11ANY); }
    public static boolean isReference(int x)        { return 0 != (x & Flags.T18REF); }
    public static boolean isString(int x)           { return Flags.T07STR == (x & Flags.T11ANY); }
    /**
     * T09STNUM 0x23 masks to 0x03 under T11ANY, so a strnum passes neither isNumber nor isString.
     */
    public static boolean isStrNum(int x)           { return Flags.T09STNUM == (x & Flags.T14X512M); }
    public static boolean isVarArgs(int x)          { return 0 != (x & Flags.T15VARG); }
    static boolean isVoid(int x)                    { return Flags.T00VOID == (x & Flags.T11ANY); }
}
