/*
 * Builds an ARGV map keyed by integer position from the command-line arguments, with "-" at index
 * 0. Option arguments take effect at once: -F and --field-separator= set FS, -v and --assign=
 * assign a variable, and -D sets a system property. Everything else is stored in order, including
 * name=value operands. The constructor then sets ARGC to the stored count, ARGIND to 0 and
 * FILENAME to "". next() later steps forward from ARGIND, running assignment operands as it
 * reaches them, so each assignment applies just before the file that follows it.
 */
package plus.concurrent;

import java.util.regex.Pattern;

import plus.BiAccessor;
import plus.reflect.Reflection;
import plus.runtime.BuiltInVar;
import plus.util.Escape;
import plus.util.NumHelper;

public final class Argument extends FutureMap<Integer, Object> {

	public static final String USAGE = "" +
		"AWK~Plus [Script] [Options] [Args]\n" +
		"Options:\n" +
		"  -F val	フィールドセパレータ、初期値は空白とタブ\n" +
		"  -v var = val	実行前に変数値を代入\n" +
		"  var = val	コマンドラインで指定したファイルオープン時に代入\n" +
		"";
	/**
	 * Pairs of option prefix and the letter that picks the action. The first prefix that matches
	 * wins and stops the scan.
	 */
	private static final String[][] ARGV_OPTS = {
		{ "-D", "D" },
		{ "-F", "F" },
		{ "--field-separator=", "F" },
		{ "-v", "v" },
		{ "--assign=", "v" },
	};
	/**
	 * Given to Reflection.has as a one-element argument list, matching the single value a setter
	 * receives.
	 */
	private static final Object[] ONE_OBJECT_ARRAY = new Object[1];

	private final Object owner;

	/**
	 * @param args String[]
	 * @param owner Object
	 */
	public Argument(String[] args, Object owner) {
		super(args.length);
		this.owner = owner;
		parse(args);
		BuiltInVar.ARGC.put(super.size());
		BuiltInVar.ARGIND.put(0);
		BuiltInVar.FILENAME.put("");
	}

	/**
	 * An identifier, optional whitespace, then '='. For example "x=1" and "x =1" both count as
	 * assignments.
	 */
	public static final Pattern rxASSIGN_PAT = Pattern.compile("^[A-Za-z_$][\\w$]*[\\s]*=");

	private static String[] splitVar(String var) {
		int i = var.indexOf('=');
		// Splits at the first '='. "a = b=c" gives name "a" and value " b=c"; only the name is
		// trimmed.
		String name = var.substring(0, i).trim(), value = var.substring(i + 1);
		return new String[] { name, value };
	}

	private static void setProperty(String var) {
		String[] parts = splitVar(var);
		System.setProperty(parts[0], parts[1]);
	}

	/*
	 * 組み込み変数、owner の setter、BiAccessor._GLOBALS の順に代入先を決める
	 */
	private void invoke(String var) {
		String[] parts = splitVar(var);
		String name = parts[0], value = parts[1];
		Object val = NumHelper.toStringNumber(Escape.outputFilter(value));
		if ("FS".equals(name) && parts[1].isEmpty()) {
			val = " ";//空の FS は空白とする
		}
		BuiltInVar builtIn = BuiltInVar.forName(name);
		if (null != builtIn) {
			builtIn.put(val);
		} else if (Reflection.has(owner, name, ONE_OBJECT_ARRAY)) {
			// Derives the setter name from the variable name, for example "ofs" gives "setOfs".
			name = "set" + name.substring(0, 1).toUpperCase() + name.substring(1);
			Reflection.invoke(owner, name, new Object[] { val });
		} else {
			BiAccessor._GLOBALS(name, val);
		}
	}

	private void append(String text) {
		// Stores at the current size, so keys stay consecutive from 0.
		super.putAt(super.size(), NumHelper.toStringNumber(text));
	}

	/*
	 * '--' 以降はオプションとして解釈しない
	 */
	private void parse(String[] args) {
		append("-");//ARGV[0]
		boolean hasOptions = true;
		for (int idx = 0, len = args.length; len > idx; idx ++) {
			String arg = args[idx];
			// Empty operands, including quoted empty ones, are kept as "" and later skipped by
			// next().
			if (arg.isEmpty() || "''".equals(arg) || "\"\"".equals(arg)) {
				append("");
				continue;
			} else if ('-' == arg.charAt(0)) {
				StringBuilder sb = new StringBuilder(arg);
				if (hasOptions) {
					if ("--".equals(arg)) {
						hasOptions = false;
						continue;
					}
					for (String[] argopt: ARGV_OPTS) {
						String opt = argopt[0];
						int pos = 1;
						// Counts how many leading characters match the option, so a partial long
						// form such as "--ass" still selects --assign=.
						while (pos < opt.length() && pos < sb.length() && opt.charAt(pos) == sb.charAt(pos)) {
							pos ++;
						}//オプション名と一致する長さ
						// A match that stops on a '-' matched no option letter, so the next option
						// is tried.
						if ('-' == opt.charAt(pos - 1)) {
							continue;
						}
						char optchr = argopt[1].charAt(0);
						while (pos < sb.length() && Character.isWhitespace(sb.charAt(pos))) {
							pos ++;//空白を読み飛ばす
						}
						// With nothing after the option name, the value is taken from the
						// following argument unless that argument starts with '-'. For example
						// "-F" ":" gives FS=":".
						if (sb.length() <= pos && idx + 1 < args.length && !args[idx + 1].startsWith("-")) {
							sb.append(args[idx + 1]);
							idx ++;
						}
						String val = sb.substring(pos);
						if ('F' == optchr) {
							invoke("FS=" + val);
						} else if ('v' == optchr) {
							invoke(val);
						} else if ('D' == optchr) {
							setProperty(val);
						}
						sb.setLength(0);
						break;
					}
				}
				// An unmatched dash argument, or any dash argument after "--", is kept as an
				// operand.
				if (0 < sb.length()) {
					append(arg);
				}
				continue;
			} else if (rxASSIGN_PAT.matcher(arg).find()) {
				append(arg);
				continue;
			}
			append(arg);
		}
	}

	/*
	 * 次のファイル名を返す。途中の代入引数はここで実行する
	 */
	public Object next() {
		int argc = BuiltInVar.ARGC.intValue();
		int i = BuiltInVar.ARGIND.intValue();
		Object v, arg = "";
		// Example: ARGV ["-", "x=1", "", "data"], ARGC 4, ARGIND 0. The call runs x=1, skips "",
		// and stops at "data" with ARGIND 3. The next call returns "" with ARGIND 4.
		while (argc > ++ i) {
			v = super.getAt(i);
			arg = v;
			String s = arg.toString();
			if (s.isEmpty()) {
				//空文字は読み飛ばす
			} else if (rxASSIGN_PAT.matcher(s).find()) {
				invoke(s);
				arg = "";
			} else {
				break;
			}
		}
		BuiltInVar.ARGIND.put(i);
		BuiltInVar.FILENAME.put(arg);
		return arg;
	}

	@Override
	public Integer arrayKey(Object index) {
		if (index instanceof Number) {
			return ((Number) index).intValue();
		}
		return NumHelper.intValue(index);
	}

}
