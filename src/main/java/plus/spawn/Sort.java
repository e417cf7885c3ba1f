/*
 * Implements a sort utility as a Writer: text written into the inherited StringWriter buffer, plus
 * lines read from any named input files, is gathered when close() runs, ordered, and written to
 * the output. The constructor parses command-line options into global flag bits and a list of key
 * arrays, built by optPOS1 and optPOS12. Each key array holds start field, start character, end
 * field, end character and ordering flags. apply splits every line into fields, sorts index/field
 * pairs with SortComparator, which tries the keys in order, and maps the result back to the
 * original lines. main feeds standard input into the buffer only when no input file was named.
 */
package plus.spawn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import plus.io.Device;
import plus.io.Io;
import plus.io.IoHelper;
import plus.spawn.system.UtilInterface;
import plus.util.Escape;
import plus.util.NumHelper;

public final class Sort extends StringWriter implements UtilInterface {

	/**
	 * Matches every character other than ASCII letters, digits, space and tab; mkKey deletes these
	 * under -d.
	 */
	static final Pattern RX_ALNUM = Pattern.compile("[^a-zA-Z0-9 \t]");
	static final Pattern RX_CNTRL = Pattern.compile("\\p{Cntrl}");
	/**
	 * Leading whitespace, stripped from each field under -b.
	 */
	static final Pattern RX_TOP_SPACE = Pattern.compile("^\\s+");

	private static final int DEFAULT_BYTE_BUFFER_SIZE = 8 * 1024;

	/**
	 * Capture group numbers for the bare and double-quoted alternatives of RX_FS; group 3 is the
	 * single-quoted one.
	 */
	private static final int IDX1 = 1;
	private static final int IDX2 = 2;

	private static final String USAGE = "Usage: sort [OPTION]... [FILE]...\n"
			+ "Write sorted concatenation of all FILE(s) to standard output.\n"
			+ "  -b    ignore leading blanks\n"
			+ "  -d    consider only blanks and alphanumeric characters\n"
			+ "  -f    lower case to upper case characters\n"
			+ "  -g    compare according to general numerical value\n"
			+ "  -n    compare according to string numerical value\n"
			+ "  -r    reverse the result of comparisons\n"
			+ "  -tSEP use SEP(field separator) instead of non-blank to blank transition\n"
			+ "  -u    unique\n"
			+ "  -kPOS1[,POS2] start a key at POS1(origin 1),\n"
			+ "                end it at POS2(default end of line)\n"
			+ "  +POS1[-POS2]  start a key at POS1, end it at POS2(default end of ine)\n"
			+ "  -POS2         end it at POS2(default end of line)\n"
			+ "      --help      display this help and exit (should be alone)\n\n"
			+ "POS is F[.C][OPTS], where F is the field number and C the character position in the field; both are origin 0.\n"
			+ "If neither -t nor -b is in effect, characters in a field are counted from the beginning of the preceding whitespace.\n"
			+ "OPTS is one or more single-letter ordering arg, which override global ordering arg for that key. If no key is given, use the entire line as the key.\n"
			+ "With no FILE, or when FILE is -, read standard input.";

	private static final class Symbol {

		/**
		 * Indexes into a key array; field and character numbers count from 0 once parsed.
		 */
		static final int POS_1 = 0;
		static final int POS_1START = 1;
		static final int POS_2 = 2;
		static final int POS_2END = 3;
		static final int POS_FLAGS = 4;

		/**
		 * Indexes into globals: the OR of global flag bits, and the character of the last position
		 * option seen.
		 */
		static final int G_OPTIONS = 0;
		static final int G_OLD_POS_OPTION = 1;

		/**
		 * Ordering bits; OFLAG_UG (-u) and OFLAG_VG (-v) are global only, and OFLAG_XMASK (127)
		 * keeps just the seven ordering bits when flags are copied into a key.
		 */
		static final int OFLAG_B = 1;
		static final int OFLAG_D = 2;
		static final int OFLAG_F = 4;
		static final int OFLAG_G = 8;
		static final int OFLAG_I = 16;
		static final int OFLAG_N = 32;
		static final int OFLAG_R = 1 << 6;
		static final int OFLAG_UG = 1 << 7;
		static final int OFLAG_VG = 1 << 8;
		static final int OFLAG_XMASK = OFLAG_UG - 1;

