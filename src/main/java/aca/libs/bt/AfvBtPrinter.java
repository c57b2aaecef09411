package aca.libs.bt;

import aca.libs.bt.print.AfvPrinterDiscoverer;

import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Base das impressoras de perfil (SysDb.PerfilImpressao): envia os comandos de início, o texto em
 * linhas de getMaxCols() colunas, com a pausa de getDelayPerPrintedLine() ms por linha, e os
 * comandos de fim, por SPP ao endereço de getMacAddress(). print() bloqueia: use fora da thread de
 * interface.
 */
public abstract class AfvBtPrinter {

	private final StringBuilder texto = new StringBuilder();

	protected abstract int getMaxRemoteBufferInputSize();

	protected abstract int getMaxCols();

	protected abstract byte[] getBeginningCommands();

	/** Comando de leitura de status, ou null se o modelo não tem. */
	protected abstract byte[] getReadStatusCommands();

	protected abstract byte[] getEndCommands();

	protected abstract int getDelayPerPrintedLine();

	protected abstract String getMacAddress();

	public void addText(String text) { texto.append(text); }

	public void addLine(String line) { texto.append(line).append('\n'); }

	public void clear() { texto.setLength(0); }

	/**
	 * Imprime o texto acumulado; linhas maiores que getMaxCols() são quebradas. O texto é limpo
	 * quando a impressão termina sem erro.
	 */
	public void print() throws IOException {
		String mac = getMacAddress();
		if (!AfvBluetoothMgr.checkAddress(mac)) throw new IOException("Endereço de impressora inválido: \"" + mac + "\"");
		BluetoothSocket bts = AfvBluetoothMgr.createSocket(mac, AfvPrinterDiscoverer.SerialPortUuid, true);
		try {
			bts.connect();
			OutputStream os = bts.getOutputStream();
			os.write(getBeginningCommands());
			String[] linhas = texto.toString().split("\n", -1);
			int cols = getMaxCols();
			// O último item vazio é o que segue o '\n' final.
			for (int i = 0; i < linhas.length - (linhas[linhas.length - 1].isEmpty() ? 1 : 0); i++) {
				String ln = linhas[i];
				do {
					String parte = ln.substring(0, Math.min(cols, ln.length()));
					ln = ln.substring(parte.length());
					os.write((parte + "\r\n").getBytes(Charset.forName("ISO-8859-1")));
					os.flush();
					SystemClock.sleep(getDelayPerPrintedLine());
				} while (ln.length() > 0);
			}
			os.write(getEndCommands());
			os.flush();
			texto.setLength(0);
		} finally {
			try { bts.close(); } catch (IOException e) { e.printStackTrace(); }
		}
	}
}
