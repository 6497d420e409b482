/*
 * Declares Miyun category management: empty-state setup, capacity and category queries, create,
 * rename and delete by long id, a name check, and a teardown method.
 */
package ak.presenter;

public interface MiyunClassifyView {

    void initEmptyClassify();

    void queryMiyunCapacity();

    void queryMiyunClassify();

    void createMiyunClassify(String classifyName);

    void modifyMiyunClassify(String modifyName, long classifyId);

    void deleteMiyunClassify(long classifyId);

    void checkNameValidity(String classifyName);

    void destory();

}