		/**
		 * Takes the -t argument as a bare token, a double-quoted string or a single-quoted string
		 * with backslash escapes; the match lands in group 1, 2 or 3.
		 */
		static final Pattern RX_FS = Pattern
				.compile("^([^'\"\\s]+)|\"([^\"\\\\]*(?:\\\\.[^\"\\\\]*)*)\"|'([^'\\\\]*(?:\\\\.[^'\\\\]*)*)'");

		static final Pattern RX_IS_NUMBER = Pattern.compile("^[-+]?\\d");
		static final Pattern RX_POS_NUMBER = Pattern.compile("^\\d+");

	} // Symbol

	/**
	 * Static, so the buffer read-and-clear in close() is serialized across all Sort instances.
	 */
	private static final Object LOCK = new Object();

	final List<int[]> poskeys = new ArrayList<>();

	private final Comparator<Object> comparator = new SortComparator();
	private final String fs;
	private final int[] globals = new int[] { 0, 0 };

	private final boolean hasKeyOptions;
	private final ConcurrentLinkedQueue<String> inputFiles = new ConcurrentLinkedQueue<>();
	private final Writer out;

	/**
	 * Key being parsed; -1 in a field slot means not yet set.
	 */
	private int[] pos = { -1, 0, -1, 0, 0 };

	public Sort(final String[] args) throws IOException {
		this(args, null);
	}

	@SuppressWarnings("cast")
	public Sort(final String[] args, Writer output) throws IOException {
		int i;
		char c;
		String arg;
		String t = null;
		String sep;
		String outfile = null;
		Matcher m;

		for (String s : args) {
			arg = s;
			c = arg.charAt(0);
			if ('-' == c) {
				i = arg.length();
				c = 1 < i ? arg.charAt(1) : ' ';
				if (1 == i) {
					inputFiles.add("-"); // stdin
				} else if (Character.isDigit(c)) {
					// After a '+' option this fills the end of that key; otherwise it starts a new
					// key.
					optPOS1(arg, 1, '-', globals[Symbol.G_OPTIONS]);
				} else if ('k' == c) {
					optPOS1(arg, 2, 'k', globals[Symbol.G_OPTIONS]);
				} else if ('t' == c) {
					sep = arg.substring(2);
					m = Symbol.RX_FS.matcher(sep);
					if (m.find()) {
						sep = null == m.group(IDX1) ? null == m.group(IDX2)
								? m.group(3) : m.group(IDX2) : m.group(IDX1);
					}
					// A one-character separator is matched literally; an empty one leaves t null,
					// so the default applies.
					if (1 == sep.length()) {
						t = Pattern.quote(sep);
					} else if (1 < sep.length()) {
						t = Escape.outputFilter(sep);
					}
				} else if ('o' == c) {
					outfile = Helper.filename(arg.substring(2));
				} else if (0 > "Mbdfginruv".indexOf(c)) {
					throw new IllegalArgumentException("`" + arg + "`");
				} else {
					optMbdfginruv(arg, 1, globals);
				}
			} else if ('+' == c) {
				optPOS1(arg, 1, '+', globals[Symbol.G_OPTIONS]);
			} else {
				inputFiles.add(arg);
			}
		}
		// Saves the last parsed key, or, with no key options at all, adds a key from field 0
		// carrying the global ordering flags.
		if (0 <= pos[Symbol.POS_1] || poskeys.isEmpty()) {
			if (0 > pos[Symbol.POS_1]) {
				pos[Symbol.POS_1] = 0;
			}
			if (0 == pos[Symbol.POS_FLAGS]) {
				pos[Symbol.POS_FLAGS] = Symbol.OFLAG_XMASK & globals[Symbol.G_OPTIONS];
			}
			poskeys.add(pos);
		}
		// A lone key that is all zeros with an open end means whole-line comparison, so splitting
		// is skipped; a copied global flag such as -n (32) turns splitting on.
		if (1 == poskeys.size()) {
			pos = poskeys.get(0);
			boolean hasKey = false;
			for (int i2 : pos) {
				if (0 < i2) {
					hasKey = true;
					break;
				}
			}
			hasKeyOptions = hasKey || 0 <= pos[Symbol.POS_2];
		} else {
			hasKeyOptions = true;
		}

		// -o takes precedence over the writer passed in; if both are absent, out stays null and
		// close() throws.
		out = null == outfile ? output : Device.openOutput(">", outfile);
		// The default matches one space or tab, so "a  b" splits into a, an empty field, and b.
		fs = null == t ? "[ \\t]" : t;

		// -v prints the arguments, global flags in hex, each key as (field.char,field.char,flags)
		// and the file names to standard error.
		if (0 != (Symbol.OFLAG_VG & globals[Symbol.G_OPTIONS])) {
			StringBuilder sb = new StringBuilder();
			sb.append(Helper.mkString("sort", args));
			if (0 != globals[Symbol.G_OPTIONS]) {
				sb.append(Integer.toHexString(globals[Symbol.G_OPTIONS]));
			}
			for (int[] p : poskeys) {
				sb.append('(').append(p[Symbol.POS_1]).append('.').append(p[Symbol.POS_1START]).append(',')
						.append(p[Symbol.POS_2]).append('.').append(p[Symbol.POS_2END]).append(',')
						.append(Integer.toHexString(p[Symbol.POS_FLAGS])).append(')');
			}
			if (!inputFiles.isEmpty()) {
				sb.append(inputFiles);
			}
			if (null != outfile) {
				sb.append(outfile);
			}
			System.err.println(sb);
		}
	}

