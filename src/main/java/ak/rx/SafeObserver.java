/*
 * Base RxJava Observer that keeps its Disposable and reports errors to the log. For
 * AKStrException, it also posts a toast event with the exception's description. Subclasses only
 * need to supply onNext.
 */
package ak.rx;

import app.chat.utils.AkeyChatUtils;
import app.chat.utils.EventBusUtils;
import app.im.module.AKStrException;
import ak.event.ToastEvent;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract  class SafeObserver<T> implements Observer<T> {
    public Disposable disposable;

    @Override
    public void onSubscribe(Disposable d) {
        disposable=d;
    }

    public boolean  isDisposed(){
        // Reports disposed before onSubscribe has run, since no Disposable is held yet.
        if(disposable==null) {
            return true;
        }
       return disposable.isDisposed();
    }
    public void dispose(){
        if(disposable!=null){
            disposable.dispose();
        }
    }

    /**
     * 捕获异常，并且发通知提示用户
     */
    @Override
    public void onError(Throwable e) {
        AkeyChatUtils.logException(e);
        // Other exception types are only logged, with no message shown to the user.
        if(e instanceof AKStrException){
            AKStrException akStrException = (AKStrException)e;
            EventBusUtils.sendEvent(ToastEvent.newToastEvent(akStrException.des));
        }
    }

    @Override
    public void onComplete() {

    }
}
