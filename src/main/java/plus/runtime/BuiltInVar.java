package plus.runtime;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import plus.concurrent.ArrayAccessor;
import plus.concurrent.AtomicNumber;
import plus.concurrent.FutureMap;
import plus.util.NumHelper;

/**
 * AWK variables.
 *
 */
public enum BuiltInVar implements ArrayAccessor<Object,Object>
{
    /**
     * Position 0 of the input record.
     */
    _$(new plus.concurrent.Record()),

    /**
     * The array of input record fields.
     */
    $(new plus.concurrent.Record()),

    /**
     * An array containing the contents of the environment variables. The subscripts of the array are the names of the environment variables and the array values are the values of the associated environment variables.
     * <br>Backslashes in the values are replaced by slashes.
     */
    ENVIRON(new FutureMap()),

    /**
     * An array the elements of which contain the command-line arguments.
     */
    ARGV(new plus.concurrent.Record()),

    /**
     * The number of elements in ARGV.
     */
    ARGC,

    /**
     * The index in ARGV of the "current file" being processed.
     */
    ARGIND,

    /**
     * String value of the output format for converting numbers to string values.
     * <br>The default value is "%.6g".
     */
    CONVFMT("%.6g"),

    /**
     * Description of the last system or I/O error, or an empty string when no error occurred.
     * <br>The default value is "" (the empty string).
     */
    ERRNO(""),

    /**
     * This variable is a string that specifies the space-separated lengths of the input fields.
     */
    FIELDWIDTHS(""),

    /**
     * The name of the current input file.
     */
    FILENAME(""),

    /**
     * The number of the current record in the current input file. Note that the number of the current record in the total input stream (across all input files) is given by NR.
     */
    FNR,

    /**
     * The input field separator. A single space means fields are separated by runs of whitespace.
     */
    FS(" "),

    /**
     * If nonzero, regular expression matching and index are case-insensitive.
     *
     * @see java.util.regex.Pattern#CASE_INSENSITIVE Regex Flag
     */
    IGNORECASE,

    /**
     * The number of fields in the current input record. Reading it forces the current record to be split.
     */
    NF,

    /**
     * The total number of input records seen so far.
     */
    NR,

    /**
     * String value of the output format for printing numbers.
     * <br>The default value is "%.6g".
     */
    OFMT("%.6g"),

    /**
     * The output field separator. The default is a single space (" ").
     */
    OFS(" "),

    /**
     * The output record separator. The default is a newline.
     */
    ORS("\n"),

    /**
     * The elements in this array provide access to information about the running awk program.
     */
    PROCINFO(new FutureMap()),

    /**
     * The result of the last call by the following functions:
     * <ul>
     *   <li> {@link RegExp#gsub(Object...)}
     *   <li> {@link RegExp#sub(Object...)}
     * </ul>
     */
    RESULT(""),

    /**
     * The length of the substring matched by "match".
     * <br>If no match is found, RLENGTH is set to 0.
     */
    RLENGTH,

    /**
     * This is the awk input record separator. Its default value is a string containing a single newline character, which means that an input record consists of a single line of text.
     */
    RS("\n"),

    /**
     * The start of the substring matched by "match".
     * <br>This is one-based in awk, unlike in C, where it is zero-based.
     * <br>If no match is found, RSTART is set to 0.
     */
    RSTART,

    /**
     * The text of the input that terminated the current record.
     */
    RT(""),

    /**
     * The subscript separator, ASCII character 28.
     */
    SUBSEP("\u001C"),

    ;

    /**
     * Lookup table from constant name to constant. It is sized to the number of constants and
     * filled once in the static block.
     */
    private static final Map<String, BuiltInVar> REVERSE_MAP = new HashMap<>(BuiltInVar.values().length);

    static
    {
        // Enum constants are built before this block runs, so every constant already exists when
        // its name is registered.
        for (BuiltInVar b : BuiltInVar.values()) REVERSE_MAP.put(b.name(), b);

        // Load system environment variables into ENVIRON
        Map<String, String> envMap = System.getenv();
        for (Map.Entry<String, String> entry : envMap.entrySet())
        {
            // Environment values get backslashes turned into slashes, as the ENVIRON javadoc
            // states. A Windows-style value like C:\tmp is stored as C:/tmp.
            ENVIRON.putAt(entry.getKey(), entry.getValue().replace('\\', '/'));
        }

        // _$ shares the record of $
        _$.arr = $.arr;
    }

    /**
     * @param  name variable name to be looked up
     * @return BuiltInVar or null
     */
    @Nullable
    public static BuiltInVar forName(String name)
    {
        // Returns null for any name that is not a constant name, including lower-case spellings.
        return REVERSE_MAP.get(name);
    }

