package aca.libs.bt.print.epl;

import aca.libs.Util;
import aca.libs.bt.AfvTransmissionRate;
import aca.libs.bt.print.AfvBtPrinter;
import aca.libs.bt.print.AfvBtPrinterPrefMgr;
import aca.libs.bt.print.AfvBtPrinterPreference;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Provide a way to print files containing EPL-Standard code.<br><br>
 * Add {@link StdEplLabel} to print the file in one step.
 * <br><br>
 * Changes must be made if there is no standard EPL.
 */
public abstract class AfvStdEplBtPrinter extends AfvBtPrinter {

    /**
     * Width of the label in dots.
     */
    public abstract int getPrintLabelWidth();

    /**
     * Printer resolution in dpi (dots per inch).
     */
    public abstract int getPrintDpi();

    /**
     * Printer resolution in dpm (dots per milimeter).
     */
    public abstract int getPrintDpm();

    /**
     * Creates a new label with the print width and adds it to the data to print.
     *
     * @param pm mode of print
     * @return the new label.
     */
    public StdEplLabel newLabel(PrintMode pm) {
        return newLabel(getPrintWidth(), pm);
    }

    /**
     * Creates a new label and adds it to the data to print.
     *
     * @param width label width.
     * @param pm    mode of print
     * @return the new label.
     */
    public StdEplLabel newLabel(int width, PrintMode pm) {
        StdEplLabel label = new StdEplLabel(width, pm);
        return addLabel(label);
    }

    StdEplLabel addLabel(StdEplLabel label) {
        data.add(label);
        return label;
    }

    @Override
    protected AfvBtPrinterPrefMgr printerPreferenceMgr() {
        return AfvStdEplBtPrintersPreferences.getManager();
    }

    protected byte[] getStartCommand() {
        return null;
    }

