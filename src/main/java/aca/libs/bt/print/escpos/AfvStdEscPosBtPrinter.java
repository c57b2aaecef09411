/*
 * Builds an ESC/POS byte stream for a Bluetooth printer. Each formatting and content method
 * appends a command sequence to the buffer inherited from AfvBtPrinter through addBytes, so the
 * order of calls is the order the printer receives them. createTask copies that buffer into a
 * PrintTask. The PrintTask writes every entry through an AfvTransmissionRate counter and reports
 * start, error and finish to the inherited listener.
 */
package aca.libs.bt.print.escpos;

import aca.libs.bt.AfvTransmissionRate;
import aca.libs.bt.print.AfvBtPrinter;
import aca.libs.bt.print.AfvBtPrinterPrefMgr;
import aca.libs.bt.print.AfvBtPrinterPreference;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base para implementacao para impressoras que suportam o padrão EscPos
 *
 */
public abstract class AfvStdEscPosBtPrinter extends AfvBtPrinter {
	
	/**
	 * Each font and alignment command is three bytes, and within a group the commands differ only
	 * in the last byte, which selects the variant.
	 */
	private final static byte[]SET_A_FONT              = { 0x1b,0x4d,0x00 };
	private final static byte[]SET_B_FONT              = { 0x1b,0x4d,0x01 };
	private final static byte[]SET_LEFT_TEXT_ALIGN    = { 0x1b,0x61,0x00 };
	private final static byte[]SET_CENTER_TEXT_ALIGN  = { 0x1b,0x61,0x01 };
	private final static byte[]SET_RIGHT_TEXT_ALIGN   = { 0x1b,0x61,0x02 };
	
	/**
	 * Tipos de código de barras suportados
	 *
	 */
	public static enum BarCodeType { Code128C }
	/**
	 * printBarCode2 sends Top as 1, Bottom as 2 and None as 0 for the position of the
	 * human-readable text.
	 */
	public static enum HRIPosition { Top,Bottom,None }
	
	/**
	 * Quando fazemos o download de uma imagem para a impressora, a maneira como ela será mostrada.
	 *
	 */
	public static enum ImageEnlargement { Normal,DoubleWidth, DoubleHeight,DowubleWidthAndHeight }
	
	public AfvStdEscPosBtPrinter(Context context) {
		super(context);
	}
	
	/**
	 * Alinhar o texto para esquerda
	 */
	public void alignToLeft() { addBytes(SET_LEFT_TEXT_ALIGN); }
	
	/**
	 * Alinhar o texto para centro
	 */
	public void alignToCenter() { addBytes(SET_CENTER_TEXT_ALIGN); }
	
	/**
	 * Alinhar o texto para a direita
	 */
	public void alignToRight() { addBytes(SET_RIGHT_TEXT_ALIGN); }
	
	/**
	 * Usando a fonte A da impressora
	 */
	public void setAFont() { addBytes(SET_A_FONT); }
	
	/**
	 * Usando a fonte B da impressora
	 */
	public void setBFont() { addBytes(SET_B_FONT); }
	
	/**
	 * Definir a tabeal de caracteres
	 */
	public void setCodePage(int codePage) { addBytes(new byte[] { 0x1b,0x74,(byte) codePage }); }
	
	/**
	 * Define o espaçamento do avanço de linha
	 */
	public void setLineFeedAmount( int dots ) {	addBytes(new byte[] { 0x1b,0x33,(byte) dots }); }
	
	/**
	 * Prints numeric data as Code 128 table C, with one byte per pair of digits. len is the pair
	 * count, rounded up for an odd count. For "12345", len is 3, the string is padded to "012345",
	 * and bytes 1, 23 and 45 follow the header. The header's length byte is len+2 to cover the two
	 * table bytes. A width above 6 is cut to 6 and a height above 255 to 255. A non-digit pair
	 * makes Integer.valueOf throw after the header has been appended.
	 */
	public void printBarCode2(int moduleWidth,int moduleHeight,HRIPosition hriPosition,BarCodeType codeType,String data) {
		int len = data.length()/2 + data.length()%2;
		
		moduleWidth  = moduleWidth>6 ? 6 : moduleWidth;
		moduleHeight = moduleHeight>255 ? 255 : moduleHeight;
		
		byte []header = new byte[] {
			/* Define tamanho do módulo */ (byte) 0x1d,(byte) 0x77,(byte) moduleWidth,
			/* Define altura do módulo */  (byte) 0x1d,(byte) 0x68,(byte) moduleHeight,
			/* None - não exibir texto HRI,Top-Exibir acima, Bottom-Exibir abaixo*/ (byte) 0x1d,(byte) 0x48,(byte)( hriPosition==HRIPosition.Top ? 1 : hriPosition==HRIPosition.Bottom ? 2 : 0 ),  
		    /* Função B,TAMANHO */         (byte) 0x1d,(byte) 0x6b,(byte) 73,(byte)( len+2 ),
		    /* Tabela C */                  (byte) 123,(byte) 67
		};
		
		// The padding happens after len and the header are built; the leading zero only keeps the
		// digit pairs aligned.
		if( data.length()%2 != 0 ) data = "0"+data;
		
		this.addBytes(header);
		
		byte []barCodeCodes = new byte[len];
		
		for(int i = 0; i < len; i++) {
			int val = Integer.valueOf(data.substring(i*2, i*2+2) );
			barCodeCodes[ i ] = (byte)val;
		}
		this.addBytes(barCodeCodes); addByte((byte) 32);
	}
	
