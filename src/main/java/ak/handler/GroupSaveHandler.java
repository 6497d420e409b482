/*
 * Saves a group to the database as a job: it is inserted when no row has its simple name,
 * otherwise its whole stored info is updated.
 */
package ak.handler;

import app.im.module.Group;
import app.im.sdk.manager.GroupManager;
import app.chat.utils.AppLogger;

public class GroupSaveHandler implements Job {
	private final Group group;
	private final boolean isUpdate;

	public GroupSaveHandler(Group g){
		this.group = g;
		// The existence check runs when the job is built, not when it executes.
		this.isUpdate = GroupManager.getInstance().isGroupExitsInDbBySimpleName(this.group.getSimpleName());
	}

	@Override
	public void execute() {
		AppLogger.i("GroupSaveHandler", "handler execute");
		AppLogger.i("GroupSaveHandler", "GroupSaveHandler isUpdate :" + isUpdate);
		if(!isUpdate){
			GroupManager.getInstance().saveGroupIntoDB(group);
		}else {
			GroupManager.getInstance().updateWholeGroupInfoInDB(group);
		}
	}

}