    /**
     * @param  name variable name to be translated
     * @return {@code "$" + name} or {@code name}
     */
    public static String getAlias(String name)
    {
        BuiltInVar sv = forName(name);
        if (null != sv)
        {
            // "$" is special-cased first and maps to "_$". Without this it would fall through
            // unchanged, because $ does not enable aliasing.
            if ("$".equals(name))
            {
                return _$.name();
            }
            else if (sv.enableAlias)
            {
                // Only scalar variables get the prefix, e.g. getAlias("NR") gives "$NR". Array
                // variables such as "ARGV", and names that are not built-ins, come back unchanged.
                return "$"+name;
            }
        }
        return name;
    }

    /** Whether getAlias prefixes the name with "$". */
    private final boolean enableAlias;

    /** Aim for the speed of "int type". */
    private static final int NumberType = 0;

    /** Aim for the speed of "String type". */
    private static final int StringType = 1;

    /** Classify the type of obj and get it in get. */
    private static final int ObjectType = 2;

    /** Classify the type of arr and get it in getAt. */
    private static final int ArrayType = 3;

    /** Fixed variable type. */
    private final int type;

    /**
     * Holds the value only for number-typed variables; the other types never write to it.
     */
    private final AtomicNumber atom = new AtomicNumber();
    private transient ArrayAccessor<Object,Object> arr;
    private volatile Object obj;

    /**
     * type: NumberType
     */
    BuiltInVar()
    {
        this.enableAlias = true;
        type = NumberType;
    }

    /**
     * type: StringType or ObjectType
     */
    BuiltInVar(Object object)
    {
        this.enableAlias = true;
        // The type is fixed here for the life of the constant. A String default makes every later
        // put store a string conversion.
        type = object instanceof String ? StringType : ObjectType;
        obj = object;
    }

    /**
     * @see #$
     * @see #ENVIRON
     * @see #ARGV
     * @see #PROCINFO
     */
    BuiltInVar(ArrayAccessor<Object,Object> aao)
    {
        // Array variables are never given a "$" alias by getAlias.
        this.enableAlias = false;
        type = ArrayType;
        arr = aao;
    }

    /**
     * Restores the default values.
     */
    public static void reInitialize()
    {
        // Only these variables are reset. ERRNO, FILENAME, FIELDWIDTHS, RT, RESULT, the arrays and
        // the match results keep their current values.
        CONVFMT.put("%.6g");
        FNR   .put(  0 );
        FS    .put(" ");
        IGNORECASE.put(0);
        NR    .put(  0 );
        OFMT  .put("%.6g");
        OFS   .put(" ");
        ORS   .put("\n");
        RS    .put("\n");
        SUBSEP.put("\u001C");
    }

    /**
     * @return get Variable Object
     */
    public Object get()
    {
        switch (type)
        {
            case NumberType:
                // Reading NF makes the record produce $0, and then $1 when NF is positive, so that
                // NF reflects the current record.
                if (this == NF)
                {   // force update NF
                    $.getAt(0);
                    if (NF.intValue() > 0) $.getAt(1);
                }
                // Number-typed variables are always returned as an int.
                return atom.intValue();
            case ArrayType:
                return arr;
            default:
                return obj;
        }
    }

    /**
     * put obj
     * @param object obj
     */
    public void put(Object object)
    {
        switch (type)
        {
            case NumberType:
                atom.setAtom(NumHelper.doubleValue(object));
                break;
            case StringType :
                // A non-string value is converted using the current CONVFMT, and null is stored as
                // "".
                obj = RunHelper.toString(null, object);
                break;
            case ArrayType  :
                // There is no break, so an array assignment also sets obj to the same value. A
                // value that is not an ArrayAccessor throws here, before obj is touched.
                arr = (ArrayAccessor<Object,Object>) object;
            default         :
                obj = object;
                break;
        }
    }

    /**
     * compute obj array.
     * @param op       calculate operator
     * @param operand obj
     * @return calculate result
     */
    public Object calculate(String op, Object operand)
    {
        // Only number-typed variables apply the operator. All other types treat calculate as plain
        // assignment and ignore op.
        if (type == NumberType)
        {
            return atom.calculate(op, operand);
        }
        else
        {
            put(operand);
            return operand;
        }
    }

    /**
     * @param field column number
     * @return field object, or get returned
     */
    @Override
    public Object getAt(Object field)
    {
        // A null subscript means the variable itself. A non-null subscript is only meaningful for
        // array-typed variables, which have arr set.
        if (null != field)
        {
            return arr.getAt(field);
        }
        else
        {
            return get();
        }
    }

    /**
     * put obj array.
     * @param field        column number
     * @param fieldObject column object
     */
    @Override
    public void putAt(Object field, Object fieldObject)
    {
        if (null != field)
        {
            arr.putAt(field, fieldObject);
        }
        else
        {
            put(fieldObject);
        }
    }

    /**
     * @return atom intValue
     */
    public int intValue()
    {
        // Reads the numeric slot whatever the type. For non-number variables this is not their
        // value.
        return atom.intValue();
    }
    @Override
    public String toString()
    {
        return get().toString();
    }

}
