package plus.lex;

/**
 * comment build
 * ------------------------------------------------
 * #
 * //
 * /**
 * /*
 * ```
 * ////
 * ```
 *
 */
abstract class Comment extends Advance {

    private static final LexRegx rxComment = new LexRegx("^(\\s*)(#.*|//.*|/\\*.*?\\*/)(.*)");

    private static final LexRegx rxCommentEnd = new LexRegx("^(.*?\\*/)(.*)");
    private static final LexRegx rxCommentStart = new LexRegx("^(\\s*)(/\\*.*)");

    private final LexArray<String> commentBuf = new LexArray<>();

    private boolean isEnableComment;

    private boolean isInComment;

    private void comment(String data, String result, int left, int right) {
        String x = data.substring(left, data.length() - right);

        yyLexColumn += left;
        yyText = result;

        if (isEnableComment && !x.isEmpty()) {
            commentBuf.add(x);
        }
    }

    @Override
    void doComment() {
        boolean hasNext = true;

        while (hasNext && !yyText.isEmpty()) {
            if (rxComment.find(yyText)) {
                // AA /* BB */ CC
                // group 2 is the comment, group 3 the text after it
                String w2 = rxComment.group(2);
                String w3 = rxComment.group(3);

                if (w2.startsWith("##")) {
                    // ## comment line is kept
                    isEnableComment = true;
                    comment(w2, "", 2, 0);
                } else if (w2.startsWith("/*")) {
                    if (w2.startsWith("/**") && 4 < w2.length()) {
                        // doc comment (not the empty /**/)
                        isEnableComment = true;
                        comment(w2, w3, 3, 2);
                    } else {
                        comment(w2, w3, 2, 2);
                    }
                } else if (w2.startsWith("#")) {
                    comment(w2, "", 1, 0);
                } else if (w2.startsWith("//")) {
                    comment(w2, "", 2, 0);
                } else {
                    throw new IllegalArgumentException("Comment: " + w2);
                }

                isEnableComment = false;
            } else if (rxCommentStart.find(yyText)) {
                // AA /*
                String w2 = rxCommentStart.group(2);

                // A second opening inside an open block is an error.
                if (isInComment) {
                    throw new IllegalArgumentException("Comment: " + w2);
                }

                if (w2.startsWith("/**")) {
                    isEnableComment = true;
                    comment(w2, "", 3, 0);
                } else if (w2.startsWith("/*")) {
                    comment(w2, "", 2, 0);
                }

                isInComment = true;
            } else if (rxCommentEnd.find(yyText)) {
                // AA */ BB
                String w2 = rxCommentEnd.group(1);
                String w3 = rxCommentEnd.group(2);

                if (isInComment) {
                    comment(w2, w3, 0, 2);
                    isInComment = false;
                    isEnableComment = false;
                } else {
                    hasNext = false;
                }
            } else {
                // Lines inside a block are consumed whole; their text is kept only in a doc block.
                if (isInComment) {
                    comment(yyText, "", 0, 0);
                }

                hasNext = false;
            }

            lTrim();

            if (yyText.isEmpty()) {
                hasNext = false;
            }
        }
    }

	LexArray<String> getComment() {
		return commentBuf.moveList();
	}

	String[] getCommentArray() {
		return commentBuf.moveArray();
	}

    boolean hasComment() {
        // Stored lines are held back while a doc comment is still being read.
        return !isEnableComment && !commentBuf.isEmpty();
    }

}
