/*
 * Receives a sequence's start and finish, and each target's click and dismissal, by index.
 */
package app.tutorial;

public interface TutorialListener {
    void onStart(TutorialSequence sequence);

    void onFinish(TutorialSequence sequence);

    void onTargetClick(TutorialTarget target, int id);

    void onTargetDismiss(TutorialTarget target, int id);
}