	public static void main(final String[] args) throws IOException {
		if (0 != args.length && args[0].startsWith("--help")) {
			System.out.println(USAGE);
		} else {
			UtilInterface me = new Sort(args, Device.openOutput("", "/dev/stdout"));
			if (me.hasInput()) {
				IoHelper.copy("/dev/stdin", (Writer) me);
			}
			me.close();
		}
	}

	public String[] apply(final String[] source) {
		String f1;
		int i;
		int idx;
		int srclen = source.length;
		Object[] arr = new Object[srclen];
		String x;
		String[] flds;

		// Pairing the original index with the fields lets the untouched line be recovered after
		// sorting.
		for (i = 0; srclen > i; ++i) {
			if (hasKeyOptions) {
				flds = source[i].split(fs);
			} else {
				// no key[POS1[,POS2]]
				flds = new String[1];
				flds[0] = source[i];
			}
			arr[i] = new Object[] { i, flds };
		}
		// Arrays.sort on objects is stable, so lines whose keys compare equal keep their input
		// order.
		Arrays.sort(arr, comparator);

		List<String> list = new ArrayList<>(srclen);
		x = null;
		for (Object line : arr) {
			idx = (Integer) ((Object[]) line)[0];
			f1 = source[idx];
			// -u compares whole lines, not keys, with the previous line in sorted order, so only
			// exact adjacent duplicates are dropped.
			if (0 == (Symbol.OFLAG_UG & globals[Symbol.G_OPTIONS])) {
				list.add(f1);
			} else {
				if (!f1.equals(x)) {
					list.add(f1);
				}
			}
			x = f1;
		}

		return list.toArray(new String[] {});
	}

	@Override
	public void close() throws IOException {
		if (null == out) {
			throw new NullPointerException("this.out");
		}
		String src;
		String[] arr;
		BufferedReader in;
		ArrayList<String> list;
		String line;

		// Copying and clearing the buffer under the lock ensures written text is consumed once.
		synchronized (LOCK) {
			src = super.toString();
			if (src.isEmpty()) {
				list = new ArrayList<>();
			} else {
				arr = Helper.split(src);
				list = new ArrayList<>(Arrays.asList(arr));
				super.getBuffer().setLength(0);
			}
		}
		// Polling empties the queue; file lines follow the buffered text.
		for (String x = inputFiles.poll(); null != x; x = inputFiles.poll()) {
			in = new BufferedReader(Device.openInput(x), DEFAULT_BYTE_BUFFER_SIZE);
			for (line = in.readLine(); null != line; line = in.readLine()) {
				list.add(line);
			}
			Io.close(in);
		}

		arr = apply(list.toArray(new String[] {}));
		list.clear();

		try {
			for (String x : arr) {
				IoHelper.writeln(out, x);
			}
			out.flush();
		} finally {
			try {
				Io.close(out);
			} catch (IOException ign) {
			}
		}
	}

