/*
 * Holds a bitmap with state for fading it in and out. alphaState is a step counter, and each call
 * to either alpha getter advances it and returns the alpha to draw. getAlphaState walks a fixed
 * cycle; getAlphaStateV2 rises and falls in steps of 200 with a cap on top holds. Both share
 * alphaState and reversing, so calling both on one instance interleaves their steps. delayTime,
 * active and position are only stored for callers.
 */
package app.im.module;

import app.chat.utils.AppLogger;

import android.graphics.Bitmap;

public class FadingBitmap {
    
    public Bitmap bitmap=null;
    public int alphaState=0;
    public int initAlph=0;
    public double delayTime = 0;
    public boolean active = false;
    public int repeatCount = 0;
    public boolean reversing = false;
    /**
     * Number of top holds getAlphaStateV2 allows before it starts fading down.
     */
    public final int maxLoops = 3;
    public int loopCount = 0;;
	public double position;
    


	public Bitmap getBitmap()
    {
        return bitmap;
    }

    public void setBitmap(Bitmap mBitmap)
    {
        this.bitmap = mBitmap;
    }

    public int getAlphaState()
    {
        AppLogger.w("?? alph ", alphaState+"");
        // Starting from 0 the returns cycle 200, 255, 200, 0, 0 as alphaState moves 150, 300, 150,
        // 0, 0. Starting at 450 returns 255 first. Any other value resets to 0 and returns 0.
        switch(alphaState)
        {
            case 450:
                alphaState-=150;
                reversing = true;
                return 255;
            case 300:
                alphaState-=150;
                reversing = true;
                return 200;
            case 150:
                if(reversing){
                    alphaState-=150;
                    return 0;
                }
                alphaState+=150;
                return 255;
            case 0:
                // The increment is undone below when reversing, so the end of a cycle returns 0
                // twice before restarting.
                alphaState+=150;
                if(reversing){
                    alphaState = 0;
                    reversing = false;
                    return 0;
                }
                return 200;
            default:
                alphaState = 0;
                return 0;
            
        }
    }
    public int getAlphaStateV2(){
    	
    	
    	// Trace from 0 with loopCount 0: 200, then 255 four times, then 55 and 0. loopCount is
    	// reset and then incremented to 1, so later cycles hold 255 only three times.
    	if(!reversing){
            alphaState+=200;
            if(alphaState > 256){
            	if(loopCount >= maxLoops){
            		reversing = true;
            		loopCount = 0;
            	}
            	loopCount++;
                alphaState = 255;
            }
    	}else{
             alphaState-=200;
             // Going below zero ends the fade-out, clamps to 0 and switches back to rising.
             if(alphaState < 0){
                 reversing = false;
                 alphaState = 0;
             }
    	}

    	 return alphaState;
    }

    public void setAlphaState(int mAlphaState)
    {
        this.alphaState = mAlphaState;
    }
    
    

    public FadingBitmap()
    {

    }

    public FadingBitmap(int initAlph, double delayTime)
    {
        this.initAlph = initAlph;
        this.alphaState=initAlph;
        this.delayTime = delayTime;
    }

    public int getInitAlph()
    {
        return initAlph;
    }

    /**
     * Also resets alphaState, so the next getter call starts from the new initial value.
     */
    public void setInitAlph(int initAlph)
    {
        this.initAlph = initAlph;
        setAlphaState(initAlph);
    }

    public double getDelayTime() {
		return delayTime;
	}

	/**
	 * Takes an int although the field is a double, so fractional delays can only be set through
	 * the two-argument constructor.
	 */
	public void setDelayTime(int mDelayTime) 
	{
		this.delayTime = mDelayTime;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean mActive) {
		this.active  = mActive;
	}

	public double getPosition() {
		return position;
	}

	public void setPosition(double mPosition) {
		this.position = mPosition;
	}
    
    
     
}
