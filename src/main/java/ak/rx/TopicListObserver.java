/*
 * Observer that passes each emitted topic list to a TopicView.
 */
package ak.rx;

import app.im.module.Topic;


import java.util.ArrayList;

public class TopicListObserver extends SafeObserver<ArrayList<Topic>> {
    public interface TopicView{
        void inflateTopics(ArrayList<Topic>topics);
    }

    private TopicView topicView;

    public TopicListObserver(TopicView topicView){
        this.topicView = topicView;
    }

    @Override
    public void onNext(ArrayList<Topic> topics) {
        topicView.inflateTopics(topics);
    }

    @Override
    public void onError(Throwable e) {
        // Replaces SafeObserver's handling: errors are only printed, with no logException call and
        // no toast.
        e.printStackTrace();
    }

    @Override
    public void onComplete() {

    }
}
