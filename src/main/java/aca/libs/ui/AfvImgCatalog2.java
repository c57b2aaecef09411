package aca.libs.ui;

import aca.libs.AfvImgCatalog2Config;
import aca.libs.adapters.AfvImgCatalog2Adapter;
import aca.libs.listeners.AfvImgCatalog2ItemListener;
import aca.libs.listeners.AfvImgCatalog2Listener;
import aca.libs.listeners.AfvImgCatalog2OnPageChangeListener;
import aca.libs.listeners.AfvImgCatalog2ViewHolder;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

/**
 * Paged image grid built on RecyclerView. It listens to its own global layouts so page size tracks
 * the view's real width and height.
 */
public class AfvImgCatalog2<T extends AfvImgCatalog2ViewHolder<?>, I extends AfvImgCatalog2ItemListener> extends RecyclerView implements ViewTreeObserver.OnGlobalLayoutListener {

    private AfvImgCatalog2Config config;
    private AfvImgCatalog2Adapter<T,I> adapter;
    private ChangeWindowSizeListener changeWindowSizeListener;

    public AfvImgCatalog2(Context context) {
        super(context);
        init();
    }

    public AfvImgCatalog2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AfvImgCatalog2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Carrega os itens que serão exibidos no catálogo.
     * @param items
     * @param listener
     */
    public void load(final ArrayList<I> items, final AfvImgCatalog2Listener<T,I> listener) {
        adapter = new AfvImgCatalog2Adapter<>( items, config, listener);
        setAdapter(adapter);
    }

    /**
     * Recarrega os itens do catálogo.
     */
    public void reload() {
        // Re-setting the same adapter rebuilds the layout manager from the current config. It does
        // nothing useful before load, because the adapter is still null.
        setAdapter(adapter);
    }

    @Override
    public final void setAdapter(Adapter adapter) {
        // A new GridLayoutManager is built on every call, so column and orientation changes in
        // config only take effect at the next setAdapter, load or reload.
        super.setLayoutManager(new GridLayoutManager(getContext(), config.getColumns(), config.getOrientation(), false));
        super.setAdapter(adapter);
    }

    public void addOnPageChangeListener(AfvImgCatalog2OnPageChangeListener listener) {
        if (listener != null) {
            // The listener gets this catalog's config before registration.
            listener.setConfig(config);
            super.addOnScrollListener(listener);
        }
    }

    /**
     * Define a página atual do catálogo. A primeira página é "0"!
     * @param pagePosition Numero da página para exibir.
     */
    public void setCurrentPage( int pagePosition){
        if( adapter != null){
            // Page to item. For example, page 2 with 6 items per page moves to item 12.
            this.setCurrentItem(pagePosition * adapter.getTotalItemsPerPage());
        }
    }

    /**
     * Posiciona em um determinado item do catálogo.
     * @param position Posição do item para navegar.
     */
    public void setCurrentItem( int position ){
        // Caso não possua itens ele irá abortar a tentativa de mover o scroll.
        if( adapter != null){

            // Define qual é a página atual.
            int pagePosition = adapter.getPageOfItemPosition(position);
            config.setLastPagePosition(pagePosition);

            // se a página for maior que 0 ele irá efetuar o cálculo da página.
            if( pagePosition > 0 ){
                // Stored scroll offset is page size times page index. For example, page 3 with a
                // 480-pixel page width gives 1440.
                config.setScrollPosition(((config.getOrientation() == RecyclerView.HORIZONTAL) ? config.getPageWidth() : config.getPageHeight()) * config.getLastPagePosition());
            }else {
                config.setScrollPosition(0);
            }

            //Atualiza tela.
            super.scrollToPosition(position);
        }
    }

    public I getFirstItemOfPage( int page){
        if( adapter != null){
            return  adapter.getFirstItemOfPage(page);
        }

        return null;
    }

