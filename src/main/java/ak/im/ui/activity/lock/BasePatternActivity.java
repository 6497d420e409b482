/*
 * Adds pattern drawing to the lock base. onCreate calls the overridable initContentView and then
 * looks up the message text, pattern view and cancel button, so a subclass may wrap the layout but
 * must keep those ids. getPatternCode turns the drawn cells into a digit string, patternErrorHint
 * shows a red shaking message, and each subclass implements confirmed for an accepted pattern.
 */
package ak.im.ui.activity.lock;

import app.R;
import ak.im.ui.animation.ShakeAnimation;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.eftimoff.patternview.PatternView;
import com.eftimoff.patternview.cells.Cell;

import java.util.List;

public abstract class BasePatternActivity extends BaseLockActivity implements PatternView.OnPatternClearedListener, PatternView.OnPatternDetectedListener {
    //消息显示
    protected TextView messageText;
    //密码图案视图
    protected PatternView patternView;
    protected Button cancelButton;
    //清除图案任务
    private final Runnable clearPatternTask = new Runnable() {
        @Override
        public void run() {
            patternView.clearPattern();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls below; the views cannot be found until a layout
        // is set.
        initContentView();
        messageText = (TextView) findViewById(R.id.pl_message_text);
        patternView = (PatternView) findViewById(R.id.pl_pattern);
        cancelButton = (Button) findViewById(R.id.pl_canle_button);
    }

    protected void initContentView(){
        setContentView(R.layout.pl_base_pattern_activity);
    }

    protected void removeClearPatternTask() {
            patternView.removeCallbacks(clearPatternTask);//不清除显示
    }

    public void patternErrorHint(String message) {
        messageText.setText(message);
        messageText.setTextColor(getResources().getColor(R.color.lightred));
        final ShakeAnimation animation = new ShakeAnimation(messageText);
        animation.setDuration(180L);
        animation.setNumOfShakes(2);
        animation.animate();
    }

    /**
     * 显示错误
     */
    protected void showErrorResId(int resId) {
        patternErrorHint(getText(resId).toString());
    }

    protected String getPatternCode() {
        String code = "";
        List<Cell> list = patternView.getPattern();
        // A missing pattern list gives null, while an empty list gives "".
        if (list == null)
            return null;
        for (Cell cell : list) {
            // Cells are numbered row by row from 1, with three per row: row 1, column 2 gives
            // 1*3+2+1 = 6, and top-left, centre, bottom-right give "159".
            code += cell.getRow() * 3 + cell.getColumn() + 1;
        }

        return code;
    }

    /**
     * 密码确认
     */
    public abstract void confirmed();

    @Override
    public void onPatternCleared() {
        // Clearing the drawing also cancels any pending delayed clear.
        removeClearPatternTask();
    }

}
