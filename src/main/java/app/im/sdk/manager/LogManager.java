/*
 * Collects formatted log lines from any thread in an unbounded queue and has one background thread
 * copy them, one per line, into a piped character stream for a reader to consume. init must run
 * once to connect the pipe and start the thread; lines added earlier wait in the queue. A failed
 * write replaces the pipe pair, and destroy interrupts the thread and closes the pipe.
 */
package app.im.sdk.manager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queues log lines and writes them on a worker thread into a pipe that can be read through
 * {@link #getBufferedReader()}.
 */
public class LogManager {
    /**
     * Volatile because reconnect swaps these on the worker thread while other threads read the
     * reader.
     */
    private volatile PipedReader pipeReader=new PipedReader();
    private volatile PipedWriter pipeWriter=new PipedWriter();
    private volatile BufferedReader bufferedReader=new BufferedReader(pipeReader);
    private BufferedWriter bufferedWriter=new BufferedWriter(pipeWriter);
    private BlockingQueue<String> logQueue=new LinkedBlockingQueue<>();
    private Thread workerThread=new Thread(){
        @Override
        public void run() {
            Thread.currentThread().setName("log-manager-work-thread");
            while (true){
                try {
                    // take blocks until a line arrives; an interrupt from destroy ends the loop.
                    String log = logQueue.take();
                    try {
                        bufferedWriter.write(log,0,log.length());
                        bufferedWriter.newLine();
                        // Flushing pushes each line into the pipe at once; a piped writer blocks
                        // while the pipe buffer is full, so a stalled reader stalls this thread
                        // while the queue keeps growing.
                        bufferedWriter.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Replaces the pipe with a new pair when a write fails, so later lines
                        // are still delivered; readers take the new end from getBufferedReader().
                        if(!Thread.currentThread().isInterrupted()){
                            reconnect();
                        }
                    }
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };


    private LogManager(){

    }

    /**
     * The new pair is connected before the fields are swapped, and the old writer is closed last
     * so the old reader reaches end of stream.
     */
    private void reconnect(){
        try {
            PipedWriter oldWriter=pipeWriter;
            PipedReader reader=new PipedReader();
            PipedWriter writer=new PipedWriter(reader);
            pipeReader=reader;
            pipeWriter=writer;
            bufferedReader=new BufferedReader(reader);
            bufferedWriter=new BufferedWriter(writer);
            oldWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized LogManager getInstance(){
        return SingletonHolder.INSTANCE;
    }
    private static class SingletonHolder{
         static LogManager INSTANCE=new LogManager();
    }


    /**
     * A second call fails in connect or start, and the exception is only printed.
     */
    public void init(){
        try {
            pipeWriter.connect(pipeReader);
            workerThread.start();//start the log manager
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public void writeToBuffer(String tag,String msg,String level){
        StringBuilder sb=new StringBuilder();
        // Format is level/tag message; for example level E, tag Net and message timeout give E/Net
        // timeout.
        sb.append(level).append("/").append(tag).append(" ").append(msg);
        String log=sb.toString();
        try {
            // The queue is unbounded, so add does not block.
            logQueue.add(log);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BufferedReader getBufferedReader() {
        return bufferedReader;
    }


    /**
     * Stops the worker thread and closes both pipe ends.
     */
    public void destroy(){
        workerThread.interrupt();
        try {
            pipeWriter.close();
            pipeReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