    protected AfvStdEplBtPrinter(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected PrintTaskListener createTask(String name, AfvBtPrinterPreference pref, boolean checkPrinterResponse) {
        return new PrintTask(name, data, pref.addr, pref.safeConn, rate, checkPrinterResponse);
    }

    private class PrintTask implements PrintTaskListener {
        private final AfvTransmissionRate tr;
        private volatile List<PrintData> arr;
        private Handler printerRet = null;
        private int controlCode = -1;
        private int errorCode = -1;      //only if controlCode=NAK
        private volatile String addr;
        private volatile boolean safeConn;
        private volatile String name;
        private boolean hasData;
        private final boolean checkPrinterResponse;

        public PrintTask(String printName, List<PrintData> data, String addr, boolean safeConn, int rate, boolean checkPrinterResponse) {
            tr = new AfvTransmissionRate(rate);
            arr = new ArrayList<PrintData>();
            // The task copies the printer's shared data list rather than the data parameter, so
            // labels added after this point are not part of this job.
            arr.addAll(AfvStdEplBtPrinter.this.data);
            this.addr = addr;
            this.name = printName;
            this.safeConn = safeConn;
            // Writes the rate back to the owning printer as a side effect of creating the task.
            AfvStdEplBtPrinter.this.rate = rate;
            this.checkPrinterResponse = checkPrinterResponse;  //esperar respuesta despues de cada etiqueta
            hasData = false;
        }

        /**
         * Thread execution.
         *
         * @param printer stream to the printer.
         * @return total bytes written.
         */
        @Override
        public long onPrinting(OutputStream printer, final InputStream btInputStream) throws IOException {
            // Returns the bytes counted by the transmission rate, not the entry count held in
            // iLen.
            long iLen = 0;
            try {
                if (checkPrinterResponse) {
                    waitForResponse(btInputStream);
                }

                iLen = arr.size();

                int iLabelId = 1;
                if (iLen > 0 && listener != null) {
                    listener.onStarted(name);
                    hasData = true;
                }
                for (int i = 0; i < iLen; i++) {
                    if (i == 0) {
                        // The start command goes out once, before the first entry, whatever its
                        // type.
                        byte[] bStartCmd = getStartCommand();
                        if (bStartCmd != null)
                            printer.write(tr.addBytesToTransmitting(bStartCmd));
                    }

                    if (!(arr.get(i) instanceof StdEplLabel)) {
                        byte[] b = arr.get(i).getBytes();
                        printer.write(tr.addBytesToTransmitting(b));
                        // check for status for each line that request data to printer

                        for (int j = b.length - 1; j >= 0; j--) {
                            // Scans backwards for a line ending "P\n", a print request; only then
                            // does it wait for the printer to answer. A "P" elsewhere in the bytes
                            // does not count.
                            if (b[j] == 10 && (j - 1) >= 0) {
                                if (b[j - 1] == 'P') {
                                    waitPrinterReturn();  // data request
                                    break;
                                }
                            }
                        }

                    } else {
                        StdEplLabel label = (StdEplLabel) arr.get(i);
                        ArrayList<byte[]> arrayInterno = label.getData();
                        int iLen2 = arrayInterno.size();

                        //limpiamos buffer
                        if (iLen2 > 0) {
                            // "US1" is sent only when responses are checked, before "N" clears the
                            // image buffer; an empty label sends neither, but still sends its
                            // width and a "P".
                            if (checkPrinterResponse)
                                printer.write(tr.addBytesToTransmitting("\nUS1\n"));
                            printer.write(tr.addBytesToTransmitting("N\n"));
                        }

                        //dimensiones de etiqueta
                        printer.write(tr.addBytesToTransmitting("q" + label.getWidth() + "\n"));

                        //tipo de etiqueta: gap, endless o con marcas
                        PrintMode pm = label.getHeight();
                        // Gap mode sends no media command, so the printer keeps whatever media
                        // setting it already has.
                        if (pm.getMode() == PrintMode.Mode.ContinuousMedia) {
                            //Se expresa la distancia entre etiquetas con 0 de offset
                            printer.write(tr.addBytesToTransmitting("Q" + pm.getDistanceBetweenEdges() + ",0\n"));
                        } else if (pm.getMode() == PrintMode.Mode.Gap) {
                            // no media command is sent for Gap
                        } else if (pm.getMode() == PrintMode.Mode.BlackLine) {
                            // Q<distance>,B<thickness>[offset]
                            printer.write(tr.addBytesToTransmitting("Q" + pm.getDistanceBetweenBlackLineMarks() + ",B" + pm.getBlackLineThickness() + ((pm.getOffsetLength() != 0) ? pm.getOffsetLength() : "") + "\n"));
                        }

                        //Datos a imprimir
                        printer.write(tr.addBytesToTransmitting(Util.listByteToArray(arrayInterno)));

                        // iLen is always above zero inside the loop, so every label gets a "P"
                        // command and, if responses are checked, a wait.
                        if (iLen > 0) {
                            // Label ids count labels only, starting at 1, so raw data entries
                            // between labels do not advance the number.
                            printer.write(tr.addBytesToTransmitting("P" + iLabelId + "\n"));  // print label
                            iLabelId++;
                            waitPrinterReturn();
                        }
                    }

                    // Flushes after every entry so each label reaches the printer before the next
                    // one is built.
                    printer.flush();
                }

            } catch (IOException e) {
                e.printStackTrace();
                // Any write failure ends the whole job; entries after the failing one are not
                // sent, and the spool reports it and drops the socket.
                throw e;
            }

            return tr.getBytesWrittenTotal();
        }

        /**
         * Only installs the handler; nothing is read until waitPrinterReturn runs message 0.
         * Without this call, printerRet stays null.
         */
        public void waitForResponse(final InputStream is) {
            //Esperamos una respuesta del dispositivo
            printerRet = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0: //Create the stop time
                            final long lTimeOut = 30 * 1000;
                            controlCode = errorCode = 0;
                            long lStartTime = System.currentTimeMillis();
                            long lEpasedTime = 0;
                            int iAvailable = 0;
                            try {
                                // Busy-waits on available() for up to 30 s; an exception from the
                                // stream ends the wait with controlCode -2.
                                while ((iAvailable = is.available()) == 0 && (lEpasedTime = System.currentTimeMillis() - lStartTime) < lTimeOut) {
                                }

                                if (lEpasedTime < lTimeOut) {
                                    final byte[] b = new byte[iAvailable];
                                    is.read(b);
                                    // The first byte is the control code, the second, if present,
                                    // a printer error code reported to hEvents.
                                    controlCode = b[0];
                                    if (iAvailable > 1) //get custom error Code...
                                        errorCode = b[1];
                                } else {
                                    controlCode = -1;  //timeout...
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                controlCode = -2;
                            } finally {
                                // Errors are raised only when the reply is not 6 and the error
                                // code is nonzero; a timeout ends the job in waitPrinterReturn.
                                if (controlCode != 6 && errorCode != 0)
                                    hEvents.dispatchMessage(hEvents.obtainMessage(errorCode));
                            }
                            break;
                    }
                    super.handleMessage(msg);
                }
            };
        }