	@Override
	public int exitValue() {
		// An exit value greater than zero is used to indicate an error condition
		return 0; // exception will be thrown
	}

	@Override
	public boolean hasInput() {
		return inputFiles.isEmpty(); // true: stdin
	}

	/**
	 * ORs each letter's bit into flag[0], except u and v, which go into globals; stops at the
	 * first other character and returns its index. E.g. "-bnr" from index 1 gives 1|32|64 = 97 and
	 * returns 4.
	 */
	private int optMbdfginruv(String arg, int index, int[] flag) {
		int len = arg.length();
		int i;
		for (i = index; len > i; ++i) {
			char c = arg.charAt(i);
			if ('b' == c) {
				flag[Symbol.G_OPTIONS] |= Symbol.OFLAG_B;
			} else if ('d' == c) {
				flag[Symbol.G_OPTIONS] |= Symbol.OFLAG_D;
			} else if ('f' == c) {
				flag[Symbol.G_OPTIONS] |= Symbol.OFLAG_F;
			} else if ('g' == c) {
				flag[Symbol.G_OPTIONS] |= Symbol.OFLAG_G;
			} else if ('i' == c) {
				flag[Symbol.G_OPTIONS] |= Symbol.OFLAG_I;
			} else if ('n' == c) {
				flag[Symbol.G_OPTIONS] |= Symbol.OFLAG_N;
			} else if ('r' == c) {
				flag[Symbol.G_OPTIONS] |= Symbol.OFLAG_R;
			} else if ('u' == c) {
				globals[Symbol.G_OPTIONS] |= Symbol.OFLAG_UG;
			} else if ('v' == c) {
				// private
				globals[Symbol.G_OPTIONS] |= Symbol.OFLAG_VG;
			} else {
				break;
			}
		}
		return i;
	}

	/**
	 * When the current key's start field is set and this is not its end part, the key is saved and
	 * a fresh one inheriting the global ordering flags begins. A ',' or '-' after the first
	 * position introduces the end position.
	 */
	private void optPOS1(String arg, int index, char opt, int flags) {
		boolean is2ndParm = ('+' == globals[Symbol.G_OLD_POS_OPTION] && '-' == opt)
				|| ('k' == globals[Symbol.G_OLD_POS_OPTION] && ',' == opt);
		globals[Symbol.G_OLD_POS_OPTION] = opt;
		if (!is2ndParm && 0 <= pos[Symbol.POS_1]) {
			poskeys.add(pos);
			pos = new int[] { -1, 0, -1, 0, Symbol.OFLAG_XMASK & flags }; // inherits the global flags
		}
		int i = index;
		i = optPOS12(arg, i, is2ndParm ? Symbol.POS_2 : Symbol.POS_1, opt);
		if (i < arg.length() && (',' == arg.charAt(i) || '-' == arg.charAt(i))) {
			i += 1;
			optPOS12(arg, i, Symbol.POS_2, opt);
		}
	}

	/**
	 * Parses F[.C][OPTS] into pos[ix] and pos[ix+1]; -k numbers drop 1 and a missing number reads
	 * as 0. E.g. "-k2.3n" from index 2 gives field 1, character 2, flags 32. Key letters replace
	 * the inherited flags.
	 */
	private int optPOS12(String arg, int index, int ix, char opt) {
		Matcher m;
		int i = index;
		int len = arg.length();
		m = Symbol.RX_POS_NUMBER.matcher(arg.substring(i));
		int x = 0;
		if (m.find()) {
			x = Integer.parseInt(m.group());
			i += m.end();
		}
		pos[ix] = 'k' == opt && (0 < x) ? x - 1 : x;
		// The pre-increment skips the dot; a trailing dot sets nothing.
		if (i < len && '.' == arg.charAt(i) && ++i < len) {
			m = Symbol.RX_POS_NUMBER.matcher(arg.substring(i));
			x = 0;
			if (m.find()) {
				x = Integer.parseInt(m.group());
				i += m.end();
			}
			pos[1 + ix] = 'k' == opt && (0 < x) ? x - 1 : x;
		}
		int[] flag = new int[1];
		i = optMbdfginruv(arg, i, flag);
		if (0 != flag[0]) {
			pos[Symbol.POS_FLAGS] = Symbol.OFLAG_XMASK & flag[0];
		}
		return i;
	}

