/*
 * Declares the two calls that report a step's maximum and its current progress.
 */
package aca.libs.ui;

public interface AfvImportDlgCommInterface {
    void setMaxProgress(int maxProgress);
    void setProgress(int progress);
}