        private OutputStream printOnlyInTextFile() {
            return new OutputStream() {
                OutputStream file = null;
                final boolean[] closeFile = new boolean[]{false};

                @Override
                public void write(byte[] buffer, int offset, int count) throws IOException {
                    // The file is created on the first write and reused, so one job writes to a
                    // single time-stamped file.
                    if (file == null) {  // open the file only once
                        file = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + File.separator + "nota" + System.currentTimeMillis() + ".txt", true);
                        closeFile[0] = true;
                    }
                    if (file != null)
                        file.write(buffer);
                }

                @Override
                public void close() throws IOException {
                    if (closeFile[0] && file != null) {
                        file.flush();
                        file.close();
                    }
                    super.close();
                }

                @Override
                public void write(int oneByte) throws IOException {
                }
            };
        }

        @Override
        public String getPrinterAddr() {
            return addr;
        }

        @Override
        public boolean isSafeConn() {
            return safeConn;
        }

        @Override
        public void onError(Exception e) {
            // Reported with code -2, the same value as ERROR_FATAL, or ERROR_TIMEOUT.
            if (listener != null)
                listener.onError(name, e instanceof SocketTimeoutException ? EplPrinterListener.ERROR_TIMEOUT : -2, e.getMessage());
        }

        @Override
        public void onFinished() {
            // onFinished reaches the listener only when data was started, but the
            // transmission-rate wait always runs.
            if (listener != null && hasData)
                listener.onFinished(name);
            tr.waitRemainder();
        }

        private void waitPrinterReturn() throws IOException {
            // Runs the wait now, on the spool thread, before the next label is sent.
            if (checkPrinterResponse) {
                printerRet.dispatchMessage(printerRet.obtainMessage(0));
                if (controlCode == -1) throw new SocketTimeoutException("Timeout.");
            }
        }

        /**
         * Events raised by incomplete or erroneous data sent to the printer.
         */
        private final Handler hEvents = new Handler() {
            public void handleMessage(Message msg) {
                if (listener != null) {
                    switch (msg.what) {
                        case EplPrinterListener.ERROR_TIMEOUT:
                            listener.onError(name, msg.what, "Timeout.");
                            break;
                        case EplPrinterListener.ERROR_SYNTAX:
                            listener.onError(name, msg.what, "Syntax Error.");
                            break;
                        case EplPrinterListener.ERROR_OBJECT_EXCEEDED_LABEL_BORDER:
                            listener.onError(name, msg.what, "Object Exceeded Label Border.");
                            break;
                        case EplPrinterListener.ERROR_BAR_CODE_DATA_LENGTH:
                            listener.onError(name, msg.what, "Bar Code Data Length Error(e.g.: EAN-13 is a 12 or 13 digit only).");
                            break;
                        case EplPrinterListener.ERROR_INSUFFICIENT_MEMORY_TO_STORE_DATA:
                            listener.onError(name, msg.what, "Insufficient Memory to Store Data.");
                            break;
                        case EplPrinterListener.ERROR_MEMORY_CONFIGURATION:
                            listener.onError(name, msg.what, "Memory Configuration Error.");
                            break;
                        case EplPrinterListener.ERROR_RS_232_INTERFACE:
                            listener.onError(name, msg.what, "RS-232 Interface Error.");
                            break;
                        case EplPrinterListener.ERROR_PAPER_OR_RIBBON_EMPTY:
                            listener.onError(name, msg.what, "Paper or Ribbon Empty.");
                            break;
                        case EplPrinterListener.ERROR_DUPLICATE_NAME:
                            listener.onError(name, msg.what, "Duplicate Name: Form, Graphic or Soft Font.");
                            break;
                        case EplPrinterListener.ERROR_NAME_NOT_FOUND:
                            listener.onError(name, msg.what, "Name Not Found: Form, Graphic or Soft Font.");
                            break;
                        case EplPrinterListener.ERROR_NOT_IN_DATA_ENTRY_MODE:
                            listener.onError(name, msg.what, "Not in Data Entry Mode.");
                            break;
                        case EplPrinterListener.ERROR_PRINT_HEAD_UP:
                            listener.onError(name, msg.what, "Print Head Up (Open).");
                            break;
                        case EplPrinterListener.ERROR_PAUSE_MODE_OR_PAUSED_IN_PEEL_MODE:
                            listener.onError(name, msg.what, "Pause Mode or Paused in Peel mode.");
                            break;
                        case EplPrinterListener.ERROR_DOES_NOT_FIT_IN_AREA_SPECIFIED:
                            listener.onError(name, msg.what, "Does not fit in area specified.");
                            break;
                        case EplPrinterListener.ERROR_DATA_LENGTH_TO_LONG:
                            listener.onError(name, msg.what, "Data length to long.");
                            break;
                        case EplPrinterListener.ERROR_PDF_417_CODED_DATA_TO_LARGE_TO_FIT_IN_BAR_CODE:
                            listener.onError(name, msg.what, "PDF-417 coded data to large to fit in bar code.");
                            break;
                    }
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Label characteristics, size, offset, etc.
     */
    public static class StdEplLabel implements PrintData {
        private final ArrayList<byte[]> arrData;
        private final int iW;
        private final PrintMode pm;

        /**
         * Creates a new instance of StdEplLabel class.
         *
         * @param w  label width.
         * @param pm mode of print
         */
        protected StdEplLabel(int w, PrintMode pm) {
            this.iW = w;
            this.pm = pm;
            arrData = new ArrayList<byte[]>();
        }

        /**
         * Returns the live list, so the print task sees every command added before it copies this
         * label.
         */
        ArrayList<byte[]> getData() {
            return arrData;
        }

        /**
         * Deletes the data from the label.
         */
        public void clear() {
            arrData.clear();
        }

        @Override
        public byte[] getBytes() {
            return Util.listByteToArray(arrData);
        }

        /**
         * Allows to get the width of the label.
         *
         * @return an integer width.
         */
        public final int getWidth() {
            return iW;
        }

        /**
         * Allows to get the print mode type.
         *
         * @return the print mode.
         */
        public PrintMode getHeight() {
            return pm;
        }

        /**
         * Allows to add a text to the label in EPL
         * <p/>
         * EPL text format:<br>
         * <tt>A x,y,rotation,font,h-mult,v-mult,N,"data"</tt><br><br>
         * Example:<br>
         * <tt>A100,100,0,3,2,2,N,"ABC"</tt>
         *
         * @param x           flat field cursor x position.
         * @param y           flat field cursor y position.
         * @param rotation    font rotation in clockwise.
         * @param font        font to use.
         * @param hMultiplier horizontal multiplicity factor.
         * @param vMultiplier vertical multiplicity factor.
         * @param text        text to print.
         */
        public void asciiText(int x, int y, Rotation rotation, Font font, int hMultiplier, int vMultiplier, String text) {
            text = eplText(text);
            arrData.add(String.format("A%d,%d,%s,%s,%d,%d,N,\"%s\"\n", x, y, rotation.getValue(), font.getFont(), hMultiplier, vMultiplier, text).getBytes());
        }

        /**
         * Same as asciiText() but with reverse image ("R").
         *
         * @param x           flat field cursor x position.
         * @param y           flat field cursor y position.
         * @param rotation    font rotation in clockwise.
         * @param font        font to use.
         * @param hMultiplier horizontal multiplicity factor.
         * @param vMultiplier vertical multiplicity factor.
         * @param text        text to print.
         */
        public void asciiReverseText(int x, int y, Rotation rotation, Font font, int hMultiplier, int vMultiplier, String text) {
            text = eplText(text);
            arrData.add(String.format("A%d,%d,%s,%s,%d,%d,R,\"%s\"\n", x, y, rotation.getValue(), font.getFont(), hMultiplier, vMultiplier, text).getBytes());
        }

        /**
         * Allows to draw a box on the label.
         *
         * @param x         horizontal position of upper-left corner.
         * @param y         vertical position of upper-left corner.
         * @param width     horizontal side length.
         * @param height    vertical side length.
         * @param thickness box thickness.
         */
        public void drawBox(int x, int y, int width, int height, int thickness) {
            // EPL boxes take the opposite corner, e.g. x 10, width 100 gives x2 110.
            int x2 = x + width;
            int y2 = y + height;
            arrData.add(String.format("X%d,%d,%d,%d,%d\n", x, y, thickness, x2, y2).getBytes());
        }

        /**
         * Allows to draw a line on the label.
         *
         * @param x      horizontal position of upper-left corner.
         * @param y      vertical position of upper-left corner.
         * @param width  the line length.
         * @param height the line thickness.
         */
        public void drawLine(int x, int y, int width, int height) {
            arrData.add(String.format("LO%d,%d,%d,%d\n", x, y, width, height).getBytes());
        }

        /**
         * Allows to draw an user selected barcode.
         *
         * @param barcodeSelection user selectable barcodes.
         * @param x                the horizontal position of the upper-left corner.
         * @param y                the vertical position of the upper-left corner.
         * @param rotation         same as {@link #asciiText(int, int, Rotation, Font, int, int, String)}
         *                         method.
         * @param narrowWidth      narrow bar width.
         * @param wideWidth        wide bar width.
         * @param height           bar height in dots.
         * @param showCode         prints the code data if true or omits the data if false.
         * @param text             text to print.
         */
        public void barcode(Barcode barcodeSelection, int x, int y, Rotation rotation, int narrowWidth, int wideWidth, int height, boolean showCode, String text) {
            text = eplText(text);
            // showCode chooses "B" to print the human-readable text and "N" to omit it.
            arrData.add(String.format("B%d,%d,%s,%s,%d,%d,%d,%s,\"%s\"\n", x, y, rotation.getValue(), barcodeSelection.getSelection(), narrowWidth, wideWidth, height, showCode ? "B" : "N", text).getBytes());

        }

        private String eplText(String text) {
            //escape characters for EPL
            text = text.replace("\\", "\\\\");
            text = text.replace("\"", "\\\"");
            return text;
        }

        /**
         * Rotation type.
         */
        public enum Rotation {
            R0("0"),
            R90("1"),
            R180("2"),
            R270("3");

            private String v;

            Rotation(String value) {
                v = value;
            }

            String getValue() {
                return v;
            }
        }

        /**
         * User selectable barcodes and their ranges.
         */
        public enum Barcode {
            /**
             * The minimum and maximum are narrow bar widths; barcode() does not check them.
             */
            EAN13("E30", 2, 4),
            INTERLEAVED2OF5("2", 1, 10),
            CODE128MODEC("1C", 1, 10);

            private final String strSelection;
            private final int iMinNarrowWidth;
            private final int iMaxNarrowWidth;

            Barcode(String selection, int min, int max) {
                this.strSelection = selection;
                this.iMinNarrowWidth = min;
                this.iMaxNarrowWidth = max;
            }

            String getSelection() {
                return strSelection;
            }

            int getMinNarrowWidth() {
                return iMinNarrowWidth;
            }

            int getMaxNarrowWidth() {
                return iMaxNarrowWidth;
            }
        }
    }

    interface Font {
        String getFont();

        int getWidth();

        int getMonospaceWidth();

        int getHeight();

        int getMonospaceHeight();
    }

    /**
     * Negative codes come from this library, positive ones from the printer reply byte.
     */
    public interface EplPrinterListener extends PrinterListener {
        int ERROR_TIMEOUT = -1;
        int ERROR_FATAL = -2;
        int ERROR_SYNTAX = 1;
        int ERROR_OBJECT_EXCEEDED_LABEL_BORDER = 2;
        int ERROR_BAR_CODE_DATA_LENGTH = 3;
        int ERROR_INSUFFICIENT_MEMORY_TO_STORE_DATA = 4;
        int ERROR_MEMORY_CONFIGURATION = 5;
        int ERROR_RS_232_INTERFACE = 6;
        int ERROR_PAPER_OR_RIBBON_EMPTY = 7;
        int ERROR_DUPLICATE_NAME = 8;
        int ERROR_NAME_NOT_FOUND = 9;
        int ERROR_NOT_IN_DATA_ENTRY_MODE = 10;
        int ERROR_PRINT_HEAD_UP = 11;
        int ERROR_PAUSE_MODE_OR_PAUSED_IN_PEEL_MODE = 12;
        int ERROR_DOES_NOT_FIT_IN_AREA_SPECIFIED = 50;
        int ERROR_DATA_LENGTH_TO_LONG = 51;
        int ERROR_PDF_417_CODED_DATA_TO_LARGE_TO_FIT_IN_BAR_CODE = 93;
    }

    public interface PrintMode {
        enum Mode {
            ContinuousMedia, BlackLine, Gap
        }

        Mode getMode();

        int getDistanceBetweenEdges();

        int getDistanceBetweenBlackLineMarks();

        int getGapThickness();

        int getBlackLineThickness();

        int getOffsetLength();

    }

    /**
     * Only the edge distance applies; all black-line and gap values are zero.
     */
    public static class ContinuousMediaPrintMode implements PrintMode {
        private final Mode mode = Mode.ContinuousMedia;
        private final int iDistance;

        /**
         * @param distanceBetweenLabels The number of dots between labels.
         */
        public ContinuousMediaPrintMode(int distanceBetweenLabels) {
            this.iDistance = distanceBetweenLabels;
        }

        @Override
        public Mode getMode() {
            return mode;
        }

        @Override
        public int getDistanceBetweenEdges() {
            return iDistance;
        }

        @Override
        public int getDistanceBetweenBlackLineMarks() {
            return 0;
        }

        @Override
        public int getOffsetLength() {
            return 0;
        }

        @Override
        public int getBlackLineThickness() {
            return 0;
        }

        @Override
        public int getGapThickness() {
            return 0;
        }
    }

}
