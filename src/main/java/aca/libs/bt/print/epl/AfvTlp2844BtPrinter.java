/*
 * Binds the generic EPL printer to a 203 dpi device: dots per millimetre come from rounding
 * dpi/25.4, and the print and label widths are millimetre counts times that value. The newLabel
 * overrides build this printer's label type and queue it through addLabel, so each new label joins
 * the print data in creation order. The start command is written once before the first entry of a
 * job, and the font enum adds fixed spacing to each font's cell size.
 */
package aca.libs.bt.print.epl;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Print EPL code with Zebra TLP 2844.
 */
public class AfvTlp2844BtPrinter extends AfvStdEplBtPrinter {


    public AfvTlp2844BtPrinter(Context context) {
        super(context);
        // Passes 256 to the base class's Bluetooth byte-rate setter right after construction.
        setBluetoothByteRate(256);
    }

    @Override
    public int getPrintWidth() {
        // With 8 dots per mm this gives 104 * 8 = 832 dots, used as the default width by both
        // newLabel overloads.
        return 104 * getPrintDpm();
    }

    /**
     * This printer has 108mm wide.
     *
     * @return the width of the label in dots.
     */
    @Override
    public int getPrintLabelWidth() {
        return 108 * getPrintDpm();
    }

    @Override
    public int getPrintDpi() {
        return 203;
    }

    @Override
    public int getPrintDpm() {
        // 203 / 25.4 = 7.992..., and HALF_UP at scale 0 turns it into 8, so the widths above are
        // 832 and 864 dots.
        BigDecimal bd = BigDecimal.valueOf(getPrintDpi() / 25.4);
        bd = bd.setScale(0, RoundingMode.HALF_UP);
        return bd.intValue();
    }

    @Override
    public Tpl2844Label newLabel(PrintMode pm) {
        return newLabel(getPrintWidth(), pm);
    }

    /**
     * Creates a new Label.
     *
     * @param width Label width.
     * @param pm    Mode of print (see {@link AfvStdEplBtPrinter.PrintMode})
     * @return A new Label for this printer.
     */
    @Override
    public Tpl2844Label newLabel(int width, PrintMode pm) {
        Tpl2844Label label = new Tpl2844Label(width, pm);
        // addLabel returns the same instance it stores, so the cast back to Tpl2844Label holds.
        return (Tpl2844Label) addLabel(label);
    }


    @Override
    protected byte[] getStartCommand() {
        // The bytes are a newline, N and a newline; onPrinting writes them once, before the first
        // entry.
        return new byte[]{10, 'N', 10};
    }

    public static class Tpl2844Label extends StdEplLabel {
        /**
         * The private constructor leaves newLabel as the only way to create these labels, which
         * also queues them for printing.
         */
        private Tpl2844Label(int w, PrintMode pm) {
            super(w,pm);
        }

        /**
         * These overloads only narrow the font to Tlp2844Font; the inherited versions taking any
         * Font remain callable.
         */
        public void asciiText(int x, int y, StdEplLabel.Rotation rotation, Tlp2844Font font, int hMultiplier, int vMultiplier, String text) {
            super.asciiText(x, y, rotation, font, hMultiplier, vMultiplier, text);
        }

        public void asciiReverseText(int x, int y, StdEplLabel.Rotation rotation, Tlp2844Font font, int hMultiplier, int vMultiplier, String text) {
            super.asciiReverseText(x, y, rotation, font, hMultiplier, vMultiplier, text);
        }
    }

    public enum Tlp2844Font implements Font {
        F8X12("1", 8, 12),
        F10X16("2", 10, 16),
        F12X20("3", 12, 20),
        F14X24("4", 14, 24),
        F32X48("5", 32, 48);

        private final String _v;
        private final int _iW;
        private final int _iH;

        Tlp2844Font(String value, int w, int h) {
            _v = value;
            _iW = w;
            _iH = h;
        }

        public String getFont() {
            return _v;
        }

        public int getWidth() {
            return _iW;
        }

        public int getMonospaceWidth() {
            // Adds 4 dots of spacing to the cell width and 2 to the height, so F10X16 gives 14 by
            // 18.
            return _iW + 4;
        }

        public int getHeight() {
            return _iH;
        }

        public int getMonospaceHeight() {
            return _iH + 2;
        }
    }
}
