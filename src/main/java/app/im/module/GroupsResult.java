/*
 * Holds a total group count together with a list of groups.
 */
package app.im.module;

import java.util.List;

public class GroupsResult {

  /**
   * 群组总数
   */
  public long totalCount;

  /**
   * 群组列表
   */
  public List<Group> groups;
}
