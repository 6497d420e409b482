/*
 * Holds an arbitrary Object under send, with a getter and a setter. The no-argument constructor
 * leaves it null.
 */
package ak.event;

public class SendHolder {
    private Object send;

    public Object getSend() {
        return send;
    }

    public void setSend(Object send) {
        this.send = send;
    }
    public SendHolder(){
    }

    public SendHolder(Object send) {
        this.send = send;
    }
}
