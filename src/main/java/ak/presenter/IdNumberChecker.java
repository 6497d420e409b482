/*
 * Declares one ID-number check reporting its outcome as a short code; AccountApplyView extends it.
 */
package ak.presenter;

public interface IdNumberChecker {

    short checkIDNO();
}
