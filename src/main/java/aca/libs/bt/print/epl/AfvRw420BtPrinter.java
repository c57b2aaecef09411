/*
 * Configures an EPL label printer model: its five fonts, a label type that shifts text positions
 * for some fonts, and print sizes derived from a fixed 203 dpi. Sizes are in dots: dots per
 * millimetre are 203 / 25.4 = 7.99, rounded half-up to 8, so the print width is 104 * 8 = 832 and
 * the label width 105 * 8 = 840. Labels are created only through newLabel, which registers them
 * with addLabel. The start command sets the printer's device.languages variable to epl.
 */
package aca.libs.bt.print.epl;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class AfvRw420BtPrinter extends AfvStdEplBtPrinter {
    /**
     * Each constant holds the code returned by getFont and its cell size in dots; the monospace
     * sizes add 4 across and 2 down, so F8X12 spaces at 12 by 14.
     */
    public enum Rw420Font implements Font {
        F8X12("1", 8, 12),
        F10X16("2", 10, 16),
        F12X20("3", 12, 20),
        F14X24("4", 14, 24),
        F32X48("5", 32, 48);

        private final String _v;
        private final int _iW;
        private final int _iH;

        Rw420Font(String value, int w, int h) {
            _v = value;
            _iW = w;
            _iH = h;
        }

        @Override
        public String getFont() {
            return _v;
        }

        @Override
        public int getWidth() {
            return _iW;
        }

        @Override
        public int getMonospaceWidth() {
            return _iW + 4;
        }

        @Override
        public int getHeight() {
            return _iH;
        }

        @Override
        public int getMonospaceHeight() {
            return _iH + 2;
        }
    }

    public static class Rw420Label extends StdEplLabel {

        /**
         * Private, so instances come only from AfvRw420BtPrinter.newLabel.
         */
        private Rw420Label(int w, PrintMode pm) {
            super(w, pm);
        }

        public void asciiText(int x, int y, Rotation rotation, Rw420Font font,
                              int hMultiplier, int vMultiplier, String text) {
            // some corrections in horizontal positionings
            if (font == Rw420Font.F12X20 || font == Rw420Font.F32X48) {
                x -= 3; // without any multiplier...
            }
            if (font == Rw420Font.F14X24) {
                x -= 1; // Correction for font 4
            }
            // For example, x = 100 reaches the base class as 97 with F12X20 or F32X48, as 99 with
            // F14X24, and unchanged with the other fonts.
            super.asciiText(x, y, rotation, font, hMultiplier, vMultiplier, text);
        }

        public void asciiReverseText(int x, int y, Rotation rotation, Rw420Font font,
                                     int hMultiplier, int vMultiplier, String text) {
            // some corrections in horizontal positionings
            if (font == Rw420Font.F12X20 || font == Rw420Font.F32X48) {
                x -= 6; // without any multiplier...
            }
            if (font == Rw420Font.F14X24) {
                x -= 2; // Correction for font 4
            }
            // Reverse text uses twice the normal shifts, so x = 100 becomes 94 for F12X20 or
            // F32X48 and 98 for F14X24.
            super.asciiReverseText(x, y, rotation, font, hMultiplier, vMultiplier, text);
        }
    }

    public AfvRw420BtPrinter(Context context) {
        super(context);
        setBluetoothByteRate(256);  // TODO: ver como e possivel determinar este valor interagindo com o printer. !!!!!!!
    }

    @Override
    public int getPrintWidth() {
        return 104 * getPrintDpm();
    }

    @Override
    public int getPrintLabelWidth() {
        return 105 * getPrintDpm();
    }

    @Override
    public int getPrintDpi() {
        return 203;
    }

    @Override
    public int getPrintDpm() {
        // getPrintDpi() / 25.4 is a double division, so the fraction is kept until setScale rounds
        // it.
        BigDecimal bd = BigDecimal.valueOf(getPrintDpi() / 25.4);
        return bd.setScale(0, RoundingMode.HALF_UP).intValue();
    }

    @Override
    public Rw420Label newLabel(PrintMode pm) {
        return newLabel(getPrintWidth(), pm);
    }

    @Override
    public Rw420Label newLabel(int width, PrintMode pm) {
        Rw420Label label = new Rw420Label(width, pm);
        return (Rw420Label) addLabel(label);
    }

    @Override
    protected byte[] getStartCommand() {
        return "! U1 setvar \"device.languages\" \"epl\"\n".getBytes();
    }
}
