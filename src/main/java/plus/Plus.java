/*
 * Command-line entry point that reads the options, builds the list of scripts and runs them.
 * Arguments are read in a fixed order: optional -sp source directory, optional -lib library
 * directory, then either -e with inline program text or a script name. The library scripts
 * import.awk and predefJ.awk, an optional user.awk, and the main script are parsed together into
 * one syntax tree. The remaining arguments go to the evaluator, whose result becomes the process
 * exit code.
 */
package plus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import plus.eval.Eval;
import plus.lex.Parser;

/**
 * 実行前に環境を調べて整備する。
 */
public final class Plus {

    private String libPath = "./";

    private static final String IMPORT = "lib/import.awk";

    private static final String PREDEF = "lib/predefJ.awk";

    private static final String USER = "lib/user.awk";

    private String sourcePath = "";

    private static final String AWK_MAGIC_NUMBER = "#!/awk\n";

    private static boolean hasFile(final File f) {
        return f.isFile() && f.canRead();
    }

    /**
     * Copies the elements from start onward, or returns an empty array when start is at or past
     * the end.
     */
    private static String[] slice(final String[] a, final int start) {
        final int length = a.length - start;
        if (0 < length) {
            final String[] arr = new String[length];
            System.arraycopy(a, start, arr, 0, length);
            return arr;
        } else {
            return new String[0];
        }
    }

    /**
     * @param args コマンドライン引数を行変数値に引き渡す。
     */
    public static void main(final String[] args) throws Throwable {
        if (0 == args.length) {
            System.out.print("AWK~Plus [Script] [Options] [Args]\n"
                    + "Options:\n"
                    + "  -F val\tフィールドセパレータ、初期値は空白とタブ\n"
                    + "  -v var = val\t実行前に変数値を代入\n"
                    + "  var = val\tコマンドラインで指定したファイルオープン時に代入\n");
            System.out.println("AWK~plus Ver.2.1");
        } else {
            // An exit code of zero returns normally; any other value ends the JVM with that code.
            final int exitCode = new Plus().execute(args);
            if (0 != exitCode) {
                System.exit(exitCode);
            }
        }
    }

    /**
     * -e option に対応させるには完全テキストかファイル名かの判定を調べる。
     */
    @SuppressWarnings("HardcodedFileSeparator")
    private static final Pattern IS_FULL_AWK = Pattern.compile("^#!/awk\n|\\b(?:BEGIN|END)\\b");

    /**
     * source path のオプション対応。
     */
    private String getPath(final String name) throws IllegalArgumentException {
        // The name is tried as given, then relative to the -sp directory. If neither is a readable
        // file but the name looks like program text, it is returned unchanged. Anything else is
        // rejected.
        if (hasFile(new File(name))) {
            return name;
        } else {
            final File source = new File(sourcePath, name);
            if (hasFile(source)) { // 上流ソースと別パス参照
                return source.getPath();
            } else {
                if (IS_FULL_AWK.matcher(name).find()) {
                    return name;
                }
                throw new IllegalArgumentException(name);
            }
        }
    }

    private int execute(final String[] args) throws Throwable {
        final List<String> list = new ArrayList<>();
        int argp = 0;
        // -sp must come before -lib, since each option is checked only once, in this order.
        if ("-sp".equals(args[argp])) {
            argp++;
            sourcePath = args[argp++];
        }
        if ("-lib".equals(args[argp])) {
            argp++;
            libPath = args[argp++] + "/";
        }
        final String src;
        if ("-e".equals(args[argp])) {
            argp++;
            // The magic line is prepended so that the inline text is recognised as program text,
            // not as a file name.
            src = AWK_MAGIC_NUMBER + args[argp++];
        } else {
            src = getPath(args[argp++]);
        }
        // The library scripts come first, so their definitions are available to the main script,
        // which is added last.
        list.add(libPath + IMPORT);
        list.add(libPath + PREDEF);
        final File user = new File(libPath, USER);
        if (user.isFile()) { // なければスキップ
            list.add(user.getPath());
        }
        list.add(src);

        // 構文解析
        final String[] scripts = list.toArray(new String[0]);
        final Parser.SyntaxTree x = new Parser().parse(scripts);
        // 実行
        return new Eval(x).execute(slice(args, argp));
    } // execute

} // Plus
