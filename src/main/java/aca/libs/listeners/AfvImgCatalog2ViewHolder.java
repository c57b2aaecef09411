/*
 * Base RecyclerView holder for image catalog cells. The constructor checks that the given id
 * resolves to an ImageView inside the item view and throws otherwise. It then keeps that ImageView
 * and a root ViewGroup looked up by id 1. Subclasses implement bind to fill the cell from a model.
 */
package aca.libs.listeners;

import android.support.annotation.IdRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public abstract class AfvImgCatalog2ViewHolder<T extends AfvImgCatalog2ItemListener> extends RecyclerView.ViewHolder {

    public static final int ID_RELATIVELAYOUT = 1;
    public final ImageView imageView;
    public final ViewGroup rootLayout;

    public AfvImgCatalog2ViewHolder(View itemView, @IdRes int idImagem) throws Exception {
        super(itemView);

        this.assertImageView(idImagem);

        this.imageView = (ImageView) itemView.findViewById(idImagem);
        // The view with id 1 must be a ViewGroup or the cast fails; if no view has that id,
        // rootLayout is null.
        this.rootLayout = (ViewGroup) itemView.findViewById(ID_RELATIVELAYOUT);
    }

    private void assertImageView(@IdRes int idImagem) throws Exception {
        View view = this.itemView.findViewById(idImagem);
        if (!(view != null && view instanceof ImageView)) {
            throw new Exception("\u00c9 obrigatorio informar o resource de pelo menos um imageview!");
        }
    }

    public abstract void bind(T modelo);
}
