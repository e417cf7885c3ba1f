/*
 * Builds a writer chain for a pipeline in which each command is a list headed by its name,
 * wrapping from the last command back so the returned writer feeds the first command and each
 * stage writes into the next, ending at output. An empty pipeline returns output unchanged, and
 * each command list needs at least one element.
 */
package plus.spawn.system;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.regex.Pattern;

import plus.spawn.Cat;
import plus.spawn.Echo;
import plus.spawn.Exec;
import plus.spawn.SimpleDate;
import plus.spawn.Sort;

/**
 * リスト型でのコマンドラインを使ってプロセス生成する。
 */
public final class Util {
	/** コマンド名からパスと拡張子 .exe を取り除く */
	private static final Pattern RX_COMMAND = Pattern.compile("(^.*[/\\\\])|(\\.exe$)");

	private Util() {
	}
/* StringList */
	public static Writer spawn(final List<List<String>> pipeline, final Writer output) throws IOException {
		Writer out = output;
		// パイプラインの末尾から順に出力先を連結する
		for (int i = pipeline.size(); 0 <= --i; ) {
			final List<String> cmd = pipeline.get(i);
			// Drops any directory prefix up to the last slash or backslash and a trailing .exe, so
			// "C:\bin\sort.exe" and "/usr/bin/sort" both select Sort.
			final String name = RX_COMMAND.matcher(cmd.get(0)).replaceAll("");
			final List<String> cmdargs = cmd.subList(1, cmd.size());
			final String[] args = cmdargs.toArray(new String[0]);
			if ("cat".equals(name)) {
				out = new Cat(args, out);
			} else if ("date".equals(name)) {
				out = new SimpleDate(args, out);
			} else if ("echo".equals(name)) {
				out = new Echo(args, out);
			} else if ("sort".equals(name)) {
				out = new Sort(args, out);
			} else {
				// Unrecognised commands go to Exec with the full, unstripped command list.
				out = Exec.getWriter(cmd, out);
			}
		}
		return out;
	}
}
