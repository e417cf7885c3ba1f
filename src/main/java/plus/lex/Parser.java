/*
 * Parses one or more scripts into a SyntaxTree. parse reads tokens and dispatches on the leading
 * keyword: package, import, annotation, global var or val, BEGIN, END, function, or else a pattern
 * block. Each part is added to its own list, and the lists are copied into the tree at the end.
 * readline feeds the lexer one line at a time, moving through scriptFiles; each entry is read as a
 * file if it names one, and otherwise as inline script text. On any failure parse dumps the log
 * and rethrows the innermost cause.
 */
package plus.lex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.Nullable;

/**
 * AWK Script Parser
 */
@SuppressWarnings({"InstanceMethodNamingConvention", "AssignmentToNull"})
public final class Parser extends Action {
    // The tree filled and returned by parse; the import sets and package name are written as
    // declarations are met.
    private final SyntaxTree sTree = new SyntaxTree();
    private static final String PRE_IMPORT_FILE_NAME = "import.awk";
    private final List<String> annotation = new LexArray<>();
    // Stays true until the first var or val; until then, the first annotation group is taken as
    // file-level annotation.
    private boolean isDefinable = true;
    private final List<String> annotateMain = new LexArray<>();
    private final List<Object> mainBlock = new LexArray<>();
    @Nullable
    private BufferedReader reader;
    private final List<String> commentList = new LexArray<>();
    private final List<Object> globalBlock = new LexArray<>();
    private final List<Object> beginBlock = new LexArray<>();
    private final List<Object> endBlock = new LexArray<>();
    private String[] scriptFiles;
    // Index of the next script to open; readline advances it each time the current reader is used
    // up.
    private int scriptIndex;

    public SyntaxTree parse(final String[] scripts) throws Throwable {
        this.scriptFiles = scripts;

        try {

            advance();

            // Runs until the lexer yields a null token.
            while (null != tok) {
                assert !"\n".equals(tok);

                if (Keyword.SymPACKAGE == tok) {
                    eat(tok);
                    // After the keyword is eaten, tok holds the package name text. advance and nl
                    // then move past the rest of the line.
                    sTree.packageName = tok.toString().trim();
                    advance();
                    nl();
                } else if (Keyword.SymIMPORT == tok) {
                    // The path comes from the raw line text: "import java.util.List as L" trims
                    // and drops the first word to give "java.util.List as L", then drops
                    // everything from the first whitespace to give "java.util.List".
                    String buf = yyText.trim();
                    // remove leading 'import '
                    buf = buf.replaceFirst("^\\w+\\s+", "");
                    // remove trailing
                    buf = buf.replaceFirst("\\s+.*$", "");

                    // Imports read from a script whose name contains import.awk are kept apart as
                    // pre-imports.
                    if (yyScriptName.contains(PRE_IMPORT_FILE_NAME))
                        sTree.preImport.add(buf);
                    else
                        sTree.userImport.add(buf);

                    eat(tok);
                    eat(tok);
                    advance();
                    nl();
                } else if (tok instanceof Node.Annotation) {
                    // Only the first annotation group before any definition is moved into the
                    // file-level list; later groups are not moved here.
                    if (isDefinable && annotation.isEmpty()) {
                        //noinspection ConstantConditions
                        annotation.addAll(yyAnnotation.moveList());
                    }
                    eat(tok);
                    advance();
                    nl();
                } else if (Keyword.SymVAR == tok
                        || Keyword.SymVAL == tok) {
                    // The first global definition also claims pending annotations as file-level
                    // and closes that window for good.
                    if (isDefinable) {
                        annotation.addAll(yyAnnotation.moveList());
                        isDefinable = false;
                    }
                    // The flag is set only while the definition expression is parsed, and cleared
                    // right after.
                    isGlobalDef = true;
                    globalBlock.add(expression());
                    isGlobalDef = false;
                    nl();
                } else if (Keyword.SymBEGIN == tok) {
                    if (hasComment()) {
                        commentList.addAll(getComment());
                    }
                    // Each BEGIN appends to beginBlock, but annotateBEGIN is overwritten, so only
                    // the last BEGIN block's annotations are kept.
                    sTree.annotateBEGIN = yyAnnotation.moveArray();
                    eat(tok);
                    requireLeftBraces();
                    beginBlock.addAll(Arrays.asList(pattern(false)));

                } else if (Keyword.SymEND == tok) {
                    if (hasComment()) {
                        commentList.addAll(getComment());
                    }
                    // As with BEGIN, END bodies accumulate while annotateEND keeps only the last
                    // block's annotations.
                    sTree.annotateEND = yyAnnotation.moveArray();
                    eat(tok);
                    requireLeftBraces();
                    endBlock.addAll(Arrays.asList(pattern(false)));
                } else if (Keyword.SymFUNCTION == tok) {
                    eat(tok);
                    functionDecl();
                } else {
                    if (hasComment()) {
                        commentList.addAll(getComment());
                    }
                    // Unlike BEGIN and END, annotations for pattern blocks accumulate across all
                    // blocks, and the pending list is cleared by hand.
                    annotateMain.addAll(yyAnnotation);
                    yyAnnotation.clear();
                    mainBlock.addAll(Arrays.asList(pattern(true)));
                }
            }

            // Runs once, after every script has been read and before the function map is copied.
            updateFunctionDef();

            sTree.comment = commentList.toArray(new String[0]);
            sTree.annotation = annotation.toArray(new String[0]);
            sTree.annotateMAIN = annotateMain.toArray(new String[0]);
            sTree.global = globalBlock.toArray();
            sTree.begin = beginBlock.toArray();
            sTree.main = mainBlock.toArray();
            sTree.end = endBlock.toArray();
            sTree.globalValues = Symbols.cleanGlobal();
            // The maps are copied and then cleared, so the returned tree keeps its own entries and
            // the next parse starts empty.
            sTree.func = new HashMap<>(functionMap);
            sTree.call = new HashMap<>(callMAP);
            functionMap.clear();
            callMAP.clear();
            return sTree;

        } catch (Throwable e) {
            dumpLog();
            // Follows getCause to the root, so an IOException wrapped by readline is rethrown as
            // the IOException itself.
            Throwable cause = e;
            while (null != cause.getCause()) {
                cause = cause.getCause();
            }
            throw cause;
        }
    }

