/*
 * Collects five strings about an add result: the result itself, hint content, group simple name,
 * member name and a comes value. The constructor takes them in that order, with hint content
 * second although it is the third field declared. Four of the fields have m-prefixed getters and
 * setters, while comes can only be read, through getComes.
 */
package ak.event;

public class ResultHintInfo {
    private String addResult;
    private String groupSimpleName;
    private String resultHintContent;
    private String memberName;
    private String comes;
    public String getmResultHintConet() {
        return resultHintContent;
    }

    public void setmResultHintConet(String resultHintContent) {
        this.resultHintContent = resultHintContent;
    }

    public String getmAddResult() {
        return addResult;
    }

    public void setmAddResult(String addResult) {
        this.addResult = addResult;
    }

    public String getmGroupSimpleName() {
        return groupSimpleName;
    }

    public void setmGroupSimpleName(String groupSimpleName) {
        this.groupSimpleName = groupSimpleName;
    }

    public String getmMemberName() {
        return memberName;
    }

    public void setmMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getComes() {
        return comes;
    }

    /**
     * The argument order is addResult, resultHintContent, groupSimpleName, memberName, comes.
     * Because all five are strings, swapping any two arguments still compiles but stores the
     * values in each other's fields.
     */
    public ResultHintInfo(String addResult, String resultHintContent, String groupSimpleName, String memberName, String comes){
        this.addResult=addResult;
        this.resultHintContent=resultHintContent;
        this.groupSimpleName = groupSimpleName;
        this.memberName = memberName;
        this.comes = comes;
    }
}