    /**
     * Função para ser utilizado quando as imagens houver alguma mudança.
     */
    public void invalidateViews(){
        if( adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Atualiza o item passado por parâmetro.
     * @param item Item para sofrer atualização.
     */
    public void invalidateViews( I item){
        if( adapter != null){
            invalidateViews(adapter.getItemPosition(item));
        }
    }

    /**
     * Atualiza item especificado pela posição passada por parâmetro.
     * @param position Posição do item que irá sofrer a atualização.
     */
    public void invalidateViews( int position ){
        if( adapter != null){
            adapter.notifyItemChanged(position);
        }
    }

    public int getPageCount(){
        return (adapter != null) ? adapter.getPageCount() : 0;
    }

    public int getItemPosition( I item){
        // Returns 0 when nothing is loaded, which cannot be told apart from the first item.
        return (adapter != null) ? adapter.getItemPosition(item) : 0;
    }

    /** AJUSTES GERAIS ***************************************************************************/
    public void setNumColumns( int columns){
        config.setColumns(columns);
    }

    public void setNumRows( int rows){
        config.setRows(rows);
    }

    private void setPageWidth(int width) {
        config.setPageWidth(width);
    }

    private void setPageHeigth(int height) {
        config.setPageHeigth(height);
    }

    public void setImageNotFoundResource( @DrawableRes int resourceImage){
        config.setImageNotFoundResource(resourceImage);
    }

    public void setOrientation( int orientation){
        config.setOrientation(orientation);
    }

    public void setUsingPageEffect( boolean enable){
        config.setUsingPageEffect(enable);
    }

    public int getNumRows(){ return config.getRows(); }

    public int getNumColumns(){ return config.getColumns(); }

    public int getOrientation(){ return config.getOrientation(); }

    /**
     * Descobre o width das celulas.
     * ATENÇÃO: Se a função for chamada no construtor o valor será errado.
     * @return Valor de acordo com o width atual do catalogo ou "0" se o catalogo não foi exibido.
     */
    public int getCellWidth(){ return config.getCellWidth(); }

    /**
     * Descobre o heigth das celulas.
     * ATENÇÃO: Se a função for chamada no construtor o valor será errado.
     * @return Valor de acordo com o heigth atual do catalogo ou "0" se o catalogo não foi exibido.
     */
    public int getCellHeigth(){ return config.getCellHeight(); }

    public int getPageWidth() { return config.getPageWidth(); }

    public int getPageHeigth() { return config.getPageHeight(); }

    /** INICIALIZAÇÃO E SOBREPOSIÇÕES ************************************************************/
    private void init(){
        config = new AfvImgCatalog2Config();
        // Registered once per instance, from every constructor.
        super.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    // apenas para responder alterações na dimensão da activity
    public void addChangeWindowSizeListener( ChangeWindowSizeListener changeWindowSizeListener){
        this.changeWindowSizeListener = changeWindowSizeListener;
    }

    @Override
    public boolean fling(int velocityX, int velocityY){

        LayoutManager layoutManager = getLayoutManager();

        // Paged snapping only applies when the effect is enabled and the layout manager is linear.
        // Otherwise the normal fling runs.
        if( config.isPageEffect() && layoutManager instanceof LinearLayoutManager){

            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) getLayoutManager();

            int lastVisibleView = linearLayoutManager.findLastVisibleItemPosition();
            int firstVisibleView = linearLayoutManager.findFirstVisibleItemPosition();

            if( lastVisibleView != RecyclerView.NO_POSITION && firstVisibleView != RecyclerView.NO_POSITION ) {
                View firstView = linearLayoutManager.findViewByPosition(firstVisibleView);
                View lastView = linearLayoutManager.findViewByPosition(lastVisibleView);

                // Margins centre the partly visible cell inside a full cell width before snapping.
                int leftMargin = (config.getCellWidth() - lastView.getWidth()) / 2;
                int rightMargin = ((config.getCellWidth() - firstView.getWidth()) / 2) + firstView.getWidth();

                int leftEdge = lastView.getLeft();
                int rightEdge = firstView.getRight();

                int scrollDistanceLeft = leftEdge - leftMargin;
                int scrollDistanceRight = rightMargin - rightEdge;

                // A positive velocity snaps forward to the last visible view, and any other value
                // snaps back to the first. Only horizontal distance is used, and the fling is
                // always consumed.
                smoothScrollBy(( velocityX > 0) ? scrollDistanceLeft : -scrollDistanceRight, 0);

                return true;
            }
        }

        return super.fling(velocityX, velocityY);

    }

    @Override
    public void onGlobalLayout() {
        // Cobre possíveis alterações na dimensão da activity feitas na inicialização.
        post( new Runnable() {
            @Override
            public void run() {
                // Atualiza largura e altura juntas em uma única verificação.
                if( !updateWindowPageSize()){ return; }

                // Força o bounding no height e width correto dos itens
                invalidateViews();

                //Avisa aos interessados que a dimensão da activity mudou.
                if( changeWindowSizeListener == null ){ return; }
                changeWindowSizeListener.newSize(getPageWidth(), getPageHeigth());
            }
        });
    }

    // Trabalha para coletar as informações das duas dimensões
    private boolean updateWindowPageSize(){
        // Both dimensions are always checked, so a change in either one reports true.
        boolean isChangeWindowSize = false;

        // Width
        if( getPageWidth() != getWidth()){
            setPageWidth(getWidth());
            isChangeWindowSize = true;
        }

        // Heigth
        if( getPageHeigth() != getHeight()){
            setPageHeigth(getHeight());
            isChangeWindowSize = true;
        }
        return isChangeWindowSize;
    }

    /** INTERFACES *******************************************************************************/
    public interface ChangeWindowSizeListener {
        void newSize( int pageWidth, int pageHeigth);
    }
}
