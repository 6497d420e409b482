/*
 * Checks the ID number held by the view and shows a toast when it is bad. Returns 0 if valid, 1 if
 * empty or shorter than 18 characters, and 2 if it is not 17 digits followed by a digit, x or X.
 */
package ak.f.presenter;

import app.R;
import ak.im.ui.view.contract.BaseView;
import app.chat.utils.StringUtils2;
import ak.presenter.IdNumberChecker;

import android.text.TextUtils;

/**
 * 身份证验证
 */
public class IdNoValidator implements IdNumberChecker {
    private BaseView view;
    public IdNoValidator(BaseView view){
        this.view=view;
    }

    @Override
    public short checkIDNO() {
        String idno=view.getIDNO();
        if(TextUtils.isEmpty(idno)){
            view.showToastView(StringUtils2.getStrByResId(R.string.illegal_id_no_len));
            return 1;
        }
        if(idno.length()<18){
            view.showToastView(StringUtils2.getStrByResId(R.string.illegal_id_no_len));
            return 1;
        }
        //用正则表达式校验格式
        if(!idno.matches ("\\d{17}[0-9xX]")){
            view.showToastView(StringUtils2.getStrByResId(R.string.illegal_id_no));
            return 2;
        }

        return 0;
    }
}
