/*
 * Pairs an integer operation type code with an optional content string.
 */
package app.im.module;

public class OperationContent {
    /**
     * The only constructor always assigns both fields, so these -1 and null defaults are
     * overwritten at construction.
     */
    private int opType = -1;
    private String content = null;

    public int getmOpType() {
        return opType;
    }

    public void setmOpType(int mOpType) {
        this.opType = mOpType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public OperationContent(int opType, String content) {
        this.opType = opType;
        this.content = content;
    }
}
