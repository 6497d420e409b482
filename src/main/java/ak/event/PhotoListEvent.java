/*
 * Carries an ArrayList of PhotoModel objects and stores the same list that was passed in.
 */
package ak.event;

import app.im.module.PhotoModel;

import java.util.ArrayList;

public class PhotoListEvent {
    public ArrayList<PhotoModel> photos;

    public PhotoListEvent(ArrayList<PhotoModel> photos){
        this.photos = photos;
    }
}
