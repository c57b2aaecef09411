/*
 * Builds a byte stream for Oki printers by appending text, margin and justification commands to
 * the inherited buffer, with text encoded as ISO-8859-1. The margin methods check their arguments
 * against getColumnCount(), which each model supplies. createTask ends the buffer with a line
 * break, then copies it into a PrintTask. That task sends ESC @ before the first entry and writes
 * each entry through an AfvTransmissionRate counter.
 */
package aca.libs.bt.print.oki;

import aca.libs.bt.AfvTransmissionRate;
import aca.libs.bt.print.AfvBtPrinter;
import aca.libs.bt.print.AfvBtPrinterPrefMgr;
import aca.libs.bt.print.AfvBtPrinterPreference;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public abstract class AfvStdOkiBtPrinter extends AfvBtPrinter {
	
	public interface CodePage { int getCode(); }
	
	public AfvStdOkiBtPrinter(Context context) {
		// Every Oki model starts with a Bluetooth byte rate of 100.
		super(context); setBluetoothByteRate(100);
	}
	
	@Override
	protected AfvBtPrinterPrefMgr printerPreferenceMgr() {
	    return AfvStdOkiBtPrintersPreferences.getManager();
	}
	
	public abstract int getColumnCount();
	
	public void addLine() { addLine(""); }
	
	public void addLine(String ln) {
		// CR LF is added unless the line is non-empty and its length is a multiple of 80. For
		// example, "" and an 81-character line each get one, but a line of exactly 80 or 160
		// characters does not. The 80 is fixed here and does not come from getColumnCount().
		boolean putCrLf = ln.length() == 0 || ln.length()%80 !=0 ;ln = String.format("%s%s",ln,putCrLf ? "\r\n":"");
		addBytes(ln.getBytes(Charset.forName("ISO-8859-1")));
	}
	
	public void addText( String text ) { addBytes(text.getBytes(Charset.forName("ISO-8859-1"))); }
	
	/**
	 * n may equal the column count; a larger value, such as 81 on an 80-column model, throws
	 * before any byte is appended.
	 */
	public void setLeftMargin(int n ) {
	  if( n > getColumnCount() )
	    throw new RuntimeException( String.format("Número superior a %d",getColumnCount()) );
	  addBytes(new byte[]{ 27,73,(byte) n });
	}
	
	public void setRightMargin(int n) {
	  if( n > getColumnCount() )
	    throw new RuntimeException( String.format("Número superior a %d",getColumnCount()) );
	  addBytes(new byte[]{ 27,81,(byte) n });
	}
	
	/**
	 * Both values are checked against the column count, and left must not exceed right, so 10 and
	 * 5 throw; ESC X with left and right is appended only after every check passes.
	 */
	public void setLeftRight(int left,int right) {
	  if( left > getColumnCount() )
	    throw new RuntimeException( String.format("Margem esquerda: Número superior a %d",getColumnCount()) );
	  if( right > getColumnCount() )
	    throw new RuntimeException( String.format("Margem direita: Número superior a %d",getColumnCount()) );
	  if( left > right )
	      throw new RuntimeException( "O valor de início de area de impressão está maior que o valor de final de area de impressão." );
	     addBytes(new byte[]{ 27,88,(byte) left,(byte) right });
	}
	
	/**
	 * The mode byte comes from an overridable method, 0 to 3 by default, so a model can remap
	 * justification without changing these methods.
	 */
	public void setLeftJustification() { addBytes(new byte[]{ 27,97,(byte) leftJustificationValue() }); }
	
	public void setCenterJustification() { addBytes(new byte[]{ 27,97,(byte) centerJustificationValue() }); }
	
	public void setRightJustification() { addBytes(new byte[]{ 27,97,(byte) rightJustificationValue() }); }
	
	public void setFullJustification() { addBytes(new byte[]{ 27,97,(byte) fullJustificationValue() }); }
	
	public void setCodePage( CodePage codePage ) {
		int code = codePage.getCode();
		addBytes(new byte[]{});
	}
	
	public void enableBRASCIICharacterTable() {
		addBytes(new byte[]{});
		addBytes(new byte[]{});
	}
	
	protected byte[] getStartCommand() { return new byte[]{ 0x1b,0x40 }; }
	
	protected int leftJustificationValue() { return 0; }
	
	protected int centerJustificationValue() { return 1; }
	
	protected int rightJustificationValue() { return 2; }
	
	protected int fullJustificationValue() { return 3; }
	
	@Override
	protected PrintTaskListener createTask( String name,AfvBtPrinterPreference pref,boolean checkPrinterResponse ) {
		// The blank line goes into the printer's own buffer before the copy, so every job ends
		// with CR LF and the buffer keeps that line afterwards.
		addLine();
		return new PrintTask(name,data,pref.addr,pref.safeConn,rate);
	}
	
	private class PrintTask implements PrintTaskListener { 
		private final AfvTransmissionRate tr;
		private volatile ArrayList<PrintData> arr;
		private volatile String addr,name; 
		private volatile boolean safeConn;
		private boolean hasData;
		
		public PrintTask(String printName,List<PrintData> data,String addr,boolean safeConn,int rate) { 
			tr = new AfvTransmissionRate(rate);
			arr = new ArrayList<PrintData>();
			// Snapshots the enclosing printer's buffer; entries appended later do not reach this
			// job.
			arr.addAll( AfvStdOkiBtPrinter.this.data );
			
			this.addr     = addr;
			this.name     = printName;
			this.safeConn = safeConn;
			hasData = false;
		}
		
		@Override
		public long onPrinting(OutputStream os,InputStream is) throws IOException {
			int iLen=0; try { 
				iLen = arr.size();
				// onStarted runs and hasData is set only when there is data and a listener, so
				// onFinished stays silent for an empty job.
				if( iLen > 0 && listener != null ) { listener.onStarted(name); hasData = true; }
				
				for(int i =0; i < iLen; i++) {
					byte []b = arr.get(i).getBytes();
					if( i == 0 ) {
					   byte []startCmd = getStartCommand();
					   if( startCmd != null ) os.write( tr.addBytesToTransmitting(startCmd) );
					}
					os.write( tr.addBytesToTransmitting(b) );
				}
			} catch(IOException e) { e.printStackTrace(); throw e; }
			return tr.getBytesWrittenTotal();
		}
		
		@Override
		public String getPrinterAddr() { return addr; }
		
		@Override
		public boolean isSafeConn() { return safeConn; }
			
		@Override
		public void onError( Exception e ) {
			e.printStackTrace();
			// Errors are reported with code -2 and the exception message.
			if( listener != null ) listener.onError(name,-2,e.getMessage());
		}
		
		/**
		 * The finish is reported only when onPrinting flagged data, and tr.waitRemainder() is
		 * called after that in every case.
		 */
		@Override
		public void onFinished() { if( listener != null && hasData ) listener.onFinished(name); tr.waitRemainder(); }
	}
}
