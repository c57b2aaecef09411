package aca.libs.bt;

import aca.libs.SysDb;

/**
 * Impressora do perfil de impressão selecionado no SysDb (T$_SYSPARAMS.PERFIL_IMPRESSAO).
 */
public class AfvBtPrinterMgr {

	/**
	 * @return endereço MAC do perfil selecionado (sem seleção, o do primeiro perfil; "" se não há
	 *         perfil).
	 */
	public static String getPrinterMacAddress() {
		SysDb db = new SysDb();
		try {
			return db.getPerfilImpressao().getEnderecoImpressora();
		} finally {
			db.closeDatabaseEngine();
		}
	}
}