	class SortComparator implements Comparator<Object> {
		@Override
		public int compare(Object o1, Object o2) {
			String[] in1 = (String[]) ((Object[]) o1)[1];
			String[] in2 = (String[]) ((Object[]) o2)[1];
			int inlen1 = in1.length;
			int inlen2 = in2.length;
			for (int[] p : poskeys) {
				int POS_1 = p[Symbol.POS_1];
				// An unset end field reaches the last field of the longer line.
				int POS_2 = 0 <= p[Symbol.POS_2] ? p[Symbol.POS_2] : Math.max(in1.length, in2.length) - 1;
				int POS_1START = p[Symbol.POS_1START];
				int POS_2END = p[Symbol.POS_2END];
				int flag = p[Symbol.POS_FLAGS];
				int reverse = 0 == (Symbol.OFLAG_R & flag) ? 1 : -1;
				int sgn;
				boolean hasNext = true;

				for (int i = POS_1; hasNext && POS_2 >= i; ++i) {
					// Without an end character the end field is excluded: POS_1=0, POS_2=2
					// compares fields 0 and 1 only.
					hasNext = 0 > p[Symbol.POS_2] || POS_2 - 1 > i || 0 < POS_2END;
					// Fields past a line's end compare as empty strings.
					String f1 = inlen1 > i ? in1[i] : "";
					String f2 = inlen2 > i ? in2[i] : "";
					// The same character bounds apply to every field in the range.
					f1 = mkKey(POS_1START, POS_2END, flag, f1);
					f2 = mkKey(POS_1START, POS_2END, flag, f2);
					if (0 != (Symbol.OFLAG_G & flag)) {
						sgn = Double.compare(NumHelper.parseNumber(f1).doubleValue(),
								NumHelper.parseNumber(f2).doubleValue());
					} else {
						sgn = (0 == (Symbol.OFLAG_F & flag)) ? f1.compareTo(f2) : f1.compareToIgnoreCase(f2);
						// Two numeric-looking fields compare shorter first, then
						// lexicographically, so "9" precedes "10".
						if (0 != (Symbol.OFLAG_N & flag)) {
							if (Symbol.RX_IS_NUMBER.matcher(f1).find() && Symbol.RX_IS_NUMBER.matcher(f2).find()) {
								sgn = f1.length() - f2.length();
								if (0 == sgn) {
									sgn = f1.compareTo(f2);
								}
							}
						}
					}
					if (0 != sgn) {
						// -r flips only this key's result.
						return sgn * reverse;
					}
				}
			}
			// When all keys tie, fewer fields sorts first, regardless of -r.
			return Integer.compare(inlen1, inlen2);
		}

		/**
		 * Strips leading blanks under -b, cuts [start, end) clamped to the length with end 0
		 * meaning the field's end, then removes control characters under -i and other characters
		 * under -d. E.g. "abcdef", start 2, end 4 gives "cd".
		 */
		private String mkKey(int start, int end, int flag, String src) {
			String x;
			int len;
			int istart;
			int iend;
			x = 0 == (Symbol.OFLAG_B & flag) ? src : Sort.RX_TOP_SPACE.matcher(src).replaceFirst("");
			if (0 != start || 0 != end) {
				len = x.length();
				istart = 0 >= start ? 0 : Math.min(start, len);
				iend = 0 >= end ? len : Math.min(end, len);
				x = istart >= iend ? "" : x.substring(istart, iend);
			}
			if (0 != (Symbol.OFLAG_I & flag)) {
				x = Sort.RX_CNTRL.matcher(x).replaceAll("");
			}
			if (0 != (Symbol.OFLAG_D & flag)) {
				x = Sort.RX_ALNUM.matcher(x).replaceAll("");
			}
			return x;
		}
	}

}