	public interface ImageDownloader {
		void download( OutputStream os ) throws IOException;
	}
	
	/**
	 * Collects the downloader's output in memory. It then appends GS * with bm and bn, the image
	 * bytes, and GS / with the enlargement's ordinal as the mode byte, so the order in which
	 * ImageEnlargement declares its values fixes the byte sent.
	 */
	public void downloadBitImage(int bm,int bn,ImageEnlargement imageEnlargement,ImageDownloader imageDownloader) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[]header = new byte[] {
			/* Up Header */ 0x1d,0x2a,(byte) bm,(byte) bn
		};
		byte[] footer = {
			/* Image Down */ 0x1d,0x2f,(byte) imageEnlargement.ordinal()
		};
		
		try {
		  imageDownloader.download(os);
		} catch(Exception e) { e.printStackTrace(); footer = null; return; }
		finally {
			// The catch clears footer before returning, and finally still runs, so a failing
			// downloader leaves the buffer untouched.
			if( footer != null ) {
				addBytes(header);
				addBytes(os.toByteArray());
				addBytes(footer);
			}
		}
	}
	
	/**
	 * Ends the line with CR LF and encodes it as ISO-8859-1, one byte per character.
	 */
	public void addLine( String str ) {
		try {
		  addBytes( (str+"\r\n").getBytes("ISO-8859-1") );
		} catch(UnsupportedEncodingException e) { e.printStackTrace(); }
	}
	
	@Override
	protected AfvBtPrinterPrefMgr printerPreferenceMgr() {
	    return AfvStdEscPosBtPrintersPreferences.getManager();
	}
	
	@Override
	protected PrintTaskListener createTask( String name,AfvBtPrinterPreference pref,boolean checkPrinterResponse ) {
		return new PrintTask(name,data,pref.addr,pref.safeConn,rate,checkPrinterResponse);
	}
	
	private class PrintTask implements PrintTaskListener {
		private final AfvTransmissionRate tr;
		private volatile List<PrintData> data;
		private volatile String          addr;
        private volatile String          name;
        private volatile boolean         safeConn;
        private final boolean checkPrinterResponse;
		
        public PrintTask(String printName, List<PrintData> data,String addr,boolean safeConn,int rate,boolean checkPrinterResponse) {
           tr = new AfvTransmissionRate(rate);
           name            = printName;
           this.addr       = addr;
           this.safeConn   = safeConn;
           this.checkPrinterResponse = checkPrinterResponse;
           
           // The copy is a snapshot, so commands added after the task is created are not part of
           // this job.
           this.data       = new ArrayList<PrintData>( data );
        }
		
		@Override
		public String getPrinterAddr() { return addr; }
		
		@Override
		public boolean isSafeConn() { return safeConn; }
		
		@Override
		public long onPrinting(OutputStream printer,InputStream is) throws Exception {
			int linesCount = data.size();
			
			try                        { if( listener != null ) listener.onStarted(name); }
			catch( Exception e ) { e.printStackTrace(); }
			
			for(int i = 0; i < linesCount; i++) {
				if( i == 0 ) {
					// The start command is written once, just before the first entry; a null
					// return writes nothing, and with no entries it is not written.
					byte []bStartCmd = getStartCommand();
					if( bStartCmd != null )
					  printer.write( tr.addBytesToTransmitting(bStartCmd) );
				}
				
			    byte []b = data.get(i).getBytes();
			    printer.write( tr.addBytesToTransmitting(b) ); printer.flush();
			    
			    if( checkPrinterResponse ) {
				    
			    }
			}
			return tr.getBytesWrittenTotal();
		}
		
		@Override
		public void onError(Exception e) {
			if( listener != null ) listener.onError(name,0,e.getMessage());
		}
		
		@Override
		public void onFinished() { if( listener != null ) listener.onFinished(name); }
	}
	
	/**
	 * Subclasses override this to send bytes ahead of each job; the default null sends nothing.
	 */
	protected byte[] getStartCommand() { return null; }
}