    @Override
    @Nullable
    final String readline() {
        //noinspection AssignmentToNull
        String line = null;
        // Keeps looping until a line is read or every script is used up; an empty script just
        // moves on to the next one.
        while (null == line) {
            try {
                if (null == reader) {
                    if (scriptFiles.length <= scriptIndex) {
                        // Returns null only after the last script is finished.
                        return null;
                    } else {
                        sTree.scriptName = yyScriptName = scriptFiles[scriptIndex];
                        ++scriptIndex;
                    }
                    // Comments gathered from an earlier script are dropped once the next script is
                    // opened.
                    commentList.clear();
                    // An entry that is not an existing file is read as the script text itself.
                    if (new File(sTree.scriptName).isFile()) {
                        reader = new BufferedReader(
                                new InputStreamReader(
                                        new FileInputStream(yyScriptName), StandardCharsets.UTF_8));
                    } else {
                        reader = new BufferedReader(new StringReader(sTree.scriptName));
                    }
                }

                line = reader.readLine();
                // At the end of a script the reader is closed and cleared, and both line counters
                // reset to 0, so the next script counts from its start.
                if (null == line) {
                    reader.close();
                    reader = null;
                    Advance.yyLineNumber(0);
                    yyLexNumber = 0;
                }
            } catch (IOException e) {
                // Wraps I/O failures unchecked; parse unwraps them again to the original cause.
                throw new RuntimeException(e);
            }
        }

        return line;
    }

    // The parse result. The arrays and maps stay null until parse completes, and packageName stays
    // "" when there is no package line.
    public static class SyntaxTree {
        public final Set<String> preImport = new TreeSet<>();
        public final Set<String> userImport = new TreeSet<>();
        public String packageName = "";

        public String[] comment;
        public String[] annotation;
        public String[] annotateBEGIN;
        public String[] annotateMAIN;
        public String[] annotateEND;
        public Object[] global;
        public Object[] begin;
        public Object[] main;
        public Object[] end;
        public Map<String, Integer> globalValues;
        public Map<String, Node.Func> func;
        public Map<String, Integer[]> call;
        public String scriptName;
    }
}
