/*
 * Formats a phone number in an EditText into groups of three, four and the remaining digits, so
 * "13812345678" becomes "138 1234 5678". onTextChanged passes each change to formatPhoneNumber
 * only while mLoginType is 1. The formatter strips the spaces, regroups the digits, writes the
 * text back and moves the cursor. Around each setText the watcher detaches itself, so its own
 * rewrite does not re-enter onTextChanged.
 */
package ak.im.listener

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * @brief 文本改变回调监听器(主要时做手机号格式化)
 */
class PhoneNumberTextChangeListener() : TextWatcher {

    /**
     * Set only by the EditText constructor, so the watcher must be built that way before any text
     * change with mLoginType 1 arrives.
     */
    private lateinit var mEdit : EditText
    // 默认是手机号登陆
    var mLoginType = 1

    /**
     * @param edit EditText对象
     * @brief 重载构造函数
     */
    constructor(edit : EditText) : this(){
        mEdit = edit
    }

    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        if(mLoginType == 1){
            formatPhoneNumber(s, start, before, count, mEdit, this)
        }
    }

    /**
     * @param source 当前的输入
     * @param cursorPosition 当前光标
     * @param before 被替换的字符数
     * @param count 新输入的字符数
     * @param mEditText EditText对象
     * @param mTextWatcher TextWatcher对象
     * @brief 号码的文本变化监听、重新格式化号码使得号码变成格式"000 0000 0000"
     */
    private fun formatPhoneNumber(source: CharSequence?, cursorPosition: Int, before: Int,
                          count: Int, mEditText: EditText, mTextWatcher: TextWatcher) {

        var first:String?=""
        var body=""
        var end=""
        val buffer=StringBuffer()
        // Pure insertion only; an edit that both removes and adds characters matches neither
        // branch and is left as typed.
        if(before==0&&count>=1){
            if (!(source == null || source.isEmpty())) {
                var sourceStr=source.toString()
                sourceStr=sourceStr.replace("\\s".toRegex(), "")
                if(sourceStr.length>=3){
                    first=sourceStr.substring(0,3)
                }else if(sourceStr.length<3){
                    first=sourceStr.substring(0,sourceStr.length)
                }
                // All digits after the seventh fall into the last group, with no cap on length.
                if(sourceStr.length>=7){
                    body=sourceStr.substring(3,7)
                    end=sourceStr.substring(7,sourceStr.length)
                }else if(4<=sourceStr.length&&6>=sourceStr.length){
                    body=sourceStr.substring(3,sourceStr.length)
                }
                buffer.append(first)
                if(body.isNotEmpty()){
                    buffer.append(" ")
                    buffer.append(body)
                }
                if(end.isNotEmpty()){
                    buffer.append(" ")
                    buffer.append(end)
                }
                mEditText.removeTextChangedListener(mTextWatcher)
                mEditText.setText(buffer.toString())
                // Worked example: typing a fourth digit after "138" gives start 3, and the new
                // text "138 4" has a space at index 3, so the cursor goes 3 -> 4 -> 5, just past
                // the new digit; the final increment steps past the inserted character.
                var position = cursorPosition
                if(position==3||position==8){
                    position++
                }
                position++
                if(position<=buffer.length){
                    mEditText.setSelection(position)
                }else{
                    mEditText.setSelection(buffer.length)
                }
                mEditText.addTextChangedListener(mTextWatcher)
            }else{
                mEditText.removeTextChangedListener(mTextWatcher)
                mEditText.setText("")
                mEditText.addTextChangedListener(mTextWatcher)
            }

        }else if(before>=1&&count==0){
            var change=source.toString()
            if(change.isNotEmpty()){
                change=change.replace(" ","")
                // A start of 3 or 8 means the deleted character was a separator space, so the
                // digit just before it is removed instead; deleting the space in "138 1234" leaves
                // "1381234", index 2 is dropped to give "131234", and that is shown as "131 234".
                if(cursorPosition==3){
                    change=removeCharAt(change,cursorPosition-1,change.length - 1)
                }else if(cursorPosition==8){
                    change=removeCharAt(change,cursorPosition-2,change.length - 2)
                }
                first=""
                body=""
                end=""
                if(change.length>=3){
                    first=change.substring(0,3)
                }else if(change.length<3){
                    first=change
                }
                if(change.length>=7){
                    body=change.substring(3,7)
                    end=change.substring(7,change.length)
                }else if(4<=change.length&&6>=change.length){
                    body=change.substring(3,change.length)
                }

                buffer.setLength(0)
                if(first.isNotEmpty()){
                    buffer.append(first)
                }
                if(body.isNotEmpty()){
                    buffer.append(" ")
                    buffer.append(body)
                }
                if(end.isNotEmpty()){
                    buffer.append(" ")
                    buffer.append(end)
                }
                mEditText.removeTextChangedListener(mTextWatcher)
                mEditText.setText(buffer.toString())
                // The cursor stays where the deletion began, clamped to the new length.
                if(cursorPosition<=buffer.length){
                    mEditText.setSelection(cursorPosition)
                }else{
                    mEditText.setSelection(buffer.length)
                }
                mEditText.addTextChangedListener(mTextWatcher)
            }else{
                mEditText.removeTextChangedListener(mTextWatcher)
                mEditText.setText("")
                mEditText.addTextChangedListener(mTextWatcher)
            }
        }
    }

    /**
     * Returns s without the character at pos; when length is not greater than pos, everything from
     * pos onward is dropped.
     */
    private fun removeCharAt(s: String, pos: Int, length: Int): String {
        var other = ""
        if(length > pos){
            other = s.substring(pos + 1)
        }
        return s.substring(0, pos) + other
    }

}
