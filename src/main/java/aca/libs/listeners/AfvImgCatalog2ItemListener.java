/*
 * Item contract for the image catalog: a code and an image path.
 */
package aca.libs.listeners;

public interface AfvImgCatalog2ItemListener {
    String getCodigo();
    String getPathImage();
}
