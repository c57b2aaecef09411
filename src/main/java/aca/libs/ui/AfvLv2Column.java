package aca.libs.ui;

import java.util.ArrayList;
import java.util.List;

public class AfvLv2Column {
    public final String text;
    public final int width;
    public final int style;
    public final Align align;

    public AfvLv2Column(String text, int width, int style, Align align) {
        this.text = text;
        this.width = width;
        this.style = style;
        this.align = align;
    }

    public AfvLv2Column(String text, int width, int style) {
        this(text, width, style, Align.LEFT);
    }

    /**
     * Text-less column, holding an empty string rather than null.
     */
    public AfvLv2Column(int width, int style, Align align) {
        this.text = "";
        this.width = width;
        this.style = style;
        this.align = align;
    }

    public AfvLv2Column(int width, int style) {
        this(width, style, Align.LEFT);
    }

    /**
     * Fields are final and immutable, so a field-by-field copy is a full copy.
     */
    public AfvLv2Column clone() {
        AfvLv2Column lvCol = new AfvLv2Column(this.text, this.width, this.style, this.align);
        return lvCol;
    }

    public enum Align {
        LEFT, CENTER, RIGHT
    }

    /**
     * Collects columns that share one style; alignment defaults to the builder's unless given per
     * column.
     */
    public static class Builder {
        private final List<AfvLv2Column> _headers = new ArrayList<AfvLv2Column>();
        private final int _style;
        private final Align _align;

        public Builder(int style, Align align) {
            this._style = style;
            this._align = align;
        }

        public Builder(int style) {
            this(style, Align.LEFT);
        }

        /**
         * Adiciona uma coluna
         * @param text descrição da coluna
         * @param width tamanho da coluna
         * @param align alinhamento da coluna (LEFT / CENTER / RIGHT)
         */
        public Builder add(String text, int width, Align align) {
            _headers.add(new AfvLv2Column(text, width, this._style, align));
            return this;
        }

        /**
         * Este incluido com o alinhamento pré-difinido.
         * @param text descrição da coluna
         * @param width tamanho da coluna
         */
        public Builder add(String text, int width) {
            _headers.add(new AfvLv2Column(text, width, this._style, this._align));
            return this;
        }

        /**
         * Esta coluna sem descrição é apenas para reservar um espaço no layout
         * @param width tamanho da coluna
         * @param align alinhamento da coluna (LEFT / CENTER / RIGHT)
         */
        public Builder add(int width, Align align) {
            _headers.add(new AfvLv2Column(width, this._style, align));
            return this;
        }

        /**
         * Esta coluna sem descrição é apenas para reservar um espaço no layout.
         * Este incluido com o alinhamento pré-difinido.
         * @param width tamanho da coluna
         */
        public Builder add(int width) {
            _headers.add(new AfvLv2Column(width, this._style, this._align));
            return this;
        }

        /**
         * Returns a new list each call, so later add() calls do not change headers already handed
         * out; the columns themselves are shared.
         */
        public List<AfvLv2Column> createHeader() {
            List<AfvLv2Column> headers = new ArrayList<AfvLv2Column>(_headers);
            return headers;
        }
    }
}
